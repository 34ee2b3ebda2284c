/*
 * Exercises the SDK's dialogs and screen callbacks from a plain game Activity: message,
 * game-finish and network-error dialogs, the web dialog and its listener, and the back-stack
 * listener that reports SDK screens. Each test shows a screen, reads or clicks its views through
 * the base helpers, and compares the ordered events list, which both button listeners and web
 * listeners append to. JUnit creates a new instance per test, so the events list and the activity
 * start fresh for every test.
 */
package com.dranoto.sdk.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.customerservice.dialog.GameFinishListener;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.OnWebDialogListener;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.fragment.FragmentHelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * PangSdkDialog and FragmentHelper.OnSdkUICallback, from a game's Activity.
 */
public class DialogTest extends CsUnityBase {
    final List<Object> events = new ArrayList<>();
    /**
     * Records the button constant each dialog passes, so the order of clicks can be compared
     * afterwards.
     */
    final DialogInterface.OnClickListener listener = (dialog, which) -> events.add(which);
    final Activity activity = game();

    void assertDialog(String title, String message, String positive, String negative) {
        // A null expected title or negative label skips reading that view, making the assertion
        // compare null with null; dialogs without that view can therefore be checked too.
        assertEquals(title, title == null ? null : text(activity, R.id.title));
        assertEquals(message, text(activity, R.id.message));
        assertEquals(positive, text(activity, R.id.buttonPositive));
        assertEquals(negative, negative == null ? null : text(activity, R.id.buttonNegative));
    }

    @Test
    public void messageDialogsReportTheButton() {
        PangSdkDialog.showMessageDialog(activity, R.string.logout, R.string.dialog_logout_ask_msg, R.string.logout,
                android.R.string.cancel, listener);
        assertDialog("Log out", "Do you want to log out?", "Log out", "Cancel");
        click(activity, R.id.buttonPositive);
        PangSdkDialog.showMessageDialog(activity, "Event", "Join now?", "Yes", "No", listener);
        assertDialog("Event", "Join now?", "Yes", "No");
        click(activity, R.id.buttonNegative);
        // One event per click in order: the positive button of the first dialog, then the negative
        // button of the second.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), events);
        assertNull(top(activity));
    }

    @Test
    public void gameFinishAndNetworkErrorDialogs() {
        PangSdkDialog.showGameFinishDialog(activity, listener);
        assertDialog(null, "Do you want to finish the game?", "Finish game", "Cancel");
        click(activity, R.id.buttonPositive);
        // The positive button of the game-finish dialog only reports to the given listener here;
        // the activity itself is not finished.
        assertFalse(activity.isFinishing());

        String message = activity.getString(R.string.dialog_network_error_msg);
        PangSdkDialog.showNetworkErrorDialog(activity, listener);
        assertDialog("Network error", message, "OK", null);
        click(activity, R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE), events);

        // Its button ends the process, so it is not pressed here.
        PangSdkDialog.showNetworkErrorFinishDialog(activity);
        assertDialog("Network error", message, "Finish game", null);
        // Reads the builder's clickListener field to check which listener the finish button will
        // run.
        assertTrue(((DialogBuilder) top(activity)).clickListener instanceof GameFinishListener);
    }

    /**
     * Keeps the WebView and the dialog it is given so the test can drive page callbacks and
     * dismiss the dialog later; every callback appends a string to events.
     */
    class Events extends OnWebDialogListener {
        WebView webView;
        DialogInterface dialog;

        @Override
        public void onShow(DialogInterface dialog) {
            this.dialog = dialog;
            events.add("show");
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            events.add("dismiss");
        }

        @Override
        public void onPageFinished(String url) {
            events.add("finished " + url);
        }

        @Override
        public void onCreateWebView(WebView webView) {
            this.webView = webView;
            events.add("webView");
        }

        @Override
        public void onReceivedError(String description, int errorCode, String failingUrl) {
            events.add(description + " " + errorCode + " " + failingUrl);
        }
    }

    /** A WebView's request, of the page itself (main frame) or of an image or script on it. */
    static WebResourceRequest request(boolean mainFrame) {
        // Every method invoked on the proxy answers mainFrame, so only boolean-returning methods
        // such as isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void webDialogsReportTheirPageToTheListener() {
        String url = "http://127.0.0.1/pages/event";
        Events web = new Events();
        PangSdkDialog.showWebDialog(activity, url, web);
        assertTrue(top(activity) instanceof DocumentFragment);
        // The client the SDK installed is taken from the Robolectric shadow so page events can be
        // delivered by hand.
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        assertSame(top(activity).getView().findViewById(R.id.webView), web.webView);
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        client.onPageFinished(web.webView, url);
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        // An error on an image or script is not expected to reach the listener; only the
        // main-frame error below produces an event.
        client.onReceivedError(web.webView, request(false), refused);
        client.onReceivedError(web.webView, request(true), refused);
        web.dialog.dismiss();
        assertNull(top(activity));
        // The WebView is reported before onShow, and the error string is description,
        // ERROR_CONNECT (-6) and the page URL, since the listener gets the URL that failed.
        assertEquals(List.of("webView", "show", "finished " + url, "net::ERR_CONNECTION_REFUSED -6 " + url, "dismiss"),
                events);

        // Full screen, not dimmed; the back key closes it.
        events.clear();
        // The two flags select full screen and no dimming, as the checks that follow show: the
        // WebView sits directly in the root view, and the background is transparent.
        PangSdkDialog.showWebDialog(activity, true, false, url, web);
        assertSame(top(activity).getView(), web.webView.getParent());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) top(activity).getView().getBackground()).getColor());
        // onBackPressed returns true because it closed an SDK screen.
        assertTrue(PangSdk.onBackPressed(activity));
        assertNull(top(activity));
        assertEquals(List.of("webView", "show", "dismiss"), events);
    }

    @Test
    public void sdkUiCallbackReportsTheFirstSdkScreenShownAndTheLastHidden() {
        // The callback listens to back-stack changes and turns them into show and hide events for
        // SDK screens only.
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity) {
            public void onShow() {
                events.add("show");
            }

            public void onHide() {
                events.add("hide");
            }
        });
        // The game's own screen is left to the game.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new Fragment(), "shop")
                .addToBackStack("shop").commit();
        idleUntil(() -> true);
        assertFalse(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true));
        assertFalse(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true));
        assertFalse(PangSdk.onBackPressed(activity));

        // Two SDK dialogs stacked at once give only one show; hide comes only after the second is
        // closed, so the callback tracks the whole run of SDK screens rather than each one.
        PangSdkDialog.showMessageDialog(activity, null, "One", null, null, null);
        PangSdkDialog.showNetworkErrorDialog(activity, null);
        idleUntil(() -> true);
        assertEquals(List.of("show"), events);
        click(activity, R.id.buttonPositive);
        assertEquals(List.of("show"), events);
        click(activity, R.id.buttonPositive);
        assertEquals(List.of("show", "hide"), events);
    }
}
