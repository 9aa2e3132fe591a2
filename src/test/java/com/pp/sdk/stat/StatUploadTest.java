/*
 * Drives the SDK's statistics path under Robolectric. Events go into StatLogger, flush sends them,
 * and each test polls PPServer.logs until the expected text arrives. setUp clears those logs, so a
 * test only sees its own uploads. Other tests check three more cases: concurrent first use of
 * StatLogger adds only one network listener; a batch sent on mobile data shows up in the netflow
 * content provider; and a log stored under files/stat while offline is sent again by TheService
 * once Wi-Fi returns, and its file is then deleted.
 */
package com.pp.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.main.TheService;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.stat.send.NetflowStat;
import com.pp.stub.PPServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Stats: StatLogger's batches and StatisticsUploader's single events reach the stand-in's log.upload. */
@RunWith(RobolectricTestRunner.class)
public class StatUploadTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * True once any request body recorded by PPServer contains the text. Callers poll it through
	 * SdkTestEnv.await rather than checking it once, because uploads finish asynchronously.
	 */
	private static boolean received(String text) {
		return PPServer.logs.stream().anyMatch(l -> l.contains(text));
	}

	@Before
	public void setUp() throws Exception {
		SdkTestEnv.setUp(app);
		PPServer.logs.clear();
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
	}

	@Test
	public void startClientAndABatchOfLogsArriveAtLogUpload() throws Exception {
		// The test never logs start_client itself, so starting the SDK here must send it. The
		// second condition needs both events in the same body, which shows that the single flush
		// sent them as one batch.
		AppStoreManager.getInstance(app, "no-key");
		PPClickLog click = new PPClickLog();
		click.action = "h4_click";
		PPEventLog event = new PPEventLog();
		event.action = "h4_event";
		StatLogger.logEvent(click);
		StatLogger.logEvent(event);
		StatLogger.flush();
		SdkTestEnv.await(() -> received("start_client") && PPServer.logs.stream().anyMatch(l -> l.contains("h4_click") && l.contains("h4_event")));
	}

	@Test
	public void threadsFirstLoggingAtOnceShareOneLoggerAndItsNetworkListener() throws Exception {
		// The size of PPNetWorkReceiver's static listenerPool, read by reflection before any
		// thread runs, is the baseline for the final check.
		List<?> listeners = ReflectionHelpers.getStaticField(PPNetWorkReceiver.class, "listenerPool");
		int before = listeners.size();
		// The barrier releases all eight threads together, so their first StatLogger.flush calls
		// race. One more listener than the baseline, not eight, shows they shared one logger.
		CyclicBarrier together = new CyclicBarrier(8);
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			threads.add(new Thread(() -> {
				try {
					together.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				StatLogger.flush();
			}));
		}
		threads.forEach(Thread::start);
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(before + 1, listeners.size());
	}

	@Test
	public void onMobileDataASentBatchIsCountedInTheDaysNetflow() throws Exception {
		// The active network is a connected TYPE_MOBILE one before the SDK starts, so the batch
		// goes out over mobile data.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		AppStoreManager.getInstance(app, "no-key");
		PPEventLog event = new PPEventLog();
		event.action = "h4_mobile";
		StatLogger.logEvent(event);
		StatLogger.flush();
		SdkTestEnv.await(() -> received("h4_mobile"));
		// The day's netflow is read through the app's content provider. It is polled until it
		// becomes positive, because counting may finish after the upload.
		SdkTestEnv.await(() -> NetflowStat.readNetFlow(app.getContentResolver().query(
				Uri.parse("content://com.calraria.babyshuzi.provider/getNetFlow"), null, null, null, null)) > 0);
	}

	@Test
	public void aLogKeptOnDiskWhileOfflineIsSentAgainByTheService() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Clearing all networks and the active one leaves the device offline before the SDK
		// starts.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		AppStoreManager.getInstance(app, "no-key");
		// Announces the offline state to the receivers that the SDK registered.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper(); // delivered before the log is written, as on a phone
		PPEventLog event = new PPEventLog();
		event.action = "h4_offline";
		StatLogger.logEvent(event);
		StatLogger.flush();
		// While offline, the flushed batch is written as a .log file under files/stat instead of
		// being uploaded; the await waits for that file to exist.
		File dir = new File(app.getFilesDir(), "stat");
		SdkTestEnv.await(() -> dir.list() != null && dir.list().length > 0 && dir.list()[0].endsWith(".log"));

		// Restoring Wi-Fi and broadcasting the change must make the SDK ask for TheService to be
		// started.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		final Intent[] started = new Intent[1];
		SdkTestEnv.await(() -> { // the downloader starts its own service too
			Intent next = shadowOf(app).getNextStartedService();
			// Each poll takes one recorded service intent and keeps it only if it targets
			// TheService.
			if (next != null && TheService.class.getName().equals(next.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		// Robolectric records started services without running them, so the captured intent is
		// delivered by building TheService and calling startCommand.
		Robolectric.buildService(TheService.class, started[0]).create().startCommand(0, 1);
		// The log must reach PPServer and the stat directory must end up empty, which shows the
		// file is deleted once it has been sent.
		SdkTestEnv.await(() -> received("h4_offline") && dir.list().length == 0);
	}
}
