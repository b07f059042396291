/*
 * Holds one store purchase. The public constructor parses the purchase JSON with org.json, copies
 * its fields, and keeps the raw text and the signature next to them so that both can be handed on
 * unchanged. The private no-argument constructor lets JsonUtil build an instance from the fields
 * alone.
 */
package jp.co.cyberagent.base.parrot.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: read from the store's purchase JSON, which is kept with its
 * signature. The developer payload carries the Parrot tid.
 */
public class Purchase {

    private String itemType;
    private String orderId;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String token;
    private String originalJson;
    private String signature;

    @SuppressWarnings("unused")
    private Purchase() {
        // for JsonUtil
    }

    /**
     * Every field is read with an opt call, so a missing key gives an empty string or zero instead
     * of an exception; only text that does not parse as a JSON object throws JSONException.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // The value of "token" is used when that key is present, and "purchaseToken" otherwise; if
        // neither key exists, token is an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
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

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints the item type and the raw JSON rather than the parsed fields, so keys this class
        // does not read still show.
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
