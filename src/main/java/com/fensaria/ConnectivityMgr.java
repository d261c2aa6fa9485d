/*
 * Holds one shared broadcast receiver. On each delivery it asks the connectivity service for the
 * active network and logs "connected" or "disconnected" under TAG through ArkLog. A null network
 * counts as disconnected, and nothing appears unless ArkLog output is on.
 */
package com.fensaria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMgr {

    static final String TAG = "ConnectivityMgr";

    public static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            ArkLog.d(TAG, info != null && info.isConnected() ? "connected" : "disconnected");
        }
    };
}
