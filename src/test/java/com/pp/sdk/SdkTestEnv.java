/*
 * Prepares and tears down the SDK's process-wide state for Robolectric tests. Tests call setUp
 * before building anything that uses the SDK, and call reset in their teardown. reset finds
 * singletons by reflection: in each listed class, it sets to null every declared field whose type
 * is that class itself. await lets asynchronous work finish by alternately idling the main looper
 * and sleeping until a condition holds or the rounds run out.
 */
package com.pp.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.pp.sdk.ajs.JsController;
import com.pp.sdk.config.PPConfig;
import com.pp.sdk.downloader.RPPDBindService;
import com.pp.sdk.downloader.core.DTaskManager;
import com.pp.sdk.downloader.core.DownloadScheduler;
import com.pp.sdk.downloader.core.TaskNotifier;
import com.pp.sdk.downloader.db.DownloadSegmentDao;
import com.pp.sdk.downloader.db.DownloaderDbHelper;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.db.TaskDao;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.feedback.InstallFeedbackReceiver;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.task.AppTaskMonitor;
import com.pp.stub.PPServer;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK as a phone hosts it, for tests: the stand-in PP server up, wifi, storage mounted and the download service bound
 * (Robolectric binds no service by itself); reset() drops the SDK's per-process singletons after a test.
 */
public final class SdkTestEnv {

	public static void setUp(Application app) {
		PPServer.start();
		AppRuntime.setAppContext(app); // as AppStoreManager does before it binds: the service's onBind needs it
		ReflectionHelpers.setStaticField(StatLogger.class, "instance", null); // a late log of the test before made it on that app
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // as Android's runtime sets it
		// Reports a connected wifi network as active, so connectivity checks in the SDK see wifi.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 total, free and available blocks for the external storage directory, so
		// space queries on it report room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// bindService calls for RPPDBindService's component receive the binder from a service
		// built and created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RPPDBindService.class),
				Robolectric.buildService(RPPDBindService.class).create().get().onBind(null));
	}

	public static void reset(Application app) throws Exception {
		System.clearProperty("http.agent");
		// Done before the singletons are cleared, so getInstance still returns the scheduler that
		// was registered rather than a new one.
		PPNetWorkReceiver.removeListener(app, DownloadScheduler.getInstance());
		for (Class<?> c : new Class<?>[] { AppStoreManager.class, RPPDServiceManager.class, RPPDTaskInfoManager.class,
				DownloadScheduler.class, DTaskManager.class, TaskNotifier.class, TaskDao.class, DownloadSegmentDao.class,
				DownloaderDbHelper.class, RPPSharedPref.class, PPNetWorkReceiver.class, LocalAppManager.class,
				AppTaskMonitor.class, JsController.class, PPConfig.class, InstallFeedbackReceiver.class }) {
			for (Field f : c.getDeclaredFields()) {
				// Only fields of exactly the class's own type are cleared. Other static fields,
				// such as AppStoreManager.updatableAppCount, are left for the tests to restore.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static void await(BooleanSupplier condition) {
		// Runs at most 1000 rounds. Each round advances the main looper by 10 ms and sleeps 5 ms
		// of real time, about five seconds of sleeping in all.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more after the loop, so a timeout fails with an assertion error instead of
		// returning quietly.
		assertTrue(condition.getAsBoolean());
	}
}
