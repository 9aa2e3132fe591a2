/*
 * A base image source that tracks in a static flag whether network loading is allowed. The first
 * constructed instance sets the flag from Wi-Fi state or bit 0 of SettingStore, then registers a
 * listener that keeps it updated. Every instance reads the same flag.
 */
package com.pp.sdk.foundation.image.source;

import android.net.ConnectivityManager;

import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.prefs.SettingStore;
import com.pp.sdk.main.AppRuntime;

public class NetworkState extends DataSource {

    public static boolean connected = false;

    private static PPNetWorkReceiver.OnNetWorkChangeListener receiver = null;

    NetworkState() {
        if (receiver == null) {
            // Off Wi-Fi, the flag follows bit 0 of SettingStore; onNetType applies the same rule
            // on each change.
            connected = NetworkUtils.isWifiConnected(AppRuntime.getAppContext())
                    || SettingStore.getInstance().getBit(0);
            receiver = new PPNetWorkReceiver.OnNetWorkChangeListener() {

                @Override
                public void onNetType(int type) {
                    if (type == ConnectivityManager.TYPE_WIFI)
                        connected = true;
                    else
                        connected = SettingStore.getInstance().getBit(0);
                }

                @Override
                public void onNetEmpty() {
                	// Having no network at all clears the flag regardless of the stored bit.
                	connected = false;
                }

            };
            PPNetWorkReceiver.register(AppRuntime.getAppContext(), receiver);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

}
