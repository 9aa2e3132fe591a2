/*
 * Robolectric tests run download tasks through RPPDServiceManager after AppStoreManager has
 * started the SDK, and check task states, error codes, stored fields and the bytes written. Before
 * each test, external storage is mounted with registered StatFs counts, and the test waits for
 * RPPDTaskInfoManager to fetch its task list; afterwards SdkTestEnv.reset undoes the setup. Tests
 * that need shaped responses start a loopback HttpServer, point http.proxyPort at it, and in
 * finally stop it and call PPServer.start() again. Tasks made by create report their state changes
 * into states, which assertDownloaded and the pause test read.
 */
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
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.main.TheActivity;
import com.pp.stub.PPServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
	/**
	 * JUnit makes a new instance for each test method, so this list is fresh per test. It holds
	 * states in the order the listeners report them, across all tasks made by create.
	 */
	private final List<Integer> states = new ArrayList<Integer>();

	@Before
	public void setUp() {
		SdkTestEnv.setUp(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes StatFs on the external storage directory report nonzero block, free-block and
		// available-block counts, in that order.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		startUp();
	}

	private void startUp() {
		AppStoreManager.getInstance(app, KEY);
		// Blocks until the stored task list has been fetched, so task(id) lookups right after
		// startUp see tasks saved earlier; the fresh-load tests call startUp again for the same
		// reason.
		SdkTestEnv.await(() -> RPPDTaskInfoManager.getInstance().hadDTaskInfoListFetched());
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
	}

	/**
	 * Makes the shadow ConnectivityManager report a connected, available active network of the
	 * given type, such as TYPE_MOBILE in the tests that expect a task to stop in error.
	 */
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
				// Only state changes are kept. aPausedTaskResumesAndFinishes compares the whole
				// list, so a state reported twice would fail it.
				states.add(task.getState());
			}
		});
		RPPDServiceManager.getInstance().createDTask(info);
		return info;
	}

	private RPPDTaskInfo task(long id) {
		// Returns null until the task manager knows the id, which is why the await conditions
		// check for null first.
		return RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(id);
	}

	/** Makes a server of the test's own the proxy in the stand-in's place, until stop(server). */
	private HttpServer serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free loopback port; the chosen port is read back below for
		// the proxy property.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		// A pool thread per exchange lets concurrent requests, such as several segments of one
		// file, be handled at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Serves data at path as sendRange does, and 404 elsewhere; ranges gets the Range of each request for it. */
	private HttpServer serve(String path, byte[] data, List<String> ranges) throws Exception {
		return serve(ex -> {
			if (ex.getRequestURI().getPath().equals(path)) {
				// Each request for the path adds its Range header;
				// aCompletedTaskRestartedDownloadsAgainFromByteZero counts and compares these.
				ranges.add(ex.getRequestHeaders().getFirst("Range"));
				sendRange(ex, data, data.length);
			} else {
				// A length of -1 sends headers with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
	}

	private void stop(HttpServer server) {
		// Delay 0 stops the server at once without waiting for open exchanges; PPServer.start()
		// follows so that later tests find PPServer serving again.
		server.stop(0);
		PPServer.start();
	}

	/** Answers a "bytes=N-" request from data; with end short of its length, the connection drops after byte end. */
	private static void sendRange(HttpExchange ex, byte[] data, int end) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		// Strips the 6 characters of "bytes=" and the trailing "-", so "bytes=100-" gives 100; any
		// other Range form, or no header at all, makes the handler throw.
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		// For 1000 bytes asked for from byte 100, this gives "bytes 100-999/1000"; the stated end
		// is always the last byte, even when the body is cut short.
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		// A length of 0 selects chunked encoding, so a cut-short body cannot be spotted from a
		// declared length. Otherwise the exact remaining count is declared, e.g. 900 for the
		// example above.
		ex.sendResponseHeaders(206, end < data.length ? 0 : data.length - from);
		// Writes the bytes from from up to end, e.g. 100 bytes when from is 0 and end is 100.
		ex.getResponseBody().write(data, from, end - from);
		ex.getResponseBody().flush();
		if (end < data.length) {
			throw new IOException("dropped"); // the server closes the connection mid-body
		}
		ex.close();
	}

	private void assertDownloaded(long id, String file) throws Exception {
		// Completion alone is not enough: state 4 must also have appeared in states, so the
		// listener path is checked too.
		SdkTestEnv.await(() -> task(id) != null && task(id).isCompleted() && states.contains(4));
		// The reference is the file of the same name under PPServer.DATA, which is also what the
		// tests with their own servers read and serve.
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
		// 8 << 20 is 8,388,608 bytes of seeded random data, the same on every run.
		byte[] bytes = new byte[8 << 20];
		new Random(2).nextBytes(bytes);
		Files.write(big.toPath(), bytes);
		try {
			create(2, "big.apk");
			// Runs the work that the create queued on the main looper before the test goes on.
			ShadowLooper.idleMainLooper();
			CountDownLatch added = new CountDownLatch(1);
			// The latch counts down only when DTaskManager's executor reaches this command, which
			// it was given after the create's work.
			DTaskManager.getInstance().execute(added::countDown);
			assertTrue(added.await(5, TimeUnit.SECONDS)); // the start is queued on the main thread: the pause lands right behind it
			RPPDServiceManager.getInstance().stopDTask(2);
			SdkTestEnv.await(() -> states.contains(3) && task(2).getState() == 3);
			// By now the listener must have seen exactly 2 and then 3, with nothing more and no
			// repeats.
			assertEquals(Arrays.asList(2, 3), states);
			// Resuming the same id must then finish with content equal to the source file, checked
			// byte for byte.
			RPPDServiceManager.getInstance().startDTask(2);
			assertDownloaded(2, "big.apk");
		} finally {
			big.delete();
		}
	}

	@Test
	public void aPauseAndResumeRightAfterTheFirstBytesLeaveNoHoleAndRecordTheFilesSize() throws Exception {
		byte[] data = new byte[3 << 19]; // two segments, each short of the 1 MB that a segment must have left to be split again
		new Random(3).nextBytes(data);
		// The server's pool threads add to the ranges list at the same time, hence the
		// CopyOnWriteArrayList; this test never reads it.
		HttpServer server = serve("/twoseg.apk", data, new CopyOnWriteArrayList<String>());
		try {
			create(17, "twoseg.apk");
			// There are three rounds of pause and resume. Each starts once the temp file holds at
			// least one byte, or the task has already completed, which ends the wait if it
			// finished early.
			for (int i = 0; i < 3; i++) {
				SdkTestEnv.await(() -> task(17) != null && (new File(task(17).getTmpDPath()).length() > 0 || task(17).isCompleted()));
				RPPDServiceManager.getInstance().stopDTask(17); // the old group still has blocks to write
				RPPDServiceManager.getInstance().startDTask(17);
			}
			SdkTestEnv.await(() -> task(17).isCompleted());
			File file = new File(task(17).getLocalPath());
			// The whole file must equal the served data, so no byte range was left unwritten or
			// written in the wrong place.
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
			// The task's recorded size must equal the file's length on disk.
			assertEquals(file.length(), task(17).getDSize());
		} finally {
			stop(server);
		}
	}

	@Test
	public void aCompletedTaskRestartedDownloadsAgainFromByteZero() throws Exception {
		// Serves the same bytes PPServer has for calc.apk, so assertDownloaded's reference file
		// still applies.
		byte[] data = Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/calc.apk").toPath());
		List<String> ranges = new CopyOnWriteArrayList<String>();
		HttpServer server = serve("/calc.apk", data, ranges);
		try {
			create(18, "calc.apk");
			assertDownloaded(18, "calc.apk");
			CountDownLatch inserting = new CountDownLatch(1); // the task store's thread is busy, as a database insert keeps it on a phone
			DTaskManager.getInstance().execute(() -> {
				try {
					inserting.await();
				} catch (InterruptedException e) {
				}
			});
			// The restart of the completed task is queued while DTaskManager's thread is held by
			// the command above.
			RPPDServiceManager.getInstance().restartDTask(18);
			ShadowLooper.idleMainLooper(); // the main thread goes on meanwhile
			// Releases the held thread, so the queued restart work runs after the main looper has
			// moved on.
			inserting.countDown();
			// One request comes from the first download and one from the restart.
			SdkTestEnv.await(() -> ranges.size() == 2);
			assertDownloaded(18, "calc.apk");
			// Both requests start at byte 0; a resume from the completed length N would have sent
			// "bytes=N-".
			assertEquals(Arrays.asList("bytes=0-", "bytes=0-"), ranges);
		} finally {
			stop(server);
		}
	}

	@Test
	public void deletingWithTheFileRemovesTaskAndFile() throws Exception {
		create(3, "calc.apk");
		assertDownloaded(3, "calc.apk");
		File file = new File(task(3).getLocalPath());
		// deleteDTask is called with true, and the test then expects both the task and its file to
		// be gone.
		RPPDServiceManager.getInstance().deleteDTask(3, true);
		SdkTestEnv.await(() -> task(3) == null);
		assertFalse(file.exists());
		// The task must be gone from DTaskManager as well, not only from RPPDTaskInfoManager.
		assertNull(DTaskManager.getInstance().getTask(3));
	}

	@Test
	public void aKeptTaskIsBackAfterAFreshLoad() throws Exception {
		// On mobile data the task ends in error, so the task exists without any transfer taking
		// place.
		network(ConnectivityManager.TYPE_MOBILE);
		create(4, "calc.apk");
		SdkTestEnv.await(() -> task(4) != null && task(4).isError());
		// The reset followed by setUp and startUp loads the task list anew; task(4) must come from
		// that load, with the URL it was created with.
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
		// The error code in this case must be 2.
		assertEquals(2, task(5).getErrCode());
	}

	@Test
	public void aMissingFileEndsInItsErrorState() {
		RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(6, "http://apk.example/missing.apk", null, "missing", 0, 6, "1.0",
				1, "com.example.missing");
		info.setRetryCnt(1);
		RPPDServiceManager.getInstance().createDTask(info);
		SdkTestEnv.await(() -> task(6) != null && task(6).isError());
		// A URL with no file behind it must end with error code 11.
		assertEquals(11, task(6).getErrCode());
	}

	@Test
	public void withNotificationsOnADownloadShowsOneThatOpensTheDownloadPage() throws Exception {
		// Notifications are turned on, with a platform download icon, before the task is created.
		AppStoreManager.getInstance(app, KEY).enableNotification(android.R.drawable.stat_sys_download);
		create(7, "calc.apk");
		assertDownloaded(7, "calc.apk");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SdkTestEnv.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		// The notification's PendingIntent is read back through its shadow to get the Intent it
		// would send.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(TheActivity.class.getName(), tap.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check.
		assertEquals(UiTarget.DOWNLOAD, tap.getIntExtra(UiTarget.TARGET, -1));
	}

	@Test
	public void importedTasksTakeTheirOwnFilesAndAFailedMoveKeepsTheFolder() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE); // the tasks there already wait for wifi
		// Tasks 11 and 12 exist before the import and share their ids with the first two imported
		// tasks.
		create(11, "a");
		create(12, "b");
		SdkTestEnv.await(() -> task(11) != null && task(12) != null);
		File dir = new File(RPPDPathTag.getSDPath(), "pp/download");
		dir.mkdirs();
		String[] names = { "a", "b", "c", "d" };
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		List<String> paths = new ArrayList<String>();
		// Each of the four names gets a task with an id from 11 to 14 and an apk file in
		// pp/download holding the name's bytes; c.apk, for example, holds "c".
		for (int i = 0; i < names.length; i++) {
			tasks.add(RPPDTaskTools.createPPDTaskInfo(11 + i, "http://apk.example/" + names[i], null, names[i], 0, 11 + i, "1.0",
					1, "com.example." + (11 + i)));
			paths.add(new File(dir, names[i] + ".apk").getPath());
			Files.write(new File(paths.get(i)).toPath(), names[i].getBytes());
		}
		File blocker = new File(RPPDPathTag.getSDPath(), "blocker"); // a file where d's folder would be: d's move fails
		Files.write(blocker.toPath(), new byte[1]);
		// Task 14's local path lies inside blocker, which is a plain file, so no folder can be
		// made for it.
		tasks.get(3).setLocalPath(new File(blocker, "d.apk").getPath());
		File d = new File(paths.get(3));
		// tasks and paths are paired by index, so task 13 goes with c.apk.
		RPPDServiceManager.getInstance().restoredDTaskInfoList(tasks, paths);
		SdkTestEnv.await(() -> task(14) != null);
		// When this latch counts down on DTaskManager's executor, the import work queued before it
		// has had its turn.
		CountDownLatch imported = new CountDownLatch(1);
		DTaskManager.getInstance().execute(imported::countDown);
		assertTrue(imported.await(5, TimeUnit.SECONDS));
		// Task 13, which is new to the store, must have its own file, holding "c".
		assertEquals("c", new String(Files.readAllBytes(new File(task(13).getLocalPath()).toPath())));
		// d.apk must still be in pp/download after its move failed.
		assertTrue(d.exists());
	}

	@Test
	public void aTaskAddedAgainKeepsItsBroadcastTypeAndItsUrlsPackIdThroughAFreshLoad() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		// The pack id is carried in the URL's app_pack_id query parameter.
		String url = "http://apk.example/calc.apk?app_pack_id=77";
		RPPDServiceManager.getInstance().createDTask(RPPDTaskTools.createPPDTaskInfo(15, url, null, "calc", 0, 15, "1.0", 1, "com.example.15"));
		SdkTestEnv.await(() -> task(15) != null && task(15).isError());
		// Uses the same id and URL as the first create, now with a broadcast type set.
		RPPDTaskInfo again = RPPDTaskTools.createPPDTaskInfo(15, url, null, "calc", 0, 15, "1.0", 1, "com.example.15");
		again.setBroadcastType("installed");
		RPPDServiceManager.getInstance().createDTask(again);
		// The main looper and then DTaskManager's executor are run through, so the second create
		// is handled before the reset.
		ShadowLooper.idleMainLooper();
		CountDownLatch added = new CountDownLatch(1);
		DTaskManager.getInstance().execute(added::countDown);
		assertTrue(added.await(5, TimeUnit.SECONDS));
		SdkTestEnv.reset(app);
		SdkTestEnv.setUp(app);
		network(ConnectivityManager.TYPE_MOBILE);
		startUp();
		// After the reload, the task keeps the broadcast type from the second create and the pack
		// id 77 from its URL.
		assertEquals("installed", task(15).getBroadcastType());
		assertEquals(77, task(15).getAppPackageId());
	}

	@Test
	public void aSegmentCutOffFollowsTheRedirectItGetsOnReconnecting() throws Exception {
		byte[] data = Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/calc.apk").toPath());
		// Counts the requests for /calc.apk and decides which answer each one gets.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = serve(ex -> {
			if (ex.getRequestURI().getPath().equals("/moved/calc.apk")) {
				sendRange(ex, data, data.length);
			} else if (ex.getRequestURI().getPath().equals("/calc.apk") && asked.getAndIncrement() == 0) {
				sendRange(ex, data, 100); // the connection drops after 100 bytes
			} else if (ex.getRequestURI().getPath().equals("/calc.apk")) {
				// Any request for /calc.apk after the first is redirected to /moved/calc.apk.
				ex.getResponseHeaders().set("Location", "http://apk.example/moved/calc.apk");
				ex.sendResponseHeaders(302, -1);
				ex.close();
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		try {
			RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(16, "http://apk.example/calc.apk", null, "calc", 0, 16, "1.0", 1,
					"com.example.16");
			// With the retry count at 2, the part starting at byte 0 gets bytes 0 to 99 from the
			// first request. The reconnect with "bytes=100-" gets the 302, and /moved/calc.apk
			// serves from byte 100 on.
			info.setRetryCnt(2);
			RPPDServiceManager.getInstance().createDTask(info);
			// Waiting for completion or error lets an error end the wait at once, so assertTrue
			// reports it.
			SdkTestEnv.await(() -> task(16) != null && (task(16).isCompleted() || task(16).isError()));
			assertTrue(task(16).isCompleted());
			assertArrayEquals(data, Files.readAllBytes(new File(task(16).getLocalPath()).toPath()));
		} finally {
			stop(server);
		}
	}

	@Test
	public void aFreeFlowPostTaskSendsItsBodyWithItsRange() throws Exception {
		byte[] data = Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/calc.apk").toPath());
		List<String> bodies = new ArrayList<String>();
		HttpServer server = serve(ex -> {
			// Only POST requests to /calc.apk are served, and anything else gets 404, so
			// completion alone shows the method was used.
			if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/calc.apk")) {
				bodies.add(new String(ex.getRequestBody().readAllBytes()));
				sendRange(ex, data, data.length);
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		try {
			// This RPPDTaskTools factory takes a local path, here calc.apk under the SD path, and
			// the id is read from the task it builds.
			RPPDTaskInfo info = RPPDTaskTools.createYouKuDTaskInfo("http://apk.example/calc.apk", null,
					RPPDPathTag.getSDPath() + "/calc.apk", "calc", false);
			long id = info.getUniqueId();
			info.setActionType(9); // free flow
			// The request method and body are set before createDTask, so the task is created with
			// them.
			info.setRequestMethod("POST");
			info.setPostContent("token=1");
			info.setRetryCnt(1);
			RPPDServiceManager.getInstance().createDTask(info);
			SdkTestEnv.await(() -> task(id) != null && (task(id).isCompleted() || task(id).isError()));
			assertTrue(task(id).isCompleted());
			// The server must have received exactly one POST, with the body token=1.
			assertEquals(Arrays.asList("token=1"), bodies);
			assertArrayEquals(data, Files.readAllBytes(new File(task(id).getLocalPath()).toPath()));
		} finally {
			stop(server);
		}
	}
}
