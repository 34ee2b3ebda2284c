/*
 * Decides, for each navigation in the payment WebView, whether the WebView loads the URL itself or
 * the activity starts an outside app for it.
 */
package app.billing.onestore3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.billing.onestoreex.OneStoreExActivity;

import java.net.URISyntaxException;

/**
 * WebViewClient of the web payment page. http(s) pages stay inside the WebView; any other scheme
 * (a payment app's own scheme, intent://) is handed to the app that handles it.
 */
public class OneStoreWebViewClient extends WebViewClient {
    public final OneStoreExActivity activity;

    public OneStoreWebViewClient(OneStoreExActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the page itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent;
            if (url.startsWith("intent:")) {
                // intent: URLs are parsed with URI_INTENT_SCHEME so their package, action and
                // extras become a real Intent.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // On a parse error or a missing app, the error is logged and nothing opens.
            activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.e("OneStoreExActivity", "no app for " + url, e);
        }
        // Returns true for every non-http URL, even when starting the app failed, so the WebView
        // never tries to load such schemes itself.
        return true;
    }
}
