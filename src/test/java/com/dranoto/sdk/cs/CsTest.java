/*
 * Tests the customer service menu fragment, the pages CsManager opens and CsWebActivity. openMenu
 * takes the game through init and Google login and shows the menu. Its buttons then start
 * CsWebActivity with an extra_url made of the page path, Base64 appdata JSON and the language,
 * which assertPage decodes and checks. Logout and withdraw first ask in a dialog. The close
 * button, btnNaverCafe and the back key remove the menu. The CsWebActivity tests drive its
 * WebChromeClient, its file chooser result and its pgmpsdk_bridge interface directly.
 */
package com.dranoto.sdk.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The customer service menu, CsManager's pages and CsWebActivity.
 */
public class CsTest extends CsUnityBase {
    /**
     * The appdata JSON every page gets; the Q&A page adds psky_accountid to it.
     */
    static final String PGMP = "{\"game_code\":\"stub\",\"server\":\"1\"}";

    /**
     * A field initializer, so each test gets its own game Activity.
     */
    final Activity activity = game();

    @BeforeClass
    public static void settings() throws Exception {
        // Runs once before any test, setting how the server serves game information for this
        // class.
        serveGameInfoWithout();
    }

    static String pages() {
        // The pages live on the running server, so the port is read each time.
        return "http://127.0.0.1:" + server.port() + "/pages/cs/pgp/pgmp_new/webview/";
    }

    /** A Korean game opens the menu after init and Google login. */
    void openMenu() {
        init(activity);
        LoginManager.getInstance().login(activity, LoginManager.GOOGLE);
        signInWithGoogle(activity);
        // The language becomes the lang parameter at the end of each page URL.
        PangSdk.getInstance().setLanguage("ko");
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertTrue(top(activity) instanceof CustomerServiceFragment);
    }

