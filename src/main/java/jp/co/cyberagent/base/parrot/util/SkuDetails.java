/*
 * Parses one product's JSON with org.json into four final strings, each read with optString, so a
 * missing key leaves an empty string and only unparsable text throws.
 */
package jp.co.cyberagent.base.parrot.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store shows it: its price text, title and description.
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // The SKU is read from the "productId" key, and Inventory files the details under this
        // value.
        sku = o.optString("productId");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
