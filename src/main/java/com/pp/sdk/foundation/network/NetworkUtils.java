/*
 * Answers connectivity questions by asking the system ConnectivityManager for a connected network.
 * getActiveNetworkInfo returns the active network when it is connected; otherwise it returns the
 * first connected entry among all networks, or null. The mobile, Wi-Fi and general checks all
 * build on that one lookup, so each of them answers false whenever it yields null.
 */
package com.pp.sdk.foundation.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // The type tested is that of the network the lookup returned, which can be a connected
        // non-active network when the active one is down.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }


    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return networkInfo;
            }

            // 当前网络未连接时，查找其他已连接的网络
            NetworkInfo[] networks = cm.getAllNetworkInfo();
            if (networks != null) {
                for (NetworkInfo ni : networks) {
                    if (ni != null && ni.isConnected()) {
                        return ni;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }
}
