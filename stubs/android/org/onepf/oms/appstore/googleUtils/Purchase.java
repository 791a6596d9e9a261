// Stand-in for OpenIAB (org.onepf.oms, not served): a store purchase read from its JSON
// (orderId, productId, purchaseTime, purchaseState, developerPayload).
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the purchase JSON once in the constructor and keeps both the raw text and the fields read
 * from it.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        // A missing developerPayload gives null here, unlike OpenIAB, whose optString call without
        // a default gives an empty string.
        this.developerPayload = o.optString("developerPayload", null);
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "): " + originalJson;
    }
}
