/*
 * Runs a OneStore purchase through a server-hosted web page. onCreate checks the product, payload
 * and channel extras and wraps payload and channel into order JSON. It then sends a BillingPayload
 * request, and only after a successful reply does it show the WebView and load the billing page,
 * or a URL carried by a "dranoto_sdk" deep link. The page reports its outcome through
 * JavascriptBridge, and results go to the OneStorePurchaseManager obtained from the
 * PurchaseManager singleton. onNewIntent reloads the same WebView when a later deep link arrives.
 */
package com.dranoto.sdk.billing.onestoreex;

import app.billing.onestore2.OneStoreBillingBase;
import app.billing.onestore2.PayloadEncryptor;
import app.billing.onestore3.OneStorePurchaseManager;
import app.billing.onestore3.OneStoreWebViewClient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneStoreExActivity extends OneStoreBillingBase {

    public final static int DEFAULT_RESULT_CODE = 0;

    /**
     * Filled lazily by onError and JavascriptBridge by casting the PurchaseManager singleton, so a
     * singleton of another type throws ClassCastException at that point.
     */
    public OneStorePurchaseManager purchaseManager;

    /**
     * Created only after the extras and order JSON pass their checks; onNewIntent and the bridge
     * depend on this single instance.
     */
    public WebView webView;

    /**
     * Reports a failure to the purchase manager as a PurchaseResult carrying the code and message,
     * then closes the activity; the request failure path below uses code 1001 here.
     */
    @Override
    public void onError(int errorCode, String msg) {
        if (this.purchaseManager == null) {
            this.purchaseManager = OneStorePurchaseManager.class.cast(PurchaseManager.getInstance());
        }
        this.purchaseManager.onPurchaseResult(new BillingCallback.PurchaseResult(errorCode, msg));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no intent at all the activity closes silently, without reporting anything to the
        // purchase manager.
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String productId = getIntent().getStringExtra("extra_product_id");
        final String payload = getIntent().getStringExtra("extra_payload");
        final String channel = getIntent().getStringExtra("extra_channel");
        // Any missing extra stops the flow with code 2 before a WebView is built or a network
        // request is sent.
        if (productId == null || payload == null || channel == null) {
            handleErrorCode(2);
            return;
        }

        final JSONObject payloadJson;
        try {
            payloadJson = buildOrderJson(payload, channel);
        } catch (JSONException e) {
            e.printStackTrace();
            // Code 3 marks order JSON that could not be built from the payload and channel.
            handleErrorCode(3);
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(new OneStoreWebViewClient(this));
        // Page alert() calls are shown as a native dialog; confirming the JsResult on click lets
        // the page's script continue, and returning true tells the WebView the alert is handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                PangSdkDialog.showMessageDialog(OneStoreExActivity.this,
                        null,
                        message,
                        null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must be on for the page to call back through the bridge registered just
        // below.
        webSettings.setJavaScriptEnabled(true);

        // The page calls onResult on this object through the "IamPort" name, so the name must
        // match what the page script uses.
        webView.addJavascriptInterface(new JavascriptBridge(), "IamPort");

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // Let's accept cookies for Lollipop.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The server reply decides everything that follows; the listener runs when the request
        // completes, and nothing is shown until then.
        new BillingPayload("onestore", productId, payloadJson).send(new Request.OnRequestListener() {
            @Override
            public void onSuccess(Request request) {
                BillingPayload billingPayload = (BillingPayload) request;
                // A reply with success false becomes code 1001, with the reply's result and
                // message joined by a colon, for example "5:denied".
                if (!billingPayload.success) {
                    OneStoreExActivity.this.onError(1001, billingPayload.result + ":" + billingPayload.message);
                } else {
                    String base64Payload;
                    base64Payload = billingPayload.getData().getBillingToken();
                    String mobileUrl = Constants.URL.getBaseUrl() + "/IamPort/Billing";

                    try {
                        // URL-encoding lets characters such as '+', '/' and '=' in the token
                        // survive inside the query string; if encoding throws, the raw token is
                        // used.
                        base64Payload = URLEncoder.encode(base64Payload, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Deep-link data from the launching intent; when present it overrides the
                    // server billing URL below.
                    Uri uriScheme = getIntent().getData();

                    String installer = getPackageManager().getInstallerPackageName(getPackageName());
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String adid;
                    // getAdvertisingIdInfo can throw; a throw or a null info both fall back to the
                    // "UNKNOWN_ADID" placeholder.
                    try {
                        AdvertisingIdClient.Info advertisingIdInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        if (advertisingIdInfo != null) {
                            adid = advertisingIdInfo.getId();
                        } else {
                            adid = "UNKNOWN_ADID";
                        }
                    } catch (Exception e) {
                        adid = "UNKNOWN_ADID";
                    }

                    StringBuilder urlBuilder = new StringBuilder();

                    // Builds "?install=…&sim=…&adid=…&billing_token=…"; only the token is
                    // URL-encoded, and the other values are appended as they are.
                    urlBuilder
                            .append("?install=")
                            .append(TextUtils.isEmpty(installer) ? "UNKNOWN_INSTALLER" : installer)
                            .append("&sim=")
                            .append(telephonyManager != null
                                    && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                                    ? telephonyManager.getSimOperator() : "UNKNOWN_SIM_OPERATOR")
                            .append("&adid=")
                            .append(adid)
                            .append("&billing_token=")
                            .append(base64Payload);

                    // The WebView becomes visible only on this success branch, so failed requests
                    // never show a blank page.
                    setContentView(webView);

                    if (uriScheme != null && uriScheme.toString().startsWith("dranoto_sdk")) {
                        mobileUrl = uriScheme.toString().substring("dranoto_sdk".length() + 3);
                        webView.loadUrl(mobileUrl);
                    } else {
                        mobileUrl = mobileUrl + urlBuilder.toString();
                        webView.loadUrl(mobileUrl);
                    }
                }
            }

            @Override
            public void onError(Request request) {
                // A failed network request is reported with code 1002.
                OneStoreExActivity.this.handleErrorCode(1002);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // String.valueOf turns null data into the text "null", which fails the prefix test instead
        // of throwing.
        String uri = String.valueOf(intent.getData());
        if (uri.startsWith("dranoto_sdk")) {
            String mobileUrl = uri.substring("dranoto_sdk".length() + 3);
            webView.loadUrl(mobileUrl);
        }
    }

    public class JavascriptBridge {
          @JavascriptInterface
          public void onResult(boolean success, String msg) {
              if (success) {
                  try {
                      if (purchaseManager == null) {
                          purchaseManager = OneStorePurchaseManager.class.cast(PurchaseManager.getInstance());
                      }
                      // On success the page message is encrypted with PayloadEncryptor before
                      // being handed over; any exception becomes code 10, and the return skips the
                      // finish below.
                      purchaseManager.onPurchaseResult(new BillingCallback.PurchaseResult(PayloadEncryptor.encryptRequest(msg)));
                  } catch (Exception e) {
                      e.printStackTrace();
                      handleErrorCode(10);
                      return;
                  }
              } else {
                  if (purchaseManager == null) {
                      purchaseManager = OneStorePurchaseManager.class.cast(PurchaseManager.getInstance());
                  }
                  // A failure from the page is reported with code 6 and the page's own message.
                  purchaseManager.onPurchaseResult(new BillingCallback.PurchaseResult(6, msg));
              }
              finish();
          }
      }
}
