// Stand-in for Google Play's billing service and its purchase screen. Its caller fills the catalogue.
// Purchases end unpaid (cancelled by the user) unless a test calls payWith(key): then the screen
// pays, signing the purchase data with that key. Not packaged.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    final Context context;
    final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> purchase data, signature, token
    PrivateKey payKey;
    String pendingSku;
    String pendingPayload;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price) throws Exception {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("price", price));
    }

    public void payWith(PrivateKey key) {
        payKey = key;
    }

    /**
     * Answers 3 (billing unavailable) for every type but inapp, so subscriptions are never
     * supported here, unlike Google Play, which can report subs as supported.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(4); // item unavailable
        if (owned.containsKey(sku)) return response(7); // already owned
        pendingSku = sku;
        pendingPayload = developerPayload;
        Bundle b = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * Ignores type and continuationToken and returns every owned purchase in one bundle, with no
     * INAPP_PURCHASE_ITEM_LIST and no INAPP_CONTINUATION_TOKEN, whereas Google Play also lists the
     * SKUs and pages long results through a continuation token.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        owned.values().forEach(p -> { data.add(p[0]); signatures.add(p[1]); });
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(p -> p[2].equals(purchaseToken)) ? 0 : 8; // 8: item not owned
    }

    /** What the purchase screen of the last buy intent returns: unpaid, unless payWith was called. */
    public ActivityResult purchaseScreen() throws Exception {
        if (payKey == null || pendingSku == null) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)); // user cancelled
        }
        String token = pendingSku + "-" + System.nanoTime();
        String purchase = new JSONObject().put("packageName", context.getPackageName()).put("productId", pendingSku)
                .put("purchaseState", 0).put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(payKey);
        signer.update(purchase.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(pendingSku, new String[]{purchase, signature, token});
        pendingSku = null;
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
