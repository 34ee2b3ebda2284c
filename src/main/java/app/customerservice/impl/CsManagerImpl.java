/*
 * Opens customer service pages. A static block builds every page address once from the pgmp base
 * url in the game information, in ko, zh_TW and English variants. startCustomerServiceActivity
 * shows the menu fragment when game information exists and the user is logged in, and remembers
 * the activity. openCustomerServiceWithTitle checks the data, packs the pgmp app data, with the
 * account id when asked, into the query and starts the web activity. showCustomerServicePage maps
 * a position name and the current language to one of the addresses.
 */
package app.customerservice.impl;

import app.fragment.ShowFragmentTask;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.billing.onestore.BillingUtils;
import app.fragment.BaseLoginFragment;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.customer_service.CsWebActivity;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class CsManagerImpl extends CsManager {
    public static final String BASE_URL;
    public static final String WEBVIEW_URL;

    public static final String NOTICE_URL_KO;
    public static final String QNA_URL_KO;
    public static final String RULE_URL_KO;

    public static final String NOTICE_URL_TW;
    public static final String QNA_URL_TW;
    public static final String RULE_URL_TW;

    public static final String NOTICE_URL_EN;
    public static final String QNA_URL_EN;
    public static final String RULE_URL_EN;

    static {
        // Read only once, at class load, so later changes to the pgmp url are not picked up. Before
        // init there is no game information, and the url stays null.
        GetGameInformation.Data gameInfo = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo;
        String url = gameInfo == null ? null : gameInfo.getPgmpBaseurl();

        // Ensures one slash before the path: a base "x" becomes "x/", so WEBVIEW_URL is
        // "x/pgp/pgmp_new/webview/". An empty or null url is left as it is.
        if (!TextUtils.isEmpty(url) && !url.endsWith("/")) {
            url += "/";

        }

        BASE_URL = url;

        WEBVIEW_URL = BASE_URL + "pgp/pgmp_new/webview/";

        NOTICE_URL_KO = WEBVIEW_URL + "bbs/notice/list.jsp";
        QNA_URL_KO = WEBVIEW_URL + "mypage/myqna/list.jsp";
        RULE_URL_KO = WEBVIEW_URL + "bbs/operation_rule.jsp";

        NOTICE_URL_TW = WEBVIEW_URL + "bbs_tw/notice/list.jsp";
        QNA_URL_TW = WEBVIEW_URL + "mypage/myqna_tw/list.jsp";
        RULE_URL_TW = WEBVIEW_URL + "bbs_tw/operation_rule.jsp";

        NOTICE_URL_EN = WEBVIEW_URL + "bbs_en/notice/list.jsp";
        QNA_URL_EN = WEBVIEW_URL + "mypage/myqna_en/list.jsp";
        RULE_URL_EN = WEBVIEW_URL + "bbs_en/operation_rule.jsp";
    }

    /**
     * Set each time the menu is opened and read by the menu's cafe button. It is held weakly, so
     * it does not keep a finished activity alive.
     */
    public volatile WeakReference<Activity> activityRef;

    @Override
    public void startCustomerServiceActivity(Activity activity) {
        final boolean ignore;
        // ignore is worked out before logging, so the event records whether the menu was skipped.
        if (DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo == null || !LoginManager.getInstance().isLogin()) {
            ignore = true;
        } else {
            ignore = false;
        }

        if (BillingUtils.hasFeature(32)) {
            new SDKLog.Builder(32, "showCustomerServiceCenter").put("ignore", ignore).build().send(null);
        }

        if (ignore) {
            Log.d("CsManager", "GameInformation is null or not logged");
            return;
        }

        activityRef = new WeakReference<>(activity);

        final CustomerServiceFragment fragment = FragmentHelper.instantiate(activity, CustomerServiceFragment.class);
        final String fragmentTag = fragment.getTagName();
        // Posted to the UI thread, so this method may be called from another thread.
        activity.runOnUiThread(new ShowFragmentTask(fragment, activity, null, fragmentTag));
    }

    @Override
    public void openCustomerServiceWithTitle(Activity activity, String url, boolean includeAccountId) {
        String pgmpError = null;
        if (TextUtils.isEmpty(BASE_URL)) {
            pgmpError = "Empty pgmp url";
        }

        // Runs after the BASE_URL check and replaces its message when both fail; an account id is
        // required only when includeAccountId is set.
        if (DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo == null
                || DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getPgmp() == null
                || (includeAccountId && DranoToSdkCommon.AppData.LazyHolder.INSTANCE.accountId == null)) {
            pgmpError = "GameInformation or pgmp or accountId is null";
        }

        if (pgmpError != null) {
            Log.e("CsManager", "Show cs page: " + pgmpError);
            BillingUtils.showNetworkErrorDialog(activity);
            return;
        }

        String appdata = null;

        if (includeAccountId) {
            try {
                // Adds the account id to the pgmp JSON under psky_accountid. A parse failure
                // leaves appdata null, and the empty check below turns that into the error dialog.
                appdata = new JSONObject(DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getPgmp())
                        .put("psky_accountid", DranoToSdkCommon.AppData.LazyHolder.INSTANCE.accountId)
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            appdata = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getPgmp();
        }

        if (TextUtils.isEmpty(appdata)) {
            Log.e("CsManager", "Show cs page: app data error");
            BillingUtils.showNetworkErrorDialog(activity);
            return;
        }

        // Result has the form "<url>?appdata=<base64 of appdata>&lang=<sdk language>", the Base64
        // in one line and URL-encoded.
        final String mUrl = String.format("%s?appdata=%s&lang=%s", url,
                Uri.encode(Base64.encodeToString(appdata.getBytes(), Base64.NO_WRAP)), PangSdk.getInstance().getLanguage());

        // Example: appdata {} gives Base64 e30=, URL-encoded e30%3D, so extra_url reads
        // <url>?appdata=e30%3D&lang=<language>.
        activity.startActivity(new Intent(activity, CsWebActivity.class).putExtra("extra_url", mUrl));
    }

    @Override
    public void showCustomerServicePage(Activity activity, String position) {
        // Matching ignores case, an unknown position does nothing, and only the qna page sends the
        // account id.
        if (activity == null || TextUtils.isEmpty(position)) {
            return;
        }

        // zh_TW is tested before ko here, while the menu fragment tests ko first.
        if (LanguageUtil.isCurrentLanguage("zh_TW")) {
            if ("notice".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, NOTICE_URL_TW, false);
            } else if ("rule".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, RULE_URL_TW, false);
            } else if ("qna".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, QNA_URL_TW, true);
            }
        } else {
            // As in the menu: "ko" gets the KO pages, every other language the EN pages.
            final boolean korean = LanguageUtil.isCurrentLanguage("ko");
            if ("notice".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, korean ? NOTICE_URL_KO : NOTICE_URL_EN, false);
            } else if ("rule".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, korean ? RULE_URL_KO : RULE_URL_EN, false);
            } else if ("qna".equalsIgnoreCase(position)) {
                openCustomerServiceWithTitle(activity, korean ? QNA_URL_KO : QNA_URL_EN, true);
            }
        }
    }
}
