package com.dranoto.sdk.customer_service;

import app.customerservice.impl.CsManagerImpl;

import android.app.Activity;

import com.dranoto.sdk.util.DranoToSdkCommon;

/**
 * CS (고객센터) 을 연동하기 위한 매니저 클래스입니다.
 */
public class CsManager extends DranoToSdkCommon {
    /**
     * The JVM initializes this holder once, on the first getInstance call, so every caller shares
     * one CsManagerImpl instance.
     */
    public static class LazyHolder {
        private static final CsManager INSTANCE = new CsManagerImpl();

        private LazyHolder() {
        }
    }

    public static CsManager getInstance() {
        return CsManager.LazyHolder.INSTANCE;
    }

    /**
     * 문의하기 페이지를 보여줍니다.
     *
     * @param activity 액티비티
     * @param title    문의하기의 제목
     */
    public void showCustomerServicePage(Activity activity, String title) {
    }

    public void openCustomerServiceWithTitle(Activity activity, String url, boolean includeAccountId) {
    }

    public void startCustomerServiceActivity(Activity activity) {
    }
}
