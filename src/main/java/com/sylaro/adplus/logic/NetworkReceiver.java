/*
 * On each broadcast, reads the active network from ConnectivityManager and writes a short label
 * into AppConfig's shared net type, which later reads pick up.
 */
package com.sylaro.adplus.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps AppConfig's net type: "wifi", "mobile" (or another lowercase type name), "none" when offline.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            AppConfig.getInstance().setNetType("none");
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            AppConfig.getInstance().setNetType("wifi");
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            AppConfig.getInstance().setNetType("mobile");
        } else {
            // Any other type uses the system type name in lowercase, for example "VPN" becomes
            // "vpn".
            AppConfig.getInstance().setNetType(info.getTypeName().toLowerCase());
        }
    }
}
