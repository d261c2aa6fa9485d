/*
 * Runs each host call of ArkMainActivity and GooglePlayIAPPlugin once, in a game's order, and
 * prints the results instead of asserting them. Billing is answered by a play object bound for the
 * com.android.vending component. Each step that posts to the main looper is followed by idle(), so
 * its callback prints before the next step starts.
 */
package com.fensaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingStandIn;
import com.fensaria.GooglePlayIAP.GooglePlayIAPPlugin;
import com.fensaria.Webview.ArkWebviewActivity;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: does Unity's part, with Robolectric as Android; prints each return value and UnitySendMessage ("I/Unity"). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The "==" prefix sets these lines apart from the log lines streamed to the same output.
     */
    static void print(String call, Object value) {
        System.out.println("== " + call + " -> " + value);
    }

    @Test
    public void run() throws Exception {
        // Sends all Robolectric log output, including the Unity and ArkObject lines, to standard
        // output.
        ShadowLog.stream = System.out;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ActivityController<ArkMainActivity> game = Robolectric.buildActivity(ArkMainActivity.class).setup();
        ArkMainActivity activity = game.get();
        PlayBillingStandIn play = new PlayBillingStandIn(activity);
        play.addProduct("gem_small", "Small gems", "$0.99");
        play.addProduct("gem_large", "Large gems", "$4.99");
        // bindService for billing is answered with play, as in the plugin tests.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
        Bundle metaData = new Bundle();
        metaData.putString("channel", "googleplay");
        // A channel entry, so getMetaData("channel") prints googleplay.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        // Logging is turned on first, so the ArkLog lines of later steps, such as the connectivity
        // message, appear.
        activity.logMode(true);
        activity.initIAPService("GAME01", "player-1");
        activity.changeUserID("player-2");
        print("initIAPService, changeUserID", ArkMainActivity.gameCode + " " + ArkMainActivity.userID);
        print("getVersion", activity.getVersion());
        print("getPackageVersionName, getPackageVersionCode", activity.getPackageVersionName() + ", " + activity.getPackageVersionCode());
        print("getWLANMACAddress", activity.getWLANMACAddress());
        print("getMetaData(channel)", activity.getMetaData("channel"));
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        // The printed cookie is expected to be null, as logoutClearsCookies asserts.
        activity.Logout(0);
        print("Logout, cookies", CookieManager.getInstance().getCookie("https://example.com"));

        // Prints the request and result code of each activity result, here the webview's.
        ArkMainActivity.registerOnActivityResultCallBack((request, result, data) -> print("onActivityResult callback", request + ", " + result));
        activity.openWebviewActivity("https://example.com/login", "", "https://example.com/close");
        // Robolectric records the started intent without creating the activity, so it is built
        // here from that intent.
        Intent webIntent = shadowOf(activity).getNextStartedActivity();
        ArkWebviewActivity webview = Robolectric.buildActivity(ArkWebviewActivity.class, webIntent).setup().get();
        WebView webView = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        print("openWebviewActivity, loaded", shadowOf(webView).getLastLoadedUrl());
        // With a close URL, back press only loads it. stopWebviewActivity then closes the webview,
        // and receiveResult hands its result to the callback.
        webview.onBackPressed();
        print("back press, loaded", shadowOf(webView).getLastLoadedUrl());
        activity.stopWebviewActivity();
        shadowOf(activity).receiveResult(webIntent, shadowOf(webview).getResultCode(), null);

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast, so the connectivity line is logged.
        main.idle();

        GooglePlayIAPPlugin iap = GooglePlayIAPPlugin.getInst();
        // A fresh key, and play never gets payWith, so the purchase below ends as a failure rather
        // than a paid item.
        String publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        // gem_retired is not one of play's products, so its details entry is empty.
        iap.initGooglePlayIAP(publicKey, "gem_small,gem_large,gem_retired", true, true);
        main.idle();
        iap.GetSkuDetail();
        main.idle();
        iap.googlePlayPurchaseRequest("gem_small", "order-1");
        ActivityResult screen = play.purchaseScreen();
        // The purchase result is fed back with the request code of the last IntentSender launch.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, screen.getResultCode(), screen.getResultData());
        iap.googlePlayGetOwnPurchaseQuery();
        main.idle();
        // gem_small was never paid for, so this consume reports a failure, as in
        // consumeOfSkuNotOwnedFails.
        iap.googlePlayConsumeRequest("gem_small");
        main.idle();
        // Destroying the activity unregisters the connectivity receiver.
        game.destroy();
    }
}