    /** CsWebActivity was started with the page, the game's appdata (Base64, as a server reads the query) and the language. */
    void assertPage(String page, String appdata) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsWebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("extra_url");
        // The URL must be page?appdata=...&lang=<language>, with appdata first and lang last.
        assertTrue(url, url.startsWith(page + "?appdata=") && url.endsWith("&lang=" + PangSdk.getInstance().getLanguage()));
        // appdata is Base64 of the JSON text, so decoding the query parameter must give that text
        // back exactly, key order included.
        assertEquals(appdata, new String(Base64.getDecoder().decode(Uri.parse(url).getQueryParameter("appdata"))));
    }

    @Test
    public void menuOpensThePagesWithTheGamesAppdata() {
        openMenu();
        // Waits until the SDK's log requests include one naming showCustomerServiceCenter.
        idleUntil(() -> server.requests("/SDKLog").toString().contains("showCustomerServiceCenter"));

        click(activity, R.id.btnNotices);
        assertPage(pages() + "bbs/notice/list.jsp", PGMP);
        click(activity, R.id.btnQna);
        String account = DranoToSdkCommon.getAppData().accountId;
        // The Q&A page adds the logged-in account id as the last key of the appdata JSON.
        assertPage(pages() + "mypage/myqna/list.jsp", PGMP.replace("}", ",\"psky_accountid\":\"" + account + "\"}"));
        click(activity, R.id.btnTerms);
        assertPage(pages() + "bbs/operation_rule.jsp", PGMP);
    }

    @Test
    public void logoutAsksThenLogsOut() {
        openMenu();
        click(activity, R.id.btnLogout);
        // The dialog shows the logout question, and its positive button confirms it.
        assertEquals(activity.getString(R.string.dialog_logout_ask_msg), text(activity, R.id.message));
        click(activity, R.id.buttonPositive);
        idleUntil(() -> !LoginManager.getInstance().isLogin());
        assertNull(top(activity));
    }

    @Test
    public void withdrawAsksThenWithdrawsAndLogsOut() {
        openMenu();
        click(activity, R.id.btnWithdraw);
        assertEquals(activity.getString(R.string.dialog_withdraw_ask_msg), text(activity, R.id.message));
        click(activity, R.id.buttonPositive);
        idleUntil(() -> !LoginManager.getInstance().isLogin());
        // Withdrawing calls /withdraw once, then logs out and closes the menu.
        assertEquals(1, server.requests("/withdraw").size());
        assertNull(top(activity));
    }

    @Test
    public void naverCafeCloseAndBackKeyCloseTheMenu() {
        openMenu();
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.btnNaverCafe).getVisibility());
        click(activity, R.id.btnNaverCafe);
        // The cafe button is shown for this game; clicking it starts Glink and closes the menu.
        assertTrue(Glink.started);
        assertNull(top(activity));

        PangSdk.getInstance().showCustomerServiceCenter(activity);
        click(activity, R.id.btnClose);
        assertNull(top(activity));

        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertTrue(top(activity) instanceof CustomerServiceFragment);
        // Returns true because the menu was open and the call closed it.
        assertTrue(PangSdk.onBackPressed(activity));
        assertNull(top(activity));
    }

    @Test
    public void beforeInitOrLoginTheMenuDoesNotOpen() {
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        assertNull(top(activity));
        init(activity);
        PangSdk.getInstance().showCustomerServiceCenter(activity);
        // Without init the menu does not open, and after init it still needs a login.
        assertNull(top(activity));
    }

    @Test
    public void csManagerOpensPagesInCsWebActivity() {
        init(activity);
        PangSdk.getInstance().setLanguage("ko");
        CsManager.getInstance().showCustomerServicePage(activity, "notice");
        assertPage(pages() + "bbs/notice/list.jsp", PGMP);
        PangSdk.getInstance().setLanguage("en");
        CsManager.getInstance().showCustomerServicePage(activity, "rule");
        // In English the rule page comes from bbs_en instead of bbs.
        assertPage(pages() + "bbs_en/operation_rule.jsp", PGMP);
        CsManager.getInstance().openCustomerServiceWithTitle(activity, "http://127.0.0.1/pages/faq", false);
        // A full URL is used as given, still with appdata and lang appended.
        assertPage("http://127.0.0.1/pages/faq", PGMP);
    }

    /**
     * Started with an explicit component and a URL extra, with no init or login.
     */
    static CsWebActivity web() {
        return Robolectric.buildActivity(CsWebActivity.class, new Intent().setClassName("com.dranoto.sdk",
                CsWebActivity.class.getName()).putExtra("extra_url", "http://127.0.0.1/pages/cs")).setup().get();
    }

    @Test
    public void jsAlertAndConfirmAreAnsweredByTheSdkDialogsAndTheBackKey() {
        CsWebActivity web = web();
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        // Each JsResult adds itself to confirmed when the SDK confirms it.
        JsResult alert = new JsResult(confirmed::add);
        JsResult ok = new JsResult(confirmed::add);
        JsResult back = new JsResult(confirmed::add);

        // onJsAlert returns true, so the SDK's own dialog is shown with the message instead of the
        // WebView's.
        assertTrue(chrome.onJsAlert(web.webView, "", "Saved", alert));
        assertEquals("Saved", text(web, R.id.message));
        click(web, R.id.buttonPositive);
        assertTrue(chrome.onJsConfirm(web.webView, "", "Delete?", ok));
        click(web, R.id.buttonPositive);
        // A third dialog is left open, to be dismissed by a full back key press.
        chrome.onJsConfirm(web.webView, "", "Delete?", back);
        assertEquals("Delete?", text(web, R.id.message));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(alert, ok), confirmed);
        // Back with a dialog open cancels that JsResult and closes the dialog without finishing
        // the activity.
        assertTrue(shadowOf(back).wasCancelled());
        assertNull(top(web));
        assertFalse(web.isFinishing());

        // A second back press with nothing open finishes the activity.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void csWebActivityLoadsThePagePicksImagesAndTheBridgeClosesIt() {
        CsWebActivity web = web();
        // The page from extra_url is loaded when the activity is created.
        assertEquals("http://127.0.0.1/pages/cs", shadowOf(web.webView).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        Uri image = Uri.parse("content://media/external/images/media/7");

        chrome.onShowFileChooser(web.webView, picked::add, null);
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        // The chooser wraps a pick intent for the image directory type.
        assertEquals("vnd.android.cursor.dir/image", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        chrome.onShowFileChooser(web.webView, picked::add, null);
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent());

        assertEquals(2, picked.size());
        // A chosen image reaches the page as a one-element array.
        assertEquals(image, picked.get(0)[0]);
        // A result without data gives the page null, not an empty array.
        assertNull(picked.get(1));
        ((CsWebActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("pgmpsdk_bridge")).webViewClose("");
        // The bridge's webViewClose call finishes the activity.
        assertTrue(web.isFinishing());
        // Started without extra_url, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(CsWebActivity.class).setup().get().isFinishing());
    }
}
