/*
 * Robolectric tests of GooglePlayIAPPlugin, with a play object bound as the service of the
 * com.android.vending component. Each test builds the activity, binds play, initialises the plugin
 * with a fresh RSA public key, and reads the plugin's answers from the last "Unity" log line.
 * Posted work such as connection, inventory and consume runs when the main looper is idled. A
 * purchase completes when play's screen result is fed back through onActivityResult.
 */
package com.fensaria.GooglePlayIAP;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.fensaria.ArkMainActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPPluginTest {
    ArkMainActivity activity = Robolectric.buildActivity(ArkMainActivity.class).setup().get();
    boolean refreshFails;
    /**
     * Overridden so a test can make every owned-purchases query answer with code 6 while keeping
     * the real item lists.
     */
    PlayBillingStandIn play = new PlayBillingStandIn(activity) {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            if (refreshFails) owned.putInt("RESPONSE_CODE", 6); // Play's error
            return owned;
        }
    };
    /**
     * The new plugin is also stored in the static inst field, so each test starts from a fresh
     * instance.
     */
    GooglePlayIAPPlugin iap = GooglePlayIAPPlugin.inst = new GooglePlayIAPPlugin();
    KeyPair keys;

    void init(String skus, boolean verify) throws Exception {
        // A new key pair per init. payWith(keys.getPrivate()) lets play sign with the matching
        // key, while any other private key makes verification fail.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        play.addProduct("gem_small", "Small gems", "$0.99");
        play.addProduct("gem_large", "Large gems", "$4.99");
        // bindService for the billing action is answered with play under this component name.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
        iap.initGooglePlayIAP(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), skus, true, verify);
        // The service connection and InitCallback are delivered on the main looper, so it is
        // idled.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject sent(String method) throws Exception { // the last message sent to Unity
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Each line has the form "ArkObject.<method> <json>". The line is split at the first
        // space, the method is asserted and the rest is parsed.
        String last = logs.get(logs.size() - 1).msg;
        assertEquals("ArkObject." + method, last.substring(0, last.indexOf(' ')));
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    void buy(String sku) throws Exception { // Play's screen answers, and Android hands its result back
        iap.googlePlayPurchaseRequest(sku, "payload");
        ActivityResult screen = play.purchaseScreen();
        // The request code is taken from the last IntentSender launch rather than written in.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, screen.getResultCode(), screen.getResultData());
    }

    @Test
    public void initBindsPlayAndReportsSuccess() throws Exception {
        init("gem_small", true);
        assertEquals(0, sent("InitCallback").getInt("code"));
    }

    @Test
    public void initReportsErrorWithoutPlayBilling() throws Exception {
        // With the bind action unbindable, bindService returns false and init reports 3, the code
        // IabHelper gives in that case.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        init("gem_small", true);
        assertEquals(3, sent("InitCallback").getInt("code"));
    }

    @Test
    public void unpaidPurchaseFailsAndOtherRequestCodesAreLeftAlone() throws Exception {
        init("gem_small", true);
        iap.googlePlayPurchaseRequest("gem_small", "payload");
        // Request code 100 does not match the purchase, so this result must be ignored and send
        // nothing.
        activity.onActivityResult(100, -1, null);
        ActivityResult screen = play.purchaseScreen();
        // Without payWith, the screen's result is not a paid purchase, and it comes back as -1005.
        activity.onActivityResult(10002, screen.getResultCode(), screen.getResultData());
        assertEquals(-1005, sent("PurchaseRequestFailed").getInt("code"));
        // Two Unity lines only: InitCallback and this failure, with none for code 100.
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void purchaseSignedWithAnotherKeyFailsVerification() throws Exception {
        init("gem_small", true);
        // The purchase is signed with an unrelated private key, so checking it with the init key
        // gives -1003.
        play.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        buy("gem_small");
        assertEquals(-1003, sent("PurchaseRequestFailed").getInt("code"));
    }

    @Test
    public void consumeOfSkuNotOwnedFails() throws Exception {
        init("gem_small", true);
        // Consuming an SKU never bought answers -1. With refreshFails set, the owned query answers
        // 6, and that code is passed on as the consume result.
        iap.googlePlayConsumeRequest("gem_small");
        idle();
        assertEquals(-1, sent("ConsumeCallback").getInt("code"));
        refreshFails = true;
        iap.googlePlayConsumeRequest("gem_small");
        idle();
        assertEquals(6, sent("ConsumeCallback").getInt("code"));
        refreshFails = false;
        iap.googlePlayGetOwnPurchaseQuery();
        idle();
        // A later owned query still answers, so the failed consumes left nothing busy.
        sent("GetOwnPurchaseCallback");
    }

    /**
     * While a purchase waits for its result, a consume answers -1. The cancelled result (0, no
     * data) then closes the flow so later calls can run.
     */
    void consumeWhilePurchaseScreenIsOpen() throws Exception {
        iap.googlePlayPurchaseRequest("gem_large", "payload");
        iap.googlePlayConsumeRequest("gem_small");
        idle();
        assertEquals(-1, sent("ConsumeCallback").getInt("code"));
        activity.onActivityResult(10002, 0, null);
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        init("gem_small,gem_large", true);
        play.payWith(keys.getPrivate());
        buy("gem_small");
        // signed_data is the purchase JSON as play signed it; its productId names the bought SKU.
        assertEquals("gem_small", new JSONObject(sent("CheckPurchase").getString("signed_data")).getString("productId"));
        consumeWhilePurchaseScreenIsOpen();
        iap.googlePlayGetOwnPurchaseQuery();
        idle();
        // The SKU is still owned after the blocked consume.
        assertEquals("gem_small", sent("GetOwnPurchaseCallback").getJSONArray("havepurchased").getJSONObject(0).getString("sku"));
        consumeWhilePurchaseScreenIsOpen();
        iap.googlePlayConsumeRequest("gem_small");
        idle();
        assertEquals(0, sent("ConsumeCallback").getInt("code"));
        iap.googlePlayGetOwnPurchaseQuery();
        idle();
        // After a successful consume, the owned list is empty.
        assertEquals(0, sent("GetOwnPurchaseCallback").getJSONArray("havepurchased").length());
    }

    @Test
    public void skuDetailsListCatalogueAndEmptyForUnknownSku() throws Exception {
        // Verification is off here, and gem_missing is not one of play's products.
        init("gem_large,gem_missing", false);
        iap.GetSkuDetail();
        idle();
        JSONObject details = sent("GetSkuDetailCallback");
        // A known SKU carries its price, and an unknown one appears as an empty object.
        assertEquals("$4.99 {}", details.getJSONObject("gem_large").get("price") + " " + details.get("gem_missing"));
    }

    @Test
    public void skuDetailsBeforeInitOnlyLogsAnError() {
        // Logging is on so that the error line shows under the ArkObject tag.
        activity.logMode(true);
        iap.GetSkuDetail();
        idle();
        // Before init, no callback reaches Unity and exactly one ArkObject error line is logged.
        assertEquals(0, ShadowLog.getLogsForTag("Unity").size());
        assertEquals(1, ShadowLog.getLogsForTag("ArkObject").size());
    }
}
