package com.fensaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fensaria.Webview.ArkWebviewActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class ArkMainActivity extends UnityPlayerActivity {

    public static Activity mActivity;
    public static Context mContext;
    public static ArkMainActivity _arkActivityInstance;

    // IAP UserID
    public static String gameCode;
    public static String userID;

    // WebView
    final String TAG = "ArkMainActivity";
    public ArkWebviewActivity arkWebviewActivity = null;
    private static final int ARKWEBVIEWACTIVITY = 100;

    public interface cbEvent {
        public void cbEvent(int _requestCode, int _resultCode, Intent _data);
    }

    protected cbEvent callbackEvent = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
        _arkActivityInstance = this;
        registerReceiver(ConnectivityMgr.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @param GameCode IAP Product GameCode
     * @param UserID UserID or Player ID
     */
    public void initIAPService(final String GameCode, final String UserID) {
        gameCode = GameCode;
        userID = UserID;
    }

    /**
     * @param show show ArkLog or not
     */
    public void logMode(final boolean show) {
        ArkLog.isShowLog(show);
    }

    /**
     *
     * @return Android OS Version
     */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     *
     * @return App Version name
     */
    public String getPackageVersionName() {
        PackageManager manager = this.getPackageManager();
        String versionName = "";
        try {
            versionName = manager.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     *
     * @return App Version code
     */
    public int  getPackageVersionCode() {
        PackageManager manager = this.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = manager.getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     *
     * @return Mac Address
     */
    public String getWLANMACAddress() {
        try {
            String macAddress = "";
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString().toLowerCase();
            }
            return macAddress;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Change UserID
     * @param UserID UserID (or Player ID)
     */
    public void changeUserID(final String UserID) {
        userID = UserID;
    }

    /**
     * Get Meta-data value from AndroidManifest.xml
     * @param key Meta-Data key
     * @return Meta-Data value
     */
    public String getMetaData(String key) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return "";
    }

    /**
     * Logout: clears the WebView cookies.
     * @param IsClearAPP   not used
     */
    public void Logout(int IsClearAPP) {

        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            ArkLog.d("Error","Clear cookie failed");
        }
    }

    /**
     * @param callback Callback function
     * <br>Callback event:</br>
     * - requestCode </br>
     * - resultCode </br>
     * - data </br>
     */
    public static void registerOnActivityResultCallBack(cbEvent callback) {
        if (_arkActivityInstance != null) {
            _arkActivityInstance.callbackEvent = callback;
        }
    }

    /**
     * The callback function onActivityResult is override from android.app.Activity to send activity result to Android Plugin
     * @param requestCode 	The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode	The integer result code returned by the child activity through its setResult().
     * @param data	An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackEvent != null) {
            callbackEvent.cbEvent(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(ConnectivityMgr.connectivityReceiver);
    }

    /**
     * openWebviewActivity
     */
    public void openWebviewActivity(String Url, String Data, String CloseUrl) {
        ArkWebviewActivity.arkMainActivity = ArkMainActivity.this;
        Intent intent = new Intent();
        intent.setClass(ArkMainActivity.this, ArkWebviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", Url);
        bundle.putString("data", Data);
        bundle.putString("url_on_back_pressed", CloseUrl);
        intent.putExtras(bundle);
        startActivityForResult(intent, ARKWEBVIEWACTIVITY);
    }

    /**
     * stopWebviewActivity
     */

    public void stopWebviewActivity() {
        if (arkWebviewActivity != null) {
            arkWebviewActivity.finish();
            arkWebviewActivity = null;
        }
    }
}
