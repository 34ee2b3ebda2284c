/*
 * Holds the single NoticesManager, a GameNoticeController created on first read of
 * LazyHolder.INSTANCE.
 */
package com.dranoto.sdk.notices;

import app.notice.GameNoticeController;

import com.dranoto.sdk.util.DranoToSdkCommon;

public class NoticesManager extends DranoToSdkCommon {
    public static class LazyHolder {
        public static final NoticesManager INSTANCE = new GameNoticeController();

        private LazyHolder() {}
    }
}
