/*
 * Plain result value handed to the GoogleBillingRequest listeners; both fields are public and
 * mutable.
 */
package app.billing.playstore;

/**
 * Result of a Google billing step: a response code of the billing service (0 is OK) or one of the
 * client's own negative codes, with a message.
 */
public class BillingError {
    public int code;
    public String message;

    public BillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Any nonzero code counts as a failure, including negative client codes such as -1001 and
     * service codes such as 1 (User Canceled).
     */
    public boolean isFailure() {
        return code != 0;
    }
}
