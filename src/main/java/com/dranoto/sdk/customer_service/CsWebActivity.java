/*
 * Shows a customer-service web page in a full-screen WebView, loading the address passed in the
 * launching intent's extra_url extra. onCreate sets up the WebView, shows JavaScript alert and
 * confirm calls as native dialogs, and exposes a JsBridge object through which the page can close
 * the activity. When the page asks for a file, the callback is stored in filePathCallback and an
 * image picker starts with request code 1. onActivityResult then answers that callback once, with
 * a URI from getFileUriFromIntent or with null, and clears it. Key events go to PangSdk first,
 * before normal handling.
 */
package com.dranoto.sdk.customer_service;

import app.billing.onestore.BillingUtils;
import app.customerservice.dialog.DialogBuilder;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.content.CursorLoader;

import com.dranoto.sdk.PangSdk;

public final class CsWebActivity extends Activity {
    public static final int defaultValue = 0;
    /**
     * Created in onCreate; stays null when onCreate finishes early because the intent or its URL
     * is missing.
     */
    public WebView webView;
    /**
     * The page's pending file-chooser callback. At most one is held: onShowFileChooser sets it,
     * and onActivityResult answers and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Registered as pgmpsdk_bridge, so page scripts call these methods on that object; WebView
     * runs them on a background thread, not the UI thread.
     */
    public final class JsBridge {
        @JavascriptInterface
        public void webViewClose(String str) {
            // The string argument is ignored; any call closes the activity.
            CsWebActivity.this.finish();
        }

        @JavascriptInterface
        public void webViewResponse(String str, String str2, boolean z) {
            // Only logs the three values; nothing is returned to the page.
            Log.d("CsWebActivity", "webViewResponse: " + str + ", " + str2 + ", " + z);
        }

