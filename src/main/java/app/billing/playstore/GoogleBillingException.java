package app.billing.playstore;

/**
 * Wraps a BillingError so that callers can switch on error.code. The exception message comes from
 * that error.
 */
public class GoogleBillingException extends Exception {

    public BillingError error;

    public GoogleBillingException(int code, String message) {
        this(new BillingError(code, message));
    }

    public GoogleBillingException(int code, String message, Exception e) {
        this(new BillingError(code, message), e);
    }

    public GoogleBillingException(BillingError error) {
        this(error, null);
    }

    /**
     * Every constructor ends here, and the cause may be null.
     */
    public GoogleBillingException(BillingError error, Exception e) {
        super(error.getMessage(), e);

        this.error = error;
    }
}
