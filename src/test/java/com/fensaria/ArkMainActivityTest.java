/*
 * Robolectric tests of ArkMainActivity's host calls. Each test gets a fresh activity, then checks
 * receiver registration, stored IAP ids, log switching, device and manifest values, cookies, the
 * webview activity round trip and activity-result callbacks. Some state, such as gameCode, userID
 * and the log switch, is static, so tests that read it set it first.
 */
package com.fensaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fensaria.Webview.ArkWebviewActivity;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ArkMainActivityTest {
    /**
     * setup() runs create, start and resume, so the receiver registered on start is already in
     * place.
     */
    ActivityController<ArkMainActivity> controller = Robolectric.buildActivity(ArkMainActivity.class).setup();
    ArkMainActivity activity = controller.get();

    @Test
    public void startRegistersConnectivityReceiverAndDestroyUnregistersIt() {
        // ArkMainActivity keeps its latest instance in a static field.
        assertSame(activity, ArkMainActivity.mActivity);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(change).contains(ConnectivityMgr.connectivityReceiver));
        controller.destroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(change));
    }

    @Test
    public void iapIdsAreKept() {
        activity.initIAPService("GAME01", "player-1");
        // changeUserID replaces only the user id; the gameCode from initIAPService is kept.
        activity.changeUserID("player-2");
        assertEquals("GAME01 player-2", ArkMainActivity.gameCode + " " + ArkMainActivity.userID);
    }

    @Test
    public void logModeTurnsArkLogOnAndOff() {
        // The switch is static, so it is set off explicitly. "hidden" is then dropped, which makes
        // "shown" the first log under the tag.
        activity.logMode(false);
        ArkLog.d("t", "hidden");
        activity.logMode(true);
        ArkLog.d("t", "shown");
        assertEquals("shown", ShadowLog.getLogsForTag("t").get(0).msg);
    }

    @Test
    public void versionsComeFromTheOsAndTheManifest() {
        assertEquals("15 1.0 1", activity.getVersion() + " " + activity.getPackageVersionName() + " " + activity.getPackageVersionCode());
    }

    @Test
    public void wlanMacAddressIsEmptyWithoutWlan0() throws Exception {
        // The host JVM's interfaces decide the expectation: an empty string without wlan0,
        // otherwise six lowercase hex pairs joined by colons.
        String expected = NetworkInterface.getByName("wlan0") == null ? "" : "([0-9a-f]{2}:){5}[0-9a-f]{2}";
        assertTrue(activity.getWLANMACAddress().matches(expected));
    }

    @Test
    public void metaDataIsReadAndEmptyWithoutAny() {
        assertEquals("", activity.getMetaData("channel"));
        Bundle metaData = new Bundle();
        metaData.putString("channel", "googleplay");
        // Meta-data is written straight into the shadow package info, after the first call showed
        // that an absent key gives an empty string.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("googleplay", activity.getMetaData("channel"));
    }

    @Test
    public void logoutClearsCookies() {
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        activity.Logout(0);
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }

    /**
     * Empty data makes the webview load with GET. Robolectric records the started intent without
     * creating the activity, so the webview is built here from that intent.
     */
    ArkWebviewActivity openWebview(String closeUrl) {
        activity.openWebviewActivity("https://example.com/login", "", closeUrl);
        return Robolectric.buildActivity(ArkWebviewActivity.class, shadowOf(activity).peekNextStartedActivity()).setup().get();
    }

    static String lastUrl(ArkWebviewActivity webview) {
        // onCreate sets the WebView as the content view, so it is the first child of
        // android.R.id.content.
        return shadowOf((WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void webviewLoadsUrlAndBackPressLoadsCloseUrl() {
        ArkWebviewActivity webview = openWebview("https://example.com/close");
        assertEquals("https://example.com/login", lastUrl(webview));
        // Back press with a close URL loads it and leaves the activity open.
        webview.onBackPressed();
        assertEquals("https://example.com/close", lastUrl(webview));
        assertFalse(webview.isFinishing());
    }

    @Test
    public void backPressWithoutCloseUrlClosesWebview() {
        ArkWebviewActivity webview = openWebview("");
        webview.onBackPressed();
        // An empty close URL falls back to the default back handling, which finishes the activity.
        assertTrue(webview.isFinishing());
    }

    @Test
    public void stopWebviewClosesItAndEveryActivityResultReachesTheCallback() {
        List<String> results = new ArrayList<>();
        // The callback is static and records every result that reaches onActivityResult.
        ArkMainActivity.registerOnActivityResultCallBack((requestCode, resultCode, data) -> results.add(requestCode + ":" + resultCode));
        ArkWebviewActivity webview = openWebview("");
        activity.stopWebviewActivity();
        assertTrue(webview.isFinishing());
        // Robolectric does not return a finished activity's result by itself. receiveResult hands
        // the webview's result code back, and the callback records it as 100:0.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), shadowOf(webview).getResultCode(), null);
        // A direct call with another request code reaches the callback as well.
        activity.onActivityResult(10002, -1, null);
        assertEquals("[100:0, 10002:-1]", results.toString());
    }

    @Test
    public void connectivityChangeIsLogged() {
        activity.logMode(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the log is read. The
        // test expects Robolectric's default network to count as connected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", ShadowLog.getLogsForTag(ConnectivityMgr.TAG).get(0).msg);
    }
}
