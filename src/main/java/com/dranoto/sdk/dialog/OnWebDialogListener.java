package com.dranoto.sdk.dialog;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Web Dialog 의 이벤트를 처리하기 위한 리스너입니다.
 */
public abstract class OnWebDialogListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    /**
     * 웹 페이지를 로딩이 완료되었을 때 호출됩니다.
     *
     * @param url 로딩된 웹 페이지의 주소
     */
    public abstract void onPageFinished(String url);

    /**
     * Empty defaults, so subclasses only need to implement the page, WebView and error callbacks.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * WebView 가 생성되었을 때 호출됩니다.
     *
     * @param webView 웹 뷰
     */
    public abstract void onCreateWebView(WebView webView);

    /**
     * 에러가 발생할 경우 호출됩니다.
     *
     * @param description 에러의 설명
     * @param errorCode   에러코드
     * @param failingUrl  로딩에 실패한 웹 페이지
     */
    public abstract void onReceivedError(String description, int errorCode, String failingUrl);
}