        @JavascriptInterface
        public void webViewClipBoard(String str) {
            // Only logs the received text.
            Log.d("CsWebActivity", "webViewClipBoard: " + str);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an intent or an extra_url string there is nothing to load, so the activity
        // closes before any view is built.
        if (getIntent() == null) {
            finish();
            return;
        }
        String url = getIntent().getStringExtra("extra_url");
        if (url == null) {
            finish();
            return;
        }
        this.webView = new WebView(this);
        WebSettings settings = this.webView.getSettings();
        // JavaScript and DOM storage are on for the page and the bridge; file and content URL
        // access stay off.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing URLs to another app.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                // The default returns false, so requests to open a new window create none.
                return super.onCreateWindow(webView, isDialog, isUserGesture, message);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, final String message, final JsResult jsResult) {
                Log.d("CsWebActivity", "onJsAlert: " + message);
                // The page's script stays blocked until jsResult.confirm() runs from the dialog's
                // click listener; returning true tells WebView the alert is handled here.
                DialogBuilder dialogBuilder = new DialogBuilder();
                dialogBuilder.messageRes = 0;
                dialogBuilder.message = message;
                dialogBuilder.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        jsResult.confirm();
                    }
                };
                dialogBuilder.show(CsWebActivity.this);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, final String message, final JsResult jsResult) {
                Log.d("CsWebActivity", "onJsConfirm: " + message);
                DialogBuilder dialogBuilder = new DialogBuilder();
                dialogBuilder.messageRes = 0;
                dialogBuilder.message = message;
                DialogBuilder confirmBuilder = dialogBuilder.setPositiveButton(android.R.string.ok);
                confirmBuilder.negativeRes = android.R.string.cancel;
                confirmBuilder.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button confirms; any other button index cancels, so
                        // the script's confirm() evaluates to false.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            jsResult.confirm();
                        } else {
                            jsResult.cancel();
                        }
                    }
                };
                confirmBuilder.show(CsWebActivity.this);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                Log.d("CsWebActivity", "onJsPrompt: " + message);
                // Logs, then falls back to WebView's default prompt handling.
                return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // An earlier pending callback is answered with null so its file input is not left
                // waiting; only the newest callback is kept.
                if (CsWebActivity.this.filePathCallback != null) {
                    CsWebActivity.this.filePathCallback.onReceiveValue(null);
                }
                CsWebActivity.this.filePathCallback = valueCallback;
                // The picker asks for images only, and fileChooserParams is not read, so at most
                // one image comes back.
                Intent intent = new Intent("android.intent.action.PICK");
                intent.setType("vnd.android.cursor.dir/image");
                Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
                chooserIntent.putExtra("android.intent.extra.INTENT", intent);
                // Request code 1 is the value onActivityResult checks for.
                CsWebActivity.this.startActivityForResult(chooserIntent, 1);
                // Returning true commits this activity to calling filePathCallback later.
                return true;
            }
        });
        setContentView(this.webView);
        // Added before loadUrl because a bound interface becomes visible to the page only on its
        // next load.
        this.webView.addJavascriptInterface(new JsBridge(), "pgmpsdk_bridge");
        this.webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 1 with RESULT_OK delivers a URI. Every other result answers a pending
        // callback with null and clears it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Below Lollipop there is no Uri[] callback to answer, so the result goes only to the
            // superclass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else if (this.filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else {
                // The WebView gets null when getFileUriFromIntent finds no data.
                Uri uri = getFileUriFromIntent(intent);
                this.filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                // Cleared so a later result or chooser cannot answer the same callback twice.
                this.filePathCallback = null;
            }
        } else if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            this.filePathCallback = null;
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns null for a null intent or one with empty data. From Lollipop on, the data string is
     * parsed back unchanged. On older releases the result is a file: URI built from a path looked
     * up for each provider.
     */
    public final Uri getFileUriFromIntent(Intent intent) {
        Uri uri = null;
        String realPathFromURI = null;
        if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
            int sdkInt = Build.VERSION.SDK_INT;
            String uriString;
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                uriString = intent.getDataString();
            } else {
                // Before Lollipop the picked content is resolved to a local file path.
                StringBuilder builder = new StringBuilder().append("file:");
                Uri data = intent.getData();
                if (sdkInt < Build.VERSION_CODES.KITKAT) {
                    // Below KitKat the path is the _data column of the first row of a query on the
                    // picked URI.
                    Cursor cursor = new CursorLoader(this, data, new String[]{"_data"}, null, null, null).loadInBackground();
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        if (cursor.moveToFirst()) {
                            realPathFromURI = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } else if (sdkInt >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, data)) {
                    if ("com.android.externalstorage.documents".equals(data.getAuthority())) {
                        // The document id is volume:path, and only the primary volume is mapped.
                        // For example, primary:DCIM/a.jpg becomes the external storage directory,
                        // a slash, and DCIM/a.jpg.
                        String[] split = DocumentsContract.getDocumentId(data).split(":");
                        if ("primary".equalsIgnoreCase(split[0])) {
                            realPathFromURI = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(data.getAuthority())) {
                        // For downloads the document id must parse as a long row id, which is
                        // appended to the public downloads URI before reading its _data column.
                        realPathFromURI = BillingUtils.getDataColumn(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(data)).longValue()), null, null);
                    } else if ("com.android.providers.media.documents".equals(data.getAuthority())) {
                        // Media ids look like image:42. The prefix picks the MediaStore collection
                        // and the number is matched against _id, so image:42 queries the images
                        // table for _id 42.
                        String[] mediaIdParts = DocumentsContract.getDocumentId(data).split(":");
                        String mediaType = mediaIdParts[0];
                        if ("image".equals(mediaType)) {
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(mediaType)) {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(mediaType)) {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        realPathFromURI = BillingUtils.getDataColumn(this, uri, "_id=?", new String[]{mediaIdParts[1]});
                    }
                } else if ("content".equalsIgnoreCase(data.getScheme())) {
                    // Google Photos content URIs carry the path as their last segment; other
                    // content URIs are read through the _data column.
                    realPathFromURI = "com.google.android.apps.photos.content".equals(data.getAuthority()) ? data.getLastPathSegment() : BillingUtils.getDataColumn(this, data, null, null);
                } else if ("file".equalsIgnoreCase(data.getScheme())) {
                    // A file URI already holds the path.
                    realPathFromURI = data.getPath();
                }
                uriString = builder.append(realPathFromURI).toString();
            }
            uri = Uri.parse(uriString);
        }
        return uri;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // PangSdk gets each key event first; when it reports the event handled, the activity's own
        // dispatch, including back handling, is skipped.
        if (PangSdk.dispatchKeyEvent(this, keyEvent, false)) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
