/*
 * Holds a set of purchase receipts to be consumed, keyed by order id, and passes them between
 * components as a Parcelable or renders them as JSON. Entries are added through put and read back
 * by order id. The Bundle is the only state, and parceling writes and reads it whole.
 */
package com.dranoto.sdk.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsumableReceipt implements Parcelable {
    // orderId -> productId
    public Bundle receipts;

    public ConsumableReceipt() {
        receipts = new Bundle();
    }

    public ConsumableReceipt(String productId, String orderId) {
        this();
        put(productId, orderId);
    }

    /**
     * Arguments come in as productId then orderId, but the Bundle is keyed by orderId, so putting
     * the same orderId again replaces its productId rather than adding a second entry.
     */
    public ConsumableReceipt put(String productId, String orderId) {
        receipts.putString(orderId, productId);
        return this;
    }

    public boolean isEmpty() {
        return receipts.isEmpty();
    }
    public int size() {
        return receipts.size();
    }

    public boolean has(String orderId) {
        return receipts.containsKey(orderId);
    }

    public String getProductId(String orderId) {
        return receipts.getString(orderId);
    }

    public Set<String> getOrderIdSet() {
        return receipts.keySet();
    }

    /**
     * Each entry becomes an object with productId and orderId; if building one throws, that entry
     * is left out and the rest still go in.
     */
    public JSONArray toJSONArray() {
        JSONArray jArray = new JSONArray();
        for (String orderId : getOrderIdSet()) {
            try {
                jArray.put(new JSONObject().put("productId", getProductId(orderId)).put("orderId", orderId));
            } catch (Exception e) {
                // ignored
            }
        }
        return jArray;
    }

    public ConsumableReceipt(Parcel in) {
        receipts = in.readBundle(ConsumableReceipt.class.getClassLoader());
    }

    public static final Parcelable.Creator<ConsumableReceipt> CREATOR
            = new Parcelable.Creator<ConsumableReceipt>() {
        @Override
        public ConsumableReceipt createFromParcel(Parcel in) {
            return new ConsumableReceipt(in);
        }

        @Override
        public ConsumableReceipt[] newArray(int size) {
            return new ConsumableReceipt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(receipts);
    }
}
