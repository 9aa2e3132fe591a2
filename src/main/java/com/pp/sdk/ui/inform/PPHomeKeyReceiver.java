/*
 * Watches the system close-dialogs broadcast and forwards home-key and recent-apps presses to a
 * static list of listeners. register lazily creates and registers one shared receiver, then
 * appends the listener. unregister removes a listener and unregisters the receiver only once the
 * list is empty. All state is static, so every caller shares the same receiver and list.
 */
package com.pp.sdk.ui.inform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>monitor home key press broadcast</b>
 */
public class PPHomeKeyReceiver extends BroadcastReceiver {
	protected final String keyReason = "reason";
	protected final String keyGlobalActions = "globalactions";
	protected final String keyRecentApps = "recentapps";
	protected final String keyHomeKey = "homekey";
	private static PPHomeKeyReceiver instance;
	private static List<HomeKeyListener> listeners;
	private static boolean registrable = true;

	private PPHomeKeyReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast arriving while no instance is held sets registrable to false, and nothing
		// shown resets it, so later register calls never register a receiver.
		if (instance == null) {
			registrable = false;
			return;
		}
		String action = intent.getAction();
		if (null == action || !action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			return;
		}
		String reason = intent.getStringExtra(keyReason);
		if (null == reason || listeners == null) {
			return;
		}
		// Only the homekey and recentapps reasons are dispatched; any other reason, such as
		// globalactions, is ignored.
		if (reason.equals(keyHomeKey)) {
			for (int i = 0; i < listeners.size(); i++) {
				HomeKeyListener listener = listeners.get(i);
				if (listener != null) {
					listener.onHomeKey();
				}
			}
		} else if (reason.equals(keyRecentApps)) {
			for (int i = 0; i < listeners.size(); i++) {
				HomeKeyListener listener = listeners.get(i);
				if (listener != null) {
					listener.onRecentApps();
				}
			}
		}
	}

	public static void register(Context context, HomeKeyListener listener) {
		if (instance == null && registrable) {
			instance = new PPHomeKeyReceiver();
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.registerReceiver(instance,intentFilter);
		}
		if (listeners == null) {
			listeners = new ArrayList<HomeKeyListener>();
		}
		// Duplicates are not checked, so adding the same listener twice makes it fire twice per
		// broadcast.
		listeners.add(listener);
	}

	public static void unregister(Context context, HomeKeyListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			// The receiver stays registered while any listener remains, and remove drops only the
			// first matching entry.
			if (!listeners.isEmpty()) {
				return;
			}
			listeners = null;
		}
		if (instance != null && registrable) {
			context.unregisterReceiver(instance);
			instance = null;
		}
	}

	public interface HomeKeyListener {
		/**
		 * goto-home
		 */
		public void onHomeKey();

		/**
		 * view multitasks
		 */
		public void onRecentApps();
	}

}
