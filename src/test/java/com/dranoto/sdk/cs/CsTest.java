package com.dranoto.sdk.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import app.customerservice.impl.CustomerServiceFragment;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.customer_service.CsWebActivity;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.util.DranoToSdkCommon;
import com.naver.glink.android.sdk.Glink;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 28: the customer service menu, CsManager's pages and CsWebActivity.
 */
public class CsTest extends CsUnityBase {
    static final String PGMP = "{\"game_code\":\"stub\",\"server\":\"1\"}";

    @BeforeClass
    public static void settings() throws Exception {
        serveGameInfoWithout();
    }

    String account;

    static String pages() {
        return "http://127.0.0.1:" + server.port() + "/pages/cs/pgp/pgmp_new/webview/";
    }

    /**
     * A Korean game after init and login, with the customer service menu open.
     */
    Fragment openMenu(Activity activity) {
        init(activity);
        account = login("cs-user");
        PangSdk.getInstance().setLanguage("ko");
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        return top(activity);
    }

    /**
     * The page the activity started CsWebActivity with, and its decoded appdata.
     */
    static void assertPage(Activity activity, String page, String appdata) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsWebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("extra_url");
        assertTrue(url, url.startsWith(page + "?appdata=") && url.endsWith("&lang=ko"));
        String data = url.substring(url.indexOf('=') + 1, url.lastIndexOf('&'));
        assertEquals(appdata, new String(Base64.decode(data, Base64.DEFAULT)));
    }

    @Test
    public void menuOpensThePagesWithTheGamesAppdata() throws Exception {
        Activity activity = game();
        Fragment menu = openMenu(activity);

        assertTrue(menu instanceof CustomerServiceFragment);
        idleUntil(() -> server.requests("/SDKLog").toString().contains("showCustomerServiceCenter"));
        click(menu, R.id.btnNotices);
        assertPage(activity, pages() + "bbs/notice/list.jsp", PGMP);
        click(menu, R.id.btnQna);
        assertPage(activity, pages() + "mypage/myqna/list.jsp",
                PGMP.replace("}", ",\"psky_accountid\":\"" + account + "\"}"));
        click(menu, R.id.btnTerms);
        assertPage(activity, pages() + "bbs/operation_rule.jsp", PGMP);
        assertTrue(top(activity) instanceof CustomerServiceFragment);
    }

    @Test
    public void logoutAsksThenLogsOut() {
        Activity activity = game();
        Fragment menu = openMenu(activity);
        boolean[] loggedOut = {false};
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            public void onLogin(String token) {
            }

            public void onLogout() {
                loggedOut[0] = true;
            }

            public void onError(int errorCode, String message) {
            }
        });

        click(menu, R.id.btnLogout);
        assertEquals(activity.getString(R.string.dialog_logout_ask_msg), text(dialog(activity), R.id.message));
        click(dialog(activity), R.id.buttonPositive);
        idleUntil(() -> loggedOut[0]);
        assertFalse(LoginManager.getInstance().isLogin());
        assertNull(top(activity));
    }

    @Test
    public void withdrawAsksThenWithdrawsAndLogsOut() throws Exception {
        Activity activity = game();
        Fragment menu = openMenu(activity);
        String token = DranoToSdkCommon.getAppData().userToken;

        click(menu, R.id.btnWithdraw);
        assertEquals(activity.getString(R.string.dialog_withdraw_ask_msg), text(dialog(activity), R.id.message));
        click(dialog(activity), R.id.buttonPositive);
        assertEquals(token, server.await("/withdraw", 0, 5000).body.get("user_token"));
        idleUntil(() -> !LoginManager.getInstance().isLogin() && top(activity) == null);
    }

    @Test
    public void naverCafeCloseAndBackKeyCloseTheMenu() {
        Activity activity = game();
        Fragment menu = openMenu(activity);

        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.btnNaverCafe).getVisibility());
        click(menu, R.id.btnNaverCafe);
        assertTrue(Glink.started);
        assertNull(top(activity));

        PangSdk.getInstance().showCustomerServiceCenter(activity);
        click(top(activity), R.id.btnClose);
        assertNull(top(activity));

        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertTrue(top(activity) instanceof CustomerServiceFragment);
        assertTrue(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true));
        assertTrue(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true));
        assertNull(top(activity));
    }

    @Test
    public void beforeInitOrLoginTheMenuDoesNotOpen() {
        Activity activity = game();
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertNull(top(activity));

        init(activity);
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertNull(top(activity));
    }

    @Test
    public void csManagerOpensPagesInCsWebActivity() {
        Activity activity = game();
        init(activity);
        login("page-user");
        PangSdk.getInstance().setLanguage("ko");

        CsManager.getInstance().showCustomerServicePage(activity, "notice");
        assertPage(activity, pages() + "bbs/notice/list.jsp", PGMP);
        CsManager.getInstance().openCustomerServiceWithTitle(activity, "http://127.0.0.1/pages/faq", false);
        assertPage(activity, "http://127.0.0.1/pages/faq", PGMP);
    }

    @Test
    public void aPageThatNeedsTheMissingAccountShowsTheNetworkError() {
        Activity activity = game();
        init(activity);

        CsManager.getInstance().showCustomerServicePage(activity, "qna");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.dialog_network_error_title), text(dialog(activity), R.id.title));
    }

    static CsWebActivity web(String url) {
        return Robolectric.buildActivity(CsWebActivity.class,
                new Intent(Intent.ACTION_VIEW).setClassName("com.dranoto.sdk", CsWebActivity.class.getName())
                        .putExtra("extra_url", url)).setup().get();
    }

    @Test
    public void csWebActivityLoadsThePageAndTheBridgeClosesIt() {
        CsWebActivity web = web("http://127.0.0.1/pages/cs");
        ShadowWebView webView = shadowOf(web.webView);

        assertEquals("http://127.0.0.1/pages/cs", webView.getLastLoadedUrl());
        ((CsWebActivity.JsBridge) webView.getJavascriptInterface("pgmpsdk_bridge")).webViewClose("");
        assertTrue(web.isFinishing());
        assertTrue(Robolectric.buildActivity(CsWebActivity.class).setup().get().isFinishing());
    }

    @Test
    public void jsAlertAndConfirmAreAnsweredByTheSdkDialogsAndTheBackKey() {
        CsWebActivity web = web("http://127.0.0.1/pages/cs");
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        JsResult alert = new JsResult(confirmed::add);
        JsResult ok = new JsResult(confirmed::add);
        JsResult cancel = new JsResult(confirmed::add);
        JsResult back = new JsResult(confirmed::add);

        assertTrue(chrome.onJsAlert(web.webView, "", "Saved", alert));
        assertEquals("Saved", text(dialog(web), R.id.message));
        click(dialog(web), R.id.buttonPositive);
        chrome.onJsConfirm(web.webView, "", "Delete?", ok);
        click(dialog(web), R.id.buttonPositive);
        chrome.onJsConfirm(web.webView, "", "Delete?", cancel);
        click(dialog(web), R.id.buttonNegative);
        chrome.onJsConfirm(web.webView, "", "Delete?", back);
        assertEquals("Delete?", text(dialog(web), R.id.message));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(alert, ok), confirmed);
        assertTrue(shadowOf(cancel).wasCancelled() && shadowOf(back).wasCancelled());
        assertNull(top(web));
        assertFalse(web.isFinishing());

        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aFileInputPicksAnImage() {
        CsWebActivity web = web("http://127.0.0.1/pages/cs");
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        Uri image = Uri.parse("content://media/external/images/media/7");

        chrome.onShowFileChooser(web.webView, picked::add, null);
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("vnd.android.cursor.dir/image", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        chrome.onShowFileChooser(web.webView, picked::add, null);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        chrome.onShowFileChooser(web.webView, picked::add, null);
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(3, picked.size());
        assertEquals(image, picked.get(0)[0]);
        assertNull(picked.get(1));
        assertNull(picked.get(2));
    }
}
