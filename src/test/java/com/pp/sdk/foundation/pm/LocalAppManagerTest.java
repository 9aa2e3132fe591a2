/*
 * Tests LocalAppManager on Robolectric's package manager: package broadcasts update its list of
 * apps, and tasks added through addTask start install or uninstall activities. setUp resets the
 * SDK environment through tearDown, then waits until the manager reports it is loaded. waitFor
 * polls a condition for up to 30 seconds, idling the main looper between checks, and nextActivity
 * uses it to catch the next activity the app starts. apk() makes an empty file and registers
 * package info for its path, so the install code can read the package without a real archive.
 */
package com.pp.sdk.foundation.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.pp.sdk.SdkTestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LocalAppManagerTest {
	private static final String PKG = "com.star.calc";
	private Application app;
	private ShadowPackageManager pm;
	private LocalAppManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SdkTestEnv.setUp(app);
		// The shadow package manager lets the tests install, remove and describe packages without
		// real archives.
		pm = shadowOf(app.getPackageManager());
		// Resets the SDK environment before the manager is fetched and awaited.
		tearDown();
		manager = LocalAppManager.getInstance();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return manager.isLoaded();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
	}

	private static PackageInfo info() {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionName = "1.0";
		info.versionCode = 1;
		return info;
	}

	private String apk() throws IOException {
		File file = new File(app.getExternalCacheDir(), "calc.apk");
		// An empty file is enough, because setPackageArchiveInfo tells the shadow what to report
		// for that path.
		new FileOutputStream(file).close();
		pm.setPackageArchiveInfo(file.getPath(), info());
		return file.getPath();
	}

	private void broadcast(String action) {
		// The package: URI names PKG, and idling the main looper lets the manager's receiver run
		// before the test checks.
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + PKG)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Instant deadline = Instant.now().plusSeconds(30);
		boolean ok;
		// Loops while the condition is false and the deadline has not passed; ok keeps the last
		// answer, so a success on the final check still passes.
		while (!(ok = done.call()) && Instant.now().isBefore(deadline)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// A final idle runs any main-thread work posted since the last check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok);
	}

	private Intent nextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the shadow's list, so each call to
				// nextActivity returns a later one.
				return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	@Test
	public void addedThenRemovedPackageUpdatesTheApps() {
		// The broadcast follows the install, so the package is there when the manager handles it.
		pm.installPackage(info());
		broadcast(Intent.ACTION_PACKAGE_ADDED);
		assertNotNull(manager.getLocalApp(PKG));
		pm.removePackage(PKG);
		broadcast(Intent.ACTION_PACKAGE_REMOVED);
		assertNull(manager.getLocalApp(PKG));
	}

	@Test
	public void installTaskStartsTheInstaller() throws Exception {
		String path = apk();
		manager.addTask(PackageTask.createTask(PKG, "Calc", path, "1.0", 1));
		Intent intent = nextActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The installer is opened by a VIEW intent with the package-archive MIME type and a file
		// URI of the apk.
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(path)), intent.getData());
	}

	@Test
	public void copyTaskUnpacksTheApkThenInstallsIt() throws Exception {
		// A zip with a single entry, calc.apk, holding one byte.
		File pack = new File(app.getExternalCacheDir(), "calc.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
		zip.putNextEntry(new ZipEntry("calc.apk"));
		zip.write(1);
		zip.close();
		File unpacked = new File(app.getFilesDir(), "unpack/" + PKG + "/calc.apk");
		// Package info is registered where the unpacked apk is expected,
		// files/unpack/<package>/calc.apk, and the install intent must point at that path.
		pm.setPackageArchiveInfo(unpacked.getPath(), info());
		manager.addTask(PackageTask.createTaskWithFile(1, PKG, "Calc", "1.0", 1, pack.getPath(), true));
		// The install intent must point at the unpacked apk, not at the zip.
		assertEquals(Uri.fromFile(unpacked), nextActivity().getData());
	}

	@Test
	public void linkedTaskUninstallsThenInstalls() throws Exception {
		// The package is installed first, so the linked task has an app to uninstall.
		pm.installPackage(info());
		broadcast(Intent.ACTION_PACKAGE_ADDED);
		String path = apk();
		manager.addTask(PackageTask.createLinkedTask(1, PKG, "Calc", path, "1.0", 1, "", 0, 0));
		Intent uninstall = nextActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + PKG, uninstall.getDataString());
		// Lets main-thread work delayed by up to 300 ms run before the package goes away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		pm.removePackage(PKG);
		// The removal broadcast comes before the check for the install's VIEW intent, which must
		// be the next activity started.
		broadcast(Intent.ACTION_PACKAGE_REMOVED);
		assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
	}
}
