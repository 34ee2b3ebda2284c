/*
 * Carries the outcome of each billing request back to game code: a caller passes a BillingCallback
 * subclass and receives one BillingResult subtype through onResult. Every result is either a
 * success or a failure. A success holds a string payload or, for consumes, a count. A failure
 * holds a response code and a message. Because the BillingResult constructors are private, only
 * the result classes nested here can build one, so every result takes one of these shapes.
 */
package com.dranoto.sdk.billing;

public abstract class BillingCallback<T extends BillingCallback.BillingResult> {
    abstract public void onResult(T result);

    public static class BillingResult {
        public boolean success;
        public int response;
        public String message;
        public String result;

        /**
         * Success with no payload; only ConsumeResult uses it, so its result stays null and the
         * count lives in successCount instead.
         */
        private BillingResult() {
            this.success = true;
        }

        /**
         * Failure shape: success is false and result stays null, so the subclass getters such as
         * getQueryResult return null for a failed result.
         */
        private BillingResult(int response, String message) {
            this.success = false;
            this.response = response;
            this.message = message;
        }

        private BillingResult(String result) {
            this.success = true;
            this.result = result;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isFailed() {
            return !success;
        }

        public String getMessage() {
            return message;
        }

        public int getResponse() {
            return response;
        }
    }

    public static final class PurchaseResult extends BillingResult {
        public PurchaseResult(int response, String message) {
            super(response, message);
        }
        public PurchaseResult(String paymentId) {
            super(paymentId);
        }

        public String getPurchaseResult() {
            return result;
        }
    }

    public static final class QueryResult extends BillingResult {
        public QueryResult(int response, String message) {
            super(response, message);
        }
        public QueryResult(String result) {
            super(result);
        }

        public String getQueryResult() {
            return result;
        }
    }

    public static final class ProductsResult extends BillingResult {
        public ProductsResult(int response, String message) {
            super(response, message);
        }
        public ProductsResult(String result) {
            super(result);
        }

        public String getProductsResult() {
            return result;
        }
    }

    public static final class ConsumeResult extends BillingResult {
        public int successCount;

        public ConsumeResult(int successCount) {
            super();
            this.successCount = successCount;
        }
        public ConsumeResult(int response, String message) {
            super(response, message);
        }

        public int getSuccessCount() {
            return successCount;
        }
    }
}
