/*
 * Wraps android.util.Base64 with DEFAULT flags, turning its unchecked IllegalArgumentException
 * into the checked Base64DecoderException so callers must handle bad input.
 */
package app.billing.playstore;

import android.util.Base64;

/**
 * Decodes the Base64 text of the licence key and of purchase signatures.
 */
public class Base64Decoder {

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return Base64.decode(source, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
