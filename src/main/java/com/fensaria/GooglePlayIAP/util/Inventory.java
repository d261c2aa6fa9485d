/*
 * Keeps owned purchases and SKU details in two maps keyed by SKU. Adding an entry for an SKU
 * already present replaces the earlier one, and lookups of unknown SKUs return null. Only the
 * billing package adds entries, while callers may erase purchases.
 */
package com.fensaria.GooglePlayIAP.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
