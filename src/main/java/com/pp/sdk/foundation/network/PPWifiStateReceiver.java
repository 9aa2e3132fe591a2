/*
 * Waits for Wi-Fi to reach the enabled state, then reads the current connection's MAC address
 * through the supplied WifiManager and reports it, or its absence, through the callback. The
 * caller must register this receiver for WIFI_STATE_CHANGED_ACTION. It unregisters itself after
 * reporting once.
 */
package com.pp.sdk.foundation.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * 获取mac地址，获取mac地址方式为wifiManager.getConnectionInfo().getMacAddress()，
 * wifi状态变为已打开时才去获取mac地址，然后解除注册
 */

public class PPWifiStateReceiver extends BroadcastReceiver {

    public MacAddressCallback callback;
    private WifiManager wifiManager;

    public interface MacAddressCallback {

        void onMacAvailable(String macAddr);

        void onMacUnavailable();
    }

    public PPWifiStateReceiver(WifiManager manager, MacAddressCallback cb) {
        wifiManager = manager;
        callback = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only the enabled state is acted on; any other value, including the default when the
            // extra is missing, leaves the receiver registered and waiting.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                case WifiManager.WIFI_STATE_ENABLED:
                    String mac = wifiManager.getConnectionInfo().getMacAddress();
                    if (mac == null) {
                        callback.onMacUnavailable();
                    } else {
                        callback.onMacAvailable(mac);
                    }
                    // Unregistering uses the delivering context, so this must be the context the
                    // receiver was registered with.
                    context.unregisterReceiver(PPWifiStateReceiver.this);
                    break;

                default:
                    break;
            }
        }
    }

}
