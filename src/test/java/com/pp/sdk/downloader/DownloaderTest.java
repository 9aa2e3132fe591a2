package com.pp.sdk.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.UiTarget;
import com.pp.sdk.downloader.core.DTaskManager;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.main.TheActivity;
import com.pp.stub.PPServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The downloader through RPPDServiceManager, with the app started as AppStoreManager starts it. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	private static final String KEY = "none"; // no licence key: the SDK runs without its settings
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Integer> states = new ArrayList<Integer>();

	@Before
	public void setUp() {
		SdkTestEnv.setUp(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		startUp();
	}

	private void startUp() {
		AppStoreManager.getInstance(app, KEY);
		SdkTestEnv.await(() -> RPPDTaskInfoManager.getInstance().hadDTaskInfoListFetched());
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
	}

	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private RPPDTaskInfo create(long id, String file) {
		RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(id, "http://apk.example/" + file, null, file, 0, (int) id, "1.0", 1,
				"com.example." + id);
		RPPDTaskInfoManager.getInstance().registerDTaskChangedListener(id, new RPPOnDTaskChangedListener() {
			public void onDTaskInfoChanged(RPPDTaskInfo task) {
			}

			public void onDTaskDSizeChanged(RPPDTaskInfo task, float oldSize, float newSize) {
			}

			public void onDTaskStateChanged(RPPDTaskInfo task) {
				states.add(task.getState());
			}
		});
		RPPDServiceManager.getInstance().createDTask(info);
		return info;
	}

	private RPPDTaskInfo task(long id) {
		return RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(id);
	}

	private void assertDownloaded(long id, String file) throws Exception {
		SdkTestEnv.await(() -> task(id) != null && task(id).isCompleted() && states.contains(4));
		assertArrayEquals(Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/" + file).toPath()),
				Files.readAllBytes(new File(task(id).getLocalPath()).toPath()));
	}

	@Test
	public void aTaskDownloadsTheFileAndTellsItsListeners() throws Exception {
		create(1, "calc.apk");
		assertDownloaded(1, "calc.apk");
	}

	@Test
	public void aPausedTaskResumesAndFinishes() throws Exception {
		File big = new File(PPServer.DATA, "files/apk.example/big.apk"); // large enough that the pause lands mid-download
		byte[] bytes = new byte[8 << 20];
		new Random(2).nextBytes(bytes);
		Files.write(big.toPath(), bytes);
		try {
			create(2, "big.apk");
			ShadowLooper.idleMainLooper();
			CountDownLatch added = new CountDownLatch(1);
			DTaskManager.getInstance().execute(added::countDown);
			assertTrue(added.await(5, TimeUnit.SECONDS)); // the start is queued on the main thread: the pause lands right behind it
			RPPDServiceManager.getInstance().stopDTask(2);
			SdkTestEnv.await(() -> states.contains(3) && task(2).getState() == 3);
			assertEquals(Arrays.asList(2, 3), states);
			RPPDServiceManager.getInstance().startDTask(2);
			assertDownloaded(2, "big.apk");
		} finally {
			big.delete();
		}
	}

	@Test
	public void deletingWithTheFileRemovesTaskAndFile() throws Exception {
		create(3, "calc.apk");
		assertDownloaded(3, "calc.apk");
		File file = new File(task(3).getLocalPath());
		RPPDServiceManager.getInstance().deleteDTask(3, true);
		SdkTestEnv.await(() -> task(3) == null);
		assertFalse(file.exists());
		assertNull(DTaskManager.getInstance().getTask(3));
	}

	@Test
	public void aKeptTaskIsBackAfterAFreshLoad() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		create(4, "calc.apk");
		SdkTestEnv.await(() -> task(4) != null && task(4).isError());
		SdkTestEnv.reset(app);
		SdkTestEnv.setUp(app);
		network(ConnectivityManager.TYPE_MOBILE);
		startUp();
		assertEquals("http://apk.example/calc.apk", task(4).getDUrl());
	}

	@Test
	public void wifiOnlyRefusesAPPTaskOnMobileData() {
		network(ConnectivityManager.TYPE_MOBILE);
		create(5, "calc.apk");
		SdkTestEnv.await(() -> task(5) != null && task(5).isError());
		assertEquals(2, task(5).getErrCode());
	}

	@Test
	public void aMissingFileEndsInItsErrorState() {
		RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(6, "http://apk.example/missing.apk", null, "missing", 0, 6, "1.0",
				1, "com.example.missing");
		info.setRetryCnt(1);
		RPPDServiceManager.getInstance().createDTask(info);
		SdkTestEnv.await(() -> task(6) != null && task(6).isError());
		assertEquals(11, task(6).getErrCode());
	}

	@Test
	public void withNotificationsOnADownloadShowsOneThatOpensTheDownloadPage() throws Exception {
		AppStoreManager.getInstance(app, KEY).enableNotification(android.R.drawable.stat_sys_download);
		create(7, "calc.apk");
		assertDownloaded(7, "calc.apk");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SdkTestEnv.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(TheActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(UiTarget.DOWNLOAD, tap.getIntExtra(UiTarget.TARGET, -1));
	}
}
