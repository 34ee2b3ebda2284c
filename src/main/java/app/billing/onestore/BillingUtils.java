/*
 * Static helpers shared by the billing code. They look up resources by name, tell the store from
 * the last package segment, read the app's BuildConfig once and cache it, and read a path column
 * through a ContentResolver. They also show dialogs on the UI thread through ShowFragmentTask,
 * test feature bits, and check RSA signatures. Purchase data from the service goes to
 * verifyPurchase, which uses SHA512withRSA and Android Base64. verifySignature uses SHA1withRSA
 * and Base64Decoder. The volatile config and configLoaded pair holds the result of loadBuildConfig
 * for the life of the process.
 */
package app.billing.onestore;

import app.billing.playstore.Base64Decoder;
import app.billing.playstore.Base64DecoderException;
import app.customerservice.dialog.DialogBuilder;
import app.customerservice.dialog.GameFinishListener;
import app.fragment.ShowFragmentTask;
import app.support.SessionFlags;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.util.DranoToSdkCommon;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * 공용 util
 */
public class BillingUtils {
    public static volatile boolean installReferrerHandled;
    public static InstallReferrerClient installReferrerClient;
    /**
     * Result of loadBuildConfig; stays null when the BuildConfig class could not be loaded.
     */
    public static volatile SessionFlags config;
    /**
     * Becomes true after the first attempt whether it succeeded or not, so a failed lookup is not
     * retried.
     */
    public static volatile boolean configLoaded;

    /**
     * @param context    {@link Context}
     * @param resourceType 리소스 타입 (예: "string")
     * @param key        찾을 리소스의 이름
     * @return 리소스 ID, 찾지 못하면 0
     */
    public static int getResourceId(Context context, String resourceType, String key) {
        // A null context falls back to the global application object. Returning 0 when neither is
        // available matches the result for a missing resource, so callers cannot tell the two
        // apart.
        if (context == null) {
            context = PangApplication.getApplication();
            if (context == null) {
                Log.e("PangSDK", "PangApplication is null");
                return 0;
            }
        }
        String packageName = context.getPackageName();
        Resources res = context.getResources();

        if (res == null) {
            Log.e("PangSDK", "resource load fail.");
            return 0;
        }

        // Looks the resource up by name at run time; getIdentifier returns 0 when the name and
        // type do not exist in the package.
        int resourceId = res.getIdentifier(key, resourceType, packageName);
        if (resourceId == 0) {
            Log.d("PangSDK", "missing '" + key + "' key in xml.");
            return 0;
        }
        return resourceId;
    }

    /**
     * Matches only the segment after the last dot, as a prefix. For example, "a.b.onestore" gives
     * 2, "a.b.googleplay" gives 1, and "a.b.other" logs and gives 0. With no dot, pos is -1, so
     * the whole name is tested from index 0.
     */
    public static int getStoreCode(String packageName) {

        int pos = packageName.lastIndexOf(".");

        int result = 0;

        if (packageName.startsWith("google", pos + 1)) {
            result = 1;
        } else if (packageName.startsWith("onestore", pos + 1)) {
            result = 2;
        } else {
            Log.e("Utils", "\ud328\ud0a4\uc9c0\uba85\uc774 \uc798\ubabb\ub428");
        }
        return result;
    }

    /**
     * Reads BUILD_TYPE and DEBUG by reflection from the app's own BuildConfig class, found from
     * its package name, and caches the result after the first call.
     */
    public static SessionFlags loadBuildConfig(Context context) {
        if (configLoaded) {
            return config;
        } else {
            Class clazz;
            SessionFlags flags = null;

            try {
                clazz = Class.forName(context.getPackageName() + ".BuildConfig");
                flags = new SessionFlags();
            } catch (Exception e) {
                config = flags;
                configLoaded = true;
                return flags;
            }

            // Both fields share one try block: if reading BUILD_TYPE fails, DEBUG is never read,
            // and the flags keep whatever defaults SessionFlags has.
            try {
                flags.buildType = (String) clazz.getField("BUILD_TYPE").get(null);
                flags.debug = clazz.getField("DEBUG").getBoolean(null);
            } catch (Exception e) {
            }

            config = flags;
            configLoaded = true;
            return flags;
        }
    }

    /**
     * Returns the "_data" value of the first matching row, or null when the query gives no cursor
     * or no rows. The cursor is closed in finally even when the query or the read throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{column};
        String path;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow raises IllegalArgumentException when the provider has no
                // "_data" column.
                int column_index = cursor.getColumnIndexOrThrow(column);
                path = cursor.getString(column_index);
                return path;
            }
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return path;
    }


    /**
     * @param context {@link Context}
     * @param key     문자열을 읽어 들일 리소스 키
     * @return 주어진 키가 읽기 가능하면 문자열 또는 null
     */
    public static String getStringResource(Context context, String key) {
        // A return of 0 from getResourceId means the key is missing or no context is available, so
        // null is returned before any getString call.
        int resourceId = getResourceId(context, "string", key);
        // As getResourceId, a null context reads the application's resources.
        return (resourceId == 0) ? null : (context != null ? context : PangApplication.getApplication()).getString(resourceId);
    }

