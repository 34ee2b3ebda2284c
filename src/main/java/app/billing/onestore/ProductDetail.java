/*
 * Immutable value for one purchasable item. Its four final fields are set once, either through the
 * constructor or through Builder, whose setters return the builder so calls can be chained.
 */
package app.billing.onestore;

/**
 * One product as the ONE store service describes it. type is the product type ("inapp") and
 * title the product name; both are passed on when the purchase screen is requested.
 */
public class ProductDetail {
    public final String productId;
    public final String type;
    public final String price;
    public final String title;

    public ProductDetail(String productId, String type, String price, String title) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.title = title;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields start as null, so any setter left uncalled gives a null field in the built
     * ProductDetail; build checks nothing.
     */
    public static class Builder {
        private String productId;
        private String type;
        private String price;
        private String title;

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder price(String price) {
            this.price = price;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call creates a new ProductDetail from the current values, so one builder can
         * produce several.
         */
        public ProductDetail build() {
            return new ProductDetail(productId, type, price, title);
        }
    }
}
