/*
 * Encrypts a JSON request in two layers. The text is AES-CBC encrypted with a fresh random key and
 * IV. That key and IV go into a small JSON that is encrypted with the SDK's RSA public key using
 * OAEP. The output JSON holds the RSA-wrapped key under "key" and the Base64 ciphertext under
 * "data", so only the private key holder can recover the AES key. encryptReceiptRequest builds a
 * receipt request and passes it through the same path.
 */
package app.billing.onestore2;

import android.util.Base64;

import app.support.HexDigits;

import com.dranoto.sdk.util.DranoToSdkCommon;
import com.dranoto.sdk.util.Preferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadEncryptor extends DranoToSdkCommon {
    public PayloadEncryptor() {
    }

    // AES-encrypts the data, then RSA-encrypts the AES key and IV with the app's public key
    public static String encryptRequest(String plainText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String publicKey = AppData.LazyHolder.INSTANCE.gameInfo.getSdkPublickey();
        String uuid = UUID.randomUUID().toString();
        // A UUID string is 36 ASCII characters, so the first 16 give exactly the 16-byte IV that
        // AES-CBC needs.
        String iv = uuid.substring(0, 16);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The key comes from hashing part of a second, independent UUID, not the IV's one.
        md5.update(UUID.randomUUID().toString().substring(0, 32).getBytes());
        byte[] digest = md5.digest();
        StringBuilder keyBuilder = new StringBuilder();

        for (int i = 0; i < digest.length; ++i) {
            String hex;
            // Left-pads each byte's hex to two digits, so byte 0x0A becomes "0a" and the 16-byte
            // digest always yields a 32-character key.
            for (hex = Integer.toHexString(digest[i] & 255); hex.length() < 2; hex = "0" + hex) {
            }

            keyBuilder.append(hex);
        }

        String aesKey = keyBuilder.toString();
        byte[] encrypted = null;
        byte[] plainBytes = plainText.getBytes("utf-8");

        try {
            // The 32 hex characters are used as text, so the AES key is 32 ASCII bytes, which
            // makes it AES-256.
            byte[] keyBytes = aesKey.getBytes("utf-8");
            byte[] ivBytes = iv.getBytes("utf-8");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            aes.init(1, keySpec, ivSpec);
            encrypted = aes.doFinal(plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject keyInfo = new JSONObject();
        // The IV is hex-encoded for transport: 16 bytes become 32 characters.
        byte[] ivRaw = iv.getBytes();
        char[] ivHex = new char[ivRaw.length * 2];

        for (int i = 0; i < ivRaw.length; ++i) {
            int value = ivRaw[i] & 255;
            int index = i * 2;
            char[] digits = HexDigits.DIGITS;
            // The high nibble, then the low one; IV character 'a' (0x61) becomes digits[6] and
            // digits[1].
            ivHex[index] = digits[value >>> 4];
            ivHex[index + 1] = digits[value & 15];
        }

        keyInfo.put("iv", new String(ivHex)).put("key", aesKey);
        // Flag 2 is Base64.NO_WRAP, which keeps the output on a single line for JSON.
        String data = Base64.encodeToString(encrypted, 2);
        byte[] keyInfoBytes = keyInfo.toString().getBytes();
        // Strips the PEM header and footer so only the Base64 body is decoded as an X.509 key.
        if (publicKey.startsWith("-----BEGIN PUBLIC KEY-----")) {
            publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
        }

        String keyBody = publicKey;
        if (publicKey.endsWith("-----END PUBLIC KEY-----")) {
            keyBody = publicKey.replace("-----END PUBLIC KEY-----", "");
        }

        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(keyBody, 2));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey rsaKey = keyFactory.generatePublic(spec);
        // The key JSON holds only the hex IV and key, so it fits in one RSA block.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(1, rsaKey);
        byte[] encryptedKey = rsa.doFinal(keyInfoBytes);
        String key = Base64.encodeToString(encryptedKey, 2);
        // The caller receives JSON with the wrapped key under "key" and the AES ciphertext under
        // "data".
        JSONObject result = new JSONObject();
        (result.put("key", key)).put("data", data);
        return result.toString();
    }

    /**
     * The receipt array is embedded as-is beside the market name, user token and advertising id.
     */
    public static String encryptReceiptRequest(String market_name, JSONArray receipt, String user_token) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject request = new JSONObject();
        (((request.put("market", market_name)).put("user_token", user_token)).put("receipt", receipt)).put("adid", Preferences.LazyHolder.INSTANCE.getGoogleAdId());
        // Receipt requests share the same AES key generation and RSA wrapping as every other
        // payload.
        return encryptRequest(request.toString());
    }
}
