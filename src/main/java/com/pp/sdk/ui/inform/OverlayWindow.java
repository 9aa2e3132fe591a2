/*
 * Shows and removes views as a full-screen translucent system overlay through the WindowManager,
 * using one process-wide instance. show registers for home-key events and remembers the view, and
 * hide unregisters. A home or recent-apps event removes the remembered view. Every add and remove
 * is posted through AppRuntime and catches its exceptions.
 */
package com.pp.sdk.ui.inform;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.pp.sdk.main.AppRuntime;

public class OverlayWindow implements PPHomeKeyReceiver.HomeKeyListener {
	private WindowManager windowManager;
	private LayoutParams layoutParams;
	/**
	 * Volatile because getInstance uses double-checked locking.
	 */
	private static volatile OverlayWindow instance;
	private Context context;
	private View view;

	private OverlayWindow(Context context) {
		this.context = context;
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A full-screen toast-type window; FLAG_NOT_TOUCH_MODAL lets touches outside the view
		// reach the windows behind it.
		this.layoutParams = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				LayoutParams.TYPE_TOAST,
				LayoutParams.FLAG_NOT_TOUCH_MODAL |
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.BOTTOM;
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static OverlayWindow getInstance(Context context) {
		if (instance == null) {
			synchronized (OverlayWindow.class) {
				if (instance == null) {
					instance = new OverlayWindow(context);
				}
			}
		}
		return instance;
	}

	public void show(final View view) {
		PPHomeKeyReceiver.register(context, this);
		// Only the most recently shown view is remembered, and home and recent-apps events remove
		// that one.
		this.view = view;
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && view != null) {
					try {
						windowManager.addView(view, layoutParams);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void hide(final View view) {
		// Removes the view passed in; the remembered view field keeps its value.
		PPHomeKeyReceiver.unregister(context, this);
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				if (windowManager != null && view != null) {
					try {
						windowManager.removeView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onHomeKey() {
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				if (view != null && windowManager != null) {
					try {
						windowManager.removeView(view);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@Override
	public void onRecentApps() {
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				if (view != null && windowManager != null) {
					try {
						windowManager.removeView(view);
					} catch (Exception e) {
					}
				}
			}
		});
	}
}
