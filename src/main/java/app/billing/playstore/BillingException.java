package app.billing.playstore;

/**
 * Checked exception that carries only a message, with no code or cause.
 */
public class BillingException extends Exception {
  public BillingException(String message) {
    super(message);
  }
}
