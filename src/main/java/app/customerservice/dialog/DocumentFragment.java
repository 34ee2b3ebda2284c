/*
 * Shows a web page inside the DialogBuilder frame. createView either builds a WebView as the
 * custom content or uses the web layout and finds the WebView in it. It then installs a client
 * that passes page-finished events and main-frame load errors to dialogListener, loads the stored
 * url and hands the WebView to the listener. loadUrl stores the address for the next createView
 * and also loads it at once when a WebView already exists.
 */
package app.customerservice.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.OnWebDialogListener;

public class DocumentFragment extends DialogBuilder {
    public WebView webView;

    public String url;

    public OnWebDialogListener dialogListener;

    public boolean createWebViewInside, transparentBackground;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialog;

        if (createWebViewInside) {
            // The WebView is created in code and passed as customView, which DialogBuilder adds
            // before it looks at layoutRes.
            this.customView = webView = new WebView(getHostContext());
            dialog = super.createView(inflater, container, savedInstanceState);
        } else {
            this.layoutRes = R.layout.dialog_web;

            dialog = super.createView(inflater, container, savedInstanceState);
            webView = (WebView) dialog.findViewById(R.id.webView);
        }

        // The flag affects only the outer frame; the WebView itself is always made transparent
        // below.
        if (transparentBackground && dialog != null) {
            dialog.setBackgroundColor(Color.TRANSPARENT);
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The client is set before loadUrl below, so the first page already reports through it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (dialogListener != null) {
                    dialogListener.onPageFinished(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Loading is stopped before the listener hears of the error.
                webView.stopLoading();
                if (dialogListener != null) {
                    dialogListener.onReceivedError(description, errorCode, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The base method is not called: for the main frame it calls the deprecated form
                // above, which would report the same error a second time. A failed image, script
                // or other subresource leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }

                final String url = view.getUrl();
                final int errorCode = error.getErrorCode();
                final String description = (String) error.getDescription();

                webView.stopLoading();
                if (dialogListener != null) {
                    dialogListener.onReceivedError(description, errorCode, url);
                }
            }
        });

        if (url != null) {
            webView.loadUrl(url);
        }

        // Called after loading has started, so the listener receives a WebView whose first load is
        // already under way.
        if (dialogListener != null) {
            dialogListener.onCreateWebView(webView);
        }

        return dialog;
    }

    public DocumentFragment loadUrl(String url) {
        this.url = url;

        if (webView != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    @Override
    public String getTagName() {
        // A fixed tag replaces the random one from DialogBuilder, so every instance shares one
        // tag.
        return DocumentFragment.class.getName();
    }
}
