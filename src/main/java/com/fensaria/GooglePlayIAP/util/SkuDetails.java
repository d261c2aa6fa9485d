/*
 * Keeps the raw details JSON. The SKU is read on each call and is an empty string when productId
 * is missing.
 */
package com.fensaria.GooglePlayIAP.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return mJson.optString("productId"); }
    public JSONObject getJson() { return mJson; }
}
