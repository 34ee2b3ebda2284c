package com.dranoto.sdk.dialog;

import app.billing.onestore.BillingUtils;
import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.fragment.ShowFragmentTask;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.dranoto.sdk.fragment.FragmentHelper;

/**
 * SDK 에서 사용되는 다이얼로그를 쉽게 보여줄 수 있는 툴 박스 클래스입니다.
 */
public class PangSdkDialog {

    /**
     * 메시지 박스 형태의 다이얼로그를 보여줍니다.
     *
     * @param activity     메시지 박스가 보여질 액티비티
     * @param titleResId   다이얼로그의 제목 문자열의 리소스 아이디
     * @param messageResId 다이얼로그의 메시지 문자열의 리소스 아이디
     * @param okResId      확인 버튼을 보여줄 문자열의 리소스 아이디
     * @param cancelResId  <code>negativeButton</code> 을 보여줄 문자열의 리소스 아이디
     * @param listener     메시지 박스의 버튼 클릭과 같은 이벤트가 발생할 경우 호출될 콜백입니다.
     */
    public static void showMessageDialog(Activity activity, int titleResId, int messageResId,
                                         int okResId, int cancelResId, DialogInterface.OnClickListener listener) {
        // The text fields are cleared so only the resource ids describe this dialog.
        final DialogBuilder fragment = new DialogBuilder();
        fragment.title = null;
        fragment.titleRes = titleResId;
        fragment.message = null;
        fragment.messageRes = messageResId;
        fragment.positiveText = null;
        fragment.positiveRes = okResId;
        fragment.negativeRes = cancelResId;
        fragment.clickListener = listener;
        // The tag is taken before posting. runOnUiThread runs the task at once on the UI thread or
        // posts it there, so callers may be on any thread.
        final String fragmentTag = fragment.getTagName();
        activity.runOnUiThread(new ShowFragmentTask(fragment, activity, null, fragmentTag));
    }

    /**
     * 메시지 박스 형태의 다이얼로그를 보여줍니다.
     *
     * @param activity 메시지 박스가 보여질 액티비티
     * @param title    다이얼로그의 제목
     * @param message  다이얼로그의 메시지
     * @param ok       확인 버튼을 보여줄 문자열
     * @param cancel   취소 버튼을 보여줄 문자열
     * @param listener 메시지 박스의 버튼 클릭과 같은 이벤트가 발생할 경우 호출될 콜백입니다.
     */
    public static void showMessageDialog(Activity activity, String title, String message, String ok, String cancel, DialogInterface.OnClickListener listener) {
        final DialogBuilder fragment = new DialogBuilder();
        // The resource ids are zeroed so only the string arguments describe this dialog.
        fragment.titleRes = 0;
        fragment.title = title;
        fragment.messageRes = 0;
        fragment.message = message;
        fragment.positiveRes = 0;
        fragment.positiveText = ok;
        fragment.negativeRes = 0;
        fragment.negativeText = cancel;
        fragment.clickListener = listener;
        final String fragmentTag = fragment.getTagName();
        activity.runOnUiThread(new ShowFragmentTask(fragment, activity, null, fragmentTag));
    }

    /**
     * 게임 종료를 묻는 다이얼로그를 보여줍니다.
     */
    public static void showGameFinishDialog(Activity activity, DialogInterface.OnClickListener listener) {
        BillingUtils.showFinishConfirmDialog(activity, listener);
    }

    /**
     * 네트워크 에러를 알리는 다이얼로그를 보여줍니다.
     */
    public static void showNetworkErrorDialog(Activity activity, DialogInterface.OnClickListener listener) {
        BillingUtils.showDialog(activity, android.R.string.ok, listener);
    }

    /**
     * 네트워크 에러를 알리고 종료하는 다이얼로그를 보여줍니다.
     */
    public static void showNetworkErrorFinishDialog(Activity activity) {
        BillingUtils.showFinishGameDialog(activity);
    }

    /**
     * 웹화면을 Dialog 형태로 보여줍니다.
     *
     * @param activity    액티비티
     * @param url         웹 페이지 주소
     * @param dialogEvent 이벤트 콜백
     */
    public static void showWebDialog(final Activity activity, final String url, final OnWebDialogListener dialogEvent) {
        // Defaults: not full screen, with the area behind the dialog dimmed.
        showWebDialog(activity, false, true, url, dialogEvent);
    }

    /**
     * 웹화면을 Dialog 형태로 보여줍니다.
     *
     * @param activity      액티비티
     * @param isFullscreen  전체 화면 여부
     * @param isDimBehind   전체 화면 제외 영역의 반투명 처리 여부
     * @param url           웹 페이지 주소
     * @param dialogEvent   이벤트 콜백
     */
    public static void showWebDialog(final Activity activity, final boolean isFullscreen, final boolean isDimBehind, final String url, final OnWebDialogListener dialogEvent) {
        // If the fragment already has a WebView, the URL is loaded into it right away. A failure
        // there is only logged, and the dialog is still shown.
        DocumentFragment fragment = FragmentHelper.instantiate(activity, DocumentFragment.class);
        fragment.url = url;
        WebView webView = fragment.webView;
        if (webView != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // transparentBackground is the inverse of isDimBehind.
        fragment.transparentBackground = !isDimBehind;
        fragment.createWebViewInside = false;
        // One listener object receives the page, show and dismiss events.
        fragment.dialogListener = dialogEvent;
        fragment.showListener = dialogEvent;
        fragment.dismissListener = dialogEvent;
        // This later assignment decides createWebViewInside. The false set above is overwritten.
        fragment.createWebViewInside = isFullscreen;
        final String dlgTag = fragment.getTagName();
        activity.runOnUiThread(new ShowFragmentTask(fragment, activity, null, dlgTag));
    }
}
