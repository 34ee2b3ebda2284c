/*
 * Mutable record of one purchase, filled field by field.
 */
package app.billing.onestore;

/**
 * One purchase as the ONE store service reports it. originalJson keeps the signed text that
 * signature was checked against.
 */
public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public int recurringState;
    public String purchaseId;
    public String developerPayload;
    public String signature;
    public String originalJson;

    public PurchaseData() {
    }

    /**
     * Copies every field. All fields are primitives or String, so later assignments to the copy's
     * fields never reach the source.
     */
    public PurchaseData(PurchaseData source) {
        this.orderId = source.orderId;
        this.packageName = source.packageName;
        this.productId = source.productId;
        this.purchaseTime = source.purchaseTime;
        this.purchaseState = source.purchaseState;
        this.recurringState = source.recurringState;
        this.purchaseId = source.purchaseId;
        this.developerPayload = source.developerPayload;
        this.signature = source.signature;
        this.originalJson = source.originalJson;
    }
}
