/*
 * Serves as the SDK entry point. The first getInstance call builds one shared manager that stores
 * the application context in AppRuntime, checks and saves the secret key, attaches a DownloadCore,
 * reports a start event and schedules a version upload; later calls return that same instance and
 * ignore their arguments. The instance opens TheActivity at a chosen screen through intents. It
 * also keeps a static list of updatable-app-count listeners, which postUpdatableAppCountChanged
 * notifies.
 */
package com.pp.sdk;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.foundation.http.StatisticsUploader;
import com.pp.sdk.foundation.prefs.SecretStore;
import com.pp.sdk.foundation.codec.SettingsLoader;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.main.DownloadCore;
import com.pp.sdk.main.TheActivity;
import com.pp.sdk.ui.download.TaskNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * APP应用商店管理类，PP应用SDK的入口。
 * 
 */
public class AppStoreManager {

	/** 可更新应用数量 */
	public static int updatableAppCount;

	/**
	 * Volatile so that a thread passing the unsynchronized check in getInstance sees a fully
	 * constructed manager, not a partly written reference.
	 */
	private static volatile AppStoreManager instance;

	/**
	 * Static and shared by every caller; additions happen inside runnables posted through
	 * AppRuntime.
	 */
	private static List<UpdatableAppListener> updatableAppListeners = new ArrayList<UpdatableAppListener>();

	/**
	 * 获取一个应用商店管理者来使用PP应用商店SDK。
	 * 
	 * @param context
	 *            Activity, Service或者Application的Context实例均可。
	 * @param key
	 *            SecretKey。
	 * @return PP应用商店SDK管理者单例。
	 */
	public static AppStoreManager getInstance(Context context, String key) {
		// The unlocked check lets every call after the first return without taking the class lock.
		if (instance == null) {

			synchronized (AppStoreManager.class) {
				// Checked again under the lock so two threads that both saw null cannot each build
				// a manager.
				if (instance == null) {
					// The application context is passed in, so the singleton holds no Activity;
					// the key given on any later call is never used.
					instance = new AppStoreManager(context.getApplicationContext(),
							key);
				}
			}
		}
		return instance;
	}

	/**
	 * 构造函数，初始化各个模块
	 * 
	 * @param context
	 */
	private AppStoreManager(Context context, String key) {
		// Must run first, because the DownloadCore attach and the other setup steps read the
		// context back from AppRuntime.
		AppRuntime.setAppContext(context.getApplicationContext());
		// The boolean result is not checked, so with a rejected key a toast is shown and the
		// remaining setup still runs.
		initSecretKey(context, key);
		new DownloadCore().attach(AppRuntime.getAppContext());
		reportStartEvent();
		// Runs the version upload 10 * 1000 ms, that is ten seconds, after construction.
		AppRuntime.postDelayed(new Runnable() {

			@Override
			public void run() {
				ConfigApi.uploadVersionInfo();
			}
		}, 10 * 1000);

	}

	/**
	 * 是否允许在状态栏中显示相关通知。
	 * @param iconResId APP的Icon资源，用于显示在通知栏中。
	 */
	public void enableNotification(int iconResId) {
		TaskNotifier.start(AppRuntime.getAppContext(), iconResId);
	}

	private boolean initSecretKey(Context context, final String key) {
		// A key that loadSettings rejects is not stored; the method returns false before touching
		// SecretStore.
		if (!SettingsLoader.loadSettings(key)) {
			Toast.makeText(context, "SecretKey不合法", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The key is set and then saved; setSecretKey alone is followed by save here to persist
		// it.
		SecretStore secretStore = SecretStore.getInstance(context);
		secretStore.setSecretKey(key);
		secretStore.save();
		return true;
	}

	/**
	 * 打开UI入口函数。
	 * 
	 * @param target
	 */
	public void startUi(int target) {
		Context context = AppRuntime.getAppContext();
		Intent intent = new Intent(context, TheActivity.class);
		intent.putExtra(UiTarget.TARGET, target);
		// Always asks for a way back to home, whereas startDownloadUi lets the caller choose.
		intent.putExtra("need_back_to_home", true);
		// NEW_TASK is needed because the intent is started from the application context, not from
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 启动下载ui最底层到TheActivity
	 * @param need_back_to_home 是否需要home
	 */
	public void startDownloadUi(boolean need_back_to_home) {
		Context context = AppRuntime.getAppContext();
		Intent intent = new Intent(context, TheActivity.class);
		intent.putExtra(UiTarget.TARGET, UiTarget.DOWNLOAD);
		intent.putExtra("need_back_to_home", need_back_to_home);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void addUpdatableAppChangedListener(final UpdatableAppListener listener) {
		// Registration is posted, so the listener is added and called back later on AppRuntime's
		// posted thread rather than during this call.
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				// A listener already in the list is not added twice, but it still receives the
				// current count again.
				if (!updatableAppListeners.contains(listener)) {
					updatableAppListeners.add(listener);
				}
				// Gives the new listener the current updatableAppCount at once, without waiting
				// for the next change.
				listener.onUpdatableAppCountChanged(updatableAppCount);
			}
		});
	}
	
	public void removeUpdatableAppListener(UpdatableAppListener listener) {
		// Runs directly on the caller's thread, unlike the posted addition.
		updatableAppListeners.remove(listener);
	}
	

	/**
	 * Static, so it works before any manager exists; it passes count to each listener but does not
	 * write it into updatableAppCount.
	 */
	public static void postUpdatableAppCountChanged(int count) {
		for (UpdatableAppListener listener : updatableAppListeners) {
			listener.onUpdatableAppCountChanged(count);
		}
	}
	

	private void reportStartEvent() {
		PPEventLog log = new PPEventLog();
		log.action = "start_client";
		log.clickTarget = "sdk";
		StatisticsUploader.upload(log);
	}
}
