/*
 * Thrown by Base64Decoder.decode; it keeps the message of the underlying decoding error.
 */
package app.billing.playstore;

/**
 * Checked exception that carries only a message, with no code or cause. Base64Decoder throws it
 * for text that is not valid Base64.
 */
public class Base64DecoderException extends Exception {
  public Base64DecoderException(String message) {
    super(message);
  }
}
