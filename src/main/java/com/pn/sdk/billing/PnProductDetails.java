/*
 * Parses the JSON once when constructed, so malformed input throws JSONException at that point.
 * The exact input string is kept for toString, so callers get the text that was passed in rather
 * than a re-serialized copy.
 */
package com.pn.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's product, held as its JSON: productId, type, price, price_amount_micros,
 * price_currency_code, price_symbol and displayPrice. toString gives that JSON.
 */
public class PnProductDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public PnProductDetails(String jsonString) throws JSONException {
        this.originalJson = jsonString;
        this.parsedJson = new JSONObject(jsonString);
    }

    public String getProductId() {
        // Returns an empty string when the JSON has no productId.
        return parsedJson.optString("productId");
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