    /**
     * Shows the network error dialog with an OK button and no click listener.
     */
    public static void showNetworkErrorDialog(Activity activity) {
        showDialog(activity, android.R.string.ok, null);

    }
    public static void showFinishConfirmDialog(Activity activity, DialogInterface.OnClickListener listener) {
        DialogBuilder builder = new DialogBuilder()
                .setMessage(R.string.dialog_finish_game_ask_msg)
                .setPositiveButton(R.string.finish_game);
        // The negative button and the listener are set as fields because the builder chain here
        // sets only the message and the positive button.
        builder.negativeRes = android.R.string.cancel;
        builder.clickListener = listener;

        String tag = builder.getTagName();
        // Posting through runOnUiThread lets these dialog helpers be called from any thread.
        activity.runOnUiThread(new ShowFragmentTask(builder, activity, null, tag));
    }

    /**
     * Always uses the network error title and message; only the button label and the click
     * listener change between callers.
     */
    public static void showDialog(Activity activity, int buttonResId, DialogInterface.OnClickListener listener) {
        DialogBuilder builder = new DialogBuilder()
                .setTitle(R.string.dialog_network_error_title)
                .setMessage(R.string.dialog_network_error_msg);
        builder.customView = null;
        builder.positiveRes = buttonResId;
        builder.clickListener = listener;

        String tag = builder.getTagName();

        activity.runOnUiThread(new ShowFragmentTask(builder, activity, null, tag));
    }

    /**
     * @param featureFlag 확인할 기능 비트
     * @return 게임 정보의 플래그에 해당 비트가 있으면 true
     */
    public static boolean hasFeature(int featureFlag) {
        // Returns false until the app data and its game info are loaded. With flags 0b0110, a
        // featureFlag of 0b0100 gives true and 0b0001 gives false.
        if (DranoToSdkCommon.AppData.LazyHolder.INSTANCE != null
                && DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo != null) {
            int flags = DranoToSdkCommon.AppData.LazyHolder.INSTANCE.gameInfo.getSdkLogFlag();
            return (featureFlag & flags) != 0;
        }
        return false;
    }

    /**
     * Despite its name, signatureAlgorithm must hold a Base64, X.509-encoded RSA public key. Any
     * empty argument returns false without touching the key.
     */
    public static boolean verifyPurchase(String signatureAlgorithm, String signedData, String signature) throws BillingService.BillingException {

        if (TextUtils.isEmpty(signatureAlgorithm) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        } else {
            PublicKey key;
            try {
                byte[] decodedKey = Base64.decode(signatureAlgorithm, 0);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                // RSA missing from the platform is treated as a fatal environment problem, not as
                // a failed verification.
                throw new SecurityException("RSA not available", e);
            } catch (InvalidKeySpecException e) {
                // A key that decodes but is not a valid public key becomes a BillingException,
                // which aborts queryPurchases.
                throw new BillingService.BillingException(IapErrorCode.IAP_ERROR_SIGNATURE_NOT_VALIDATION);
            }

            try {
                Signature sig = Signature.getInstance("SHA512withRSA");
                sig.initVerify(key);
                // The data is signed as the bytes of the default charset, so the signed text must
                // stay exactly as the service returned it.
                sig.update(signedData.getBytes());
                return sig.verify(Base64.decode(signature, 0));
            } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | IllegalArgumentException e) {
                // Any failure while verifying, including a signature that is not valid Base64,
                // gives false; queryPurchases then reports IAP_ERROR_SIGNATURE_VERIFICATION.
                return false;
            }
        }
    }

    public static void showFinishGameDialog(Activity activity) {
        // The network error dialog, with its button relabelled and a GameFinishListener attached
        // to handle the click.
        showDialog(activity, R.string.finish_game, new GameFinishListener(activity));
    }

    /**
     * Key problems throw unchecked exceptions, while signature problems return false, so callers
     * must handle both outcomes.
     */
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {

        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        } else {
            PublicKey key;
            try {
                byte[] decodedKey = Base64Decoder.decode(base64PublicKey);
                key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                throw new IllegalArgumentException(e);
            } catch (Base64DecoderException e) {
                throw new IllegalArgumentException(e);
            }

            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                sig.update(signedData.getBytes());
                return sig.verify(Base64Decoder.decode(signature));
            } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | Base64DecoderException e) {
                return false;
            }
        }
    }
}
