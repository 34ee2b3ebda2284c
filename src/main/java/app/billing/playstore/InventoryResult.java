/*
 * Holds the parsed inventory as two maps keyed by product id; callers fill and read the public
 * maps directly.
 */
package app.billing.playstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details, both keyed by product id.
 */
public class InventoryResult {
    public Map<String, ProductDetail> products = new HashMap<String, ProductDetail>();
    public Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * The product ids of the owned purchases.
     */
    public List<String> getSkus() {
        // A fresh list on each call, in the HashMap's iteration order, so no order can be relied
        // on.
        return new ArrayList<String>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
