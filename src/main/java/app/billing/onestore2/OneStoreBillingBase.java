/*
 * Base activity for the store billing screens. Subclasses decide how errors are shown through
 * onError, and handleErrorCode turns a numeric code into a fixed English message before calling
 * it. The static helpers build order JSON and an encrypted purchase payload, which combines a
 * billing token, an app id and the device's advertising id. PayloadEncryptor does the encryption.
 */
package app.billing.onestore2;

import app.initial.BaseActivity;

import com.dranoto.sdk.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OneStoreBillingBase extends BaseActivity {


    /**
     * Single exit point for failures; handleErrorCode and listeners such as the query listener end
     * here.
     */
    public abstract void onError(int errorCode, String errorMessage);
    // create json
    public static JSONObject buildOrderJson(String orderId, String productId) throws JSONException {
        // Short keys: "o" holds the order id and "c" holds the product id.
        JSONObject json = new JSONObject();
        json.put("o", orderId);
        json.put("c", productId);
        return json;
    }

    /**
     * The app id goes under the "receipt" key beside the token, and the advertising id is read at
     * call time. The JSON is encrypted as a whole.
     */
    public static String encryptPurchaseData(String token, String appId) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject json = new JSONObject();
        json.put("billing_token", token);
        json.put("receipt", appId);
        json.put("adid", Preferences.LazyHolder.INSTANCE.getGoogleAdId());
        return PayloadEncryptor.encryptRequest(json.toString());
    }

    /**
     * Translates a code to a message and always calls onError, so every code, known or not,
     * reaches the subclass.
     */
    public void handleErrorCode(int responseCode) {
        String message;
        switch (responseCode) {
            case 1:
                message = "Service disconnected";
                break;
            case 2:
                message = "Parameter is null";
                break;
            case 3:
                message = "Parsing error : payload";
                break;
            case 4:
                message = "Product id is null";
                break;
            case 5:
                message = "not found purchase key in string resources";
                break;
            case 10:
                message = "Parsing error : purchase result data";
                break;
            case 12:
                message = "Invalid product id";
                break;
            case 20:
                message = "Parsing error : query result data";
                break;
            case 500:
                message = "Unable to connect to one store service";
                break;
            case 510:
                message = "Abnormal app requested purchase";
                break;
            case 520:
                message = "need to update OneStore service app";
                break;
            case 1001:
                message = "server error";
                break;
            case 1002:
                message = "network error";
                break;
            // Any unlisted code, for example 7, still reaches onError as "Unknown error" with its
            // number kept.
            default:
                message = "Unknown error";
                break;
        }
        onError(responseCode, message);
    }

}
