/*
 * Result codes, each paired with a readable message; the numeric code is what callers compare and
 * what fromCode maps from. fromCode scans values() in order, and matches tests a raw int against
 * one constant without converting it.
 */
package app.billing.onestore;

/**
 * Response codes of the ONE store in-app purchase service (0-13) and the codes this client raises
 * itself (1001-1005). fromCode maps a raw service code; a code not listed gives
 * IAP_ERROR_UNDEFINED_CODE.
 */
public enum IapErrorCode {
    RESULT_OK(0, "success"),
    RESULT_USER_CANCELED(1, "payment cancelled by the user"),
    RESULT_SERVICE_UNAVAILABLE(2, "device or server network error"),
    RESULT_BILLING_UNAVAILABLE(3, "error during the purchase process"),
    RESULT_ITEM_UNAVAILABLE(4, "product is not on sale or cannot be bought"),
    RESULT_DEVELOPER_ERROR(5, "invalid request"),
    RESULT_ERROR(6, "undefined error"),
    RESULT_ITEM_ALREADY_OWNED(7, "item already owned"),
    RESULT_ITEM_NOT_OWNED(8, "item not owned, cannot consume"),
    RESULT_FAIL(9, "payment failed"),
    RESULT_NEED_LOGIN(10, "login to the ONE store service app needed"),
    RESULT_NEED_UPDATE(11, "ONE store service app needs an update"),
    RESULT_SECURITY_ERROR(12, "purchase requested from an abnormal app"),
    RESULT_BLOCKED_APP(13, "request blocked"),
    IAP_ERROR_DATA_PARSING(1001, "response data parsing error"),
    IAP_ERROR_SIGNATURE_VERIFICATION(1002, "purchase signature verification error"),
    IAP_ERROR_ILLEGAL_ARGUMENT(1003, "illegal argument"),
    IAP_ERROR_UNDEFINED_CODE(1004, "undefined error code"),
    IAP_ERROR_SIGNATURE_NOT_VALIDATION(1005, "the license key is not valid");

    public final int code;
    public final String message;

    IapErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Compares only the numeric code; for example, RESULT_FAIL.matches(9) is true.
     */
    public boolean matches(int code) {
        return this.code == code;
    }

    /**
     * An unlisted code, such as 42 or any negative value, maps to IAP_ERROR_UNDEFINED_CODE (1004)
     * rather than null, so the result never needs a null check.
     */
    public static IapErrorCode fromCode(int code) {
        for (IapErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return IAP_ERROR_UNDEFINED_CODE;
    }
}
