/*
 * Answers Wi-Fi questions from the context held by BelsarioContext, so it needs an initialized
 * SDK: a null context throws. isWifiAvailable requires an active, connected network of Wi-Fi type,
 * while getWifiBSSID returns null when the manager or its connection info is missing.
 */
package tv.belsario.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import tv.belsario.api.BelsarioContext;

/**
 * Wi-Fi state read from the SDK context's ConnectivityManager and WifiManager.
 */
public class NetworkUtils {

    public static boolean isWifiAvailable() {
        Context context = BelsarioContext.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null == cm) ? null : cm.getActiveNetworkInfo();
        return null != info && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getWifiBSSID() {
        Context context = BelsarioContext.getInstance().getContext();
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (null == wm) ? null : wm.getConnectionInfo();
        return (null == info) ? null : info.getBSSID();
    }
}
