/*
 * A checked exception carrying a BillingError whose message also becomes the exception message. It
 * can be built from a code and a message or from an existing error, with an optional cause.
 */
package app.billing.playstore;

public class GoogleBillingException extends Exception {
    // the client's own codes, beside the -1001..-1008 results of a billing step
    public static final int SETUP_NOT_DONE = -1100;
    public static final int DISPOSED = -1102;
    public static final int ASYNC_IN_PROGRESS = -1103;

    /**
     * Public so catch blocks can branch on error.code, for example to compare against
     * ASYNC_IN_PROGRESS.
     */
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

    public GoogleBillingException(BillingError error, Exception e) {
        super(error.getMessage(), e);

        this.error = error;
    }
}
