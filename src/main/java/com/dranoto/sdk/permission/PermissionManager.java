/*
 * Holds the single PermissionManager instance, a PermissionManagerImpl. It is created the first
 * time LazyHolder.INSTANCE is read, and JVM class initialization makes that happen only once.
 */
package com.dranoto.sdk.permission;

import app.permission.PermissionManagerImpl;

import android.app.Activity;

import com.dranoto.sdk.util.DranoToSdkCommon;

public class PermissionManager extends DranoToSdkCommon {
    public static class LazyHolder {
        public static final PermissionManager INSTANCE = new PermissionManagerImpl();

        private LazyHolder() {}
    }

    public String[] filterDeniedPermissions(Activity activity, String... permissions) {
        throw new NullPointerException();
    }
}
