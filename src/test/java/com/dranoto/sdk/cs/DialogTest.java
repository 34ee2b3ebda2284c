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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.DocumentFragment;
import app.customerservice.dialog.GameFinishListener;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.OnWebDialogListener;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.fragment.FragmentHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 29 and 30: PangSdkDialog's dialogs and FragmentHelper.OnSdkUICallback, from a game's Activity.
 */
public class DialogTest extends CsUnityBase {
    final List<Integer> clicks = new ArrayList<>();
    final DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);
    final Activity activity = game();

    void assertDialog(String title, String message, String positive, String negative) {
        DialogBuilder dialog = dialog(activity);
        assertEquals(title, title == null ? null : text(dialog, R.id.title));
        assertEquals(message, text(dialog, R.id.message));
        assertEquals(positive, text(dialog, R.id.buttonPositive));
        assertEquals(negative, negative == null ? null : text(dialog, R.id.buttonNegative));
    }

    @Test
    public void messageDialogWithResourceIdsReportsTheButton() {
        PangSdkDialog.showMessageDialog(activity, R.string.logout, R.string.dialog_logout_ask_msg, R.string.logout,
                android.R.string.cancel, listener);
        assertDialog("Log out", "Do you want to log out?", "Log out", "Cancel");
        click(top(activity), R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertNull(top(activity));
    }

    @Test
    public void messageDialogWithStringsReportsTheButton() {
        PangSdkDialog.showMessageDialog(activity, "Event", "Join now?", "Yes", "No", listener);
        assertDialog("Event", "Join now?", "Yes", "No");
        click(top(activity), R.id.buttonNegative);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicks);
        assertNull(top(activity));
    }

    @Test
    public void aCancelledMessageDialogReportsNoButton() {
        PangSdkDialog.showMessageDialog(activity, null, "Saved", null, null, listener);
        assertDialog(null, "Saved", "OK", null);
        assertTrue(PangSdk.onBackPressed(activity));
        assertEquals(List.of(0), clicks);
        assertNull(top(activity));
    }

    @Test
    public void gameFinishDialogLeavesTheAnswerToTheGame() {
        PangSdkDialog.showGameFinishDialog(activity, listener);
        assertDialog(null, "Do you want to finish the game?", "Finish game", "Cancel");
        click(top(activity), R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkErrorDialogs() {
        String message = activity.getString(R.string.dialog_network_error_msg);
        PangSdkDialog.showNetworkErrorDialog(activity, listener);
        assertDialog("Network error", message, "OK", null);
        click(top(activity), R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

        // Its button ends the game (process exit), so it is not pressed here.
        PangSdkDialog.showNetworkErrorFinishDialog(activity);
        assertDialog("Network error", message, "Finish game", null);
        assertTrue(dialog(activity).clickListener instanceof GameFinishListener);
    }

    static class Events extends OnWebDialogListener {
        final List<String> events = new ArrayList<>();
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
            events.add("error " + description + " " + errorCode + " " + failingUrl);
        }
    }

    @Test
    public void webDialogReportsItsPageToTheListener() {
        String url = "http://127.0.0.1/pages/event";
        Events events = new Events();
        PangSdkDialog.showWebDialog(activity, url, events);
        Fragment dialog = top(activity);
        WebViewClient client = shadowOf(events.webView).getWebViewClient();

        assertTrue(dialog instanceof DocumentFragment);
        assertSame(dialog.getView().findViewById(R.id.webView), events.webView);
        assertEquals(url, shadowOf(events.webView).getLastLoadedUrl());
        client.onPageFinished(events.webView, url);
        client.onReceivedError(events.webView, null, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        events.dialog.dismiss();
        assertNull(top(activity));
        assertEquals(List.of("webView", "show", "finished " + url,
                "error net::ERR_CONNECTION_REFUSED -6 " + url, "dismiss"), events.events);
    }

    @Test
    public void fullScreenWebDialogWithoutDimClosesByTheBackKey() {
        Events events = new Events();
        PangSdkDialog.showWebDialog(activity, true, false, "http://127.0.0.1/pages/event", events);
        FrameLayout root = (FrameLayout) top(activity).getView();

        assertSame(root, events.webView.getParent());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(PangSdk.onBackPressed(activity));
        assertNull(top(activity));
        assertEquals(List.of("webView", "show", "dismiss"), events.events);
    }

    @Test
    public void sdkUiCallbackReportsTheFirstScreenShownAndTheLastHidden() {
        List<String> events = new ArrayList<>();
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity) {
            public void onShow() {
                events.add("show");
            }

            public void onHide() {
                events.add("hide");
            }
        });

        PangSdkDialog.showMessageDialog(activity, null, "One", null, null, null);
        PangSdkDialog.showNetworkErrorDialog(activity, null);
        idleUntil(() -> true);
        assertEquals(List.of("show"), events);
        click(top(activity), R.id.buttonPositive);
        assertEquals(List.of("show"), events);
        click(top(activity), R.id.buttonPositive);
        assertEquals(List.of("show", "hide"), events);
    }

    @Test
    public void aGamesOwnScreenIsLeftToTheGame() {
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new Fragment(), "shop")
                .addToBackStack("shop").commit();
        idleUntil(() -> true);

        assertFalse(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true));
        assertFalse(PangSdk.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true));
        assertFalse(PangSdk.onBackPressed(activity));
    }
}
