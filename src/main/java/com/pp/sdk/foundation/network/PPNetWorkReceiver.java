/*
 * Tracks the type of the active network with one shared receiver and passes each change on to
 * every registered listener. The first addListener call builds the receiver, reads the current
 * network type and registers the receiver for connectivity broadcasts. removeListener unregisters
 * it and drops it once the last listener is gone. onReceive compares the newly read type with the
 * cached netType and calls listeners only when it differs, with -1 meaning no active network.
 */
package com.pp.sdk.foundation.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Vector;

/**
 * 判断当前网络模式的监听接收器
 */
public class PPNetWorkReceiver extends BroadcastReceiver {
    protected int netType;

    private static PPNetWorkReceiver instance;
    private static Vector<OnNetWorkChangeListener> listenerPool = new Vector<>();

    public interface OnNetWorkChangeListener {

        void onNetType(int netType);//取回networkInfo 的类型

        void onNetEmpty();//获取netInfo为空
    }

    private PPNetWorkReceiver(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        // A null NetworkInfo is stored as -1, the sentinel every other method checks for "no
        // network".
        netType = networkInfo == null ? -1 : networkInfo.getType();
    }

    /**
     * @return 网络此时是否可用
     */
    public static boolean isAvailable() {
        // With no receiver alive the state is unknown, so this reports the network as available.
        return instance == null || instance.netType != -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        if (info == null) {
            if (netType != -1) {
                netType = -1;
                // Walking the pool from the end lets a listener remove itself during the callback
                // without shifting the ones still to be called.
                for (int i = listenerPool.size() - 1; i >= 0; i--) {
                    listenerPool.get(i).onNetEmpty();
                }
            }
        } else {
            // Repeated broadcasts for the same network type are ignored, so listeners hear only
            // real transitions.
            if (netType != info.getType()) {
                netType = info.getType();
                for (int i = listenerPool.size() - 1; i >= 0; i--) {
                    listenerPool.get(i).onNetType(netType);
                }
            }
        }
    }

    private void notifyCurrentState(OnNetWorkChangeListener listener) {
        if (netType != -1) {
            listener.onNetType(netType);
        } else {
            listener.onNetEmpty();
        }
    }

    public static void register(Context context, OnNetWorkChangeListener netWorkChangeListener) {
        addListener(context, netWorkChangeListener);
        // addListener has just ensured instance exists, so the new listener gets the current state
        // straight away.
        instance.notifyCurrentState(netWorkChangeListener);
    }

    public static void addListener(Context context, OnNetWorkChangeListener netWorkChangeListener) {
        if (instance == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            instance = new PPNetWorkReceiver(context);
            context.registerReceiver(instance, filter);
        }

        listenerPool.add(netWorkChangeListener);
    }

    public static void removeListener(Context context, OnNetWorkChangeListener netWorkChangeListener) {
        listenerPool.remove(netWorkChangeListener);

        // Once the receiver is dropped, the next addListener builds a fresh one that reads the
        // network anew.
        if (listenerPool.isEmpty() && instance != null) {
            context.unregisterReceiver(instance);
            instance = null;
        }
    }
}
