/*
 * Robolectric tests of the BabyShuzi activity, run with the SDK set up by SdkTestEnv. They cover
 * the banner's texts and visibility, and the static info codes: 1000 shows the interstitial, 1001
 * hides the banner and 1002 shows it again. Other tests check that back closes the interstitial
 * before a quit dialog, and that the landscape install button downloads an APK served from
 * PPServer's data and starts the installer. The rest check sound pausing with the activity and a
 * banner tap opening TheActivity. Each test builds its own activity, and tearDown destroys it and
 * resets the static state the tests change.
 */
package com.calraria.babyshuzi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pp.sdk.Constants;
import com.pp.sdk.DownUtil;
import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.main.TheActivity;
import com.pp.stub.PPServer;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a device does; the classes that launch BabyShuzi share one mode (libcocos2dcpp loads once per JVM)
public class BabyShuziTest {

	/**
	 * Kept in a field so tearDown can take the activity through pause, stop and destroy.
	 */
	private ActivityController<BabyShuzi> controller;

	private BabyShuzi start() {
		// SdkTestEnv.setUp comes first because setup() runs create, start and resume, which
		// already reach the SDK.
		SdkTestEnv.setUp(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(BabyShuzi.class).setup();
		return controller.get();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Static fields that a test may change are restored here, so a test that ends mid-download
		// does not leave downIng set for the next one.
		Constants.isShow_banner = -1;
		DownUtil.downIng = false;
		SdkTestEnv.reset(RuntimeEnvironment.getApplication());
	}

	private View banner(BabyShuzi activity) {
		// The banner is the parent of lin_all, so visibility is checked on that parent.
		return (View) activity.findViewById(R.id.lin_all).getParent();
	}

	@Test
	public void startShowsTheBannerWithItsTexts() {
		BabyShuzi activity = start();
		View banner = banner(activity);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("星辰应用中心", ((TextView) activity.findViewById(R.id.ad_title)).getText().toString());
		assertEquals("海量应用和游戏", ((TextView) activity.findViewById(R.id.ad_description)).getText().toString());
	}

	@Test
	public void infoHidesAndShowsTheBanner() {
		BabyShuzi activity = start();
		BabyShuzi.info(1001);
		// The main looper is idled after each info call so that work posted to the main thread has
		// run before the check.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner(activity).getVisibility());
		BabyShuzi.info(1002);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
	}

	@Test
	public void backClosesTheInterstitialThenAsksToQuit() {
		BabyShuzi activity = start();
		BabyShuzi.info(1000);
		ShadowLooper.idleMainLooper();
		View close = activity.findViewById(R.id.img_close);
		View interstitial = (View) close.getParent().getParent();
		assertEquals(View.VISIBLE, interstitial.getVisibility());

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, interstitial.getVisibility());
		// The first back press must only close the interstitial, with no dialog showing yet.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theInterstitialsInstallInLandscapeFetchesTheApkAndStartsTheInstaller() throws Exception {
		RuntimeEnvironment.setQualifiers("+land"); // the manifest's screenOrientation, which Robolectric leaves out
		BabyShuzi activity = start();
		BabyShuzi.info(1000);
		ShadowLooper.idleMainLooper();
		View install = ((View) activity.findViewById(R.id.img_close).getParent()).findViewById(R.id.ad_install);
		int[] at = new int[2];
		install.getLocationInWindow(at);
		View window = activity.getWindow().getDecorView();
		// The install button must have a width, and its centre must lie inside the window in
		// landscape.
		assertTrue(install.getWidth() > 0 && at[0] + install.getWidth() / 2 < window.getWidth()
				&& at[1] + install.getHeight() / 2 < window.getHeight());
		install.performClick();
		// The button is clicked twice, and the latest toast after both clicks is expected to be
		// the please-wait text.
		install.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("正在下载，请稍候...", ShadowToast.getTextOfLatestToast());
		// Waits up to about five seconds, 500 polls of 10 ms each, for DownUtil's worker to set
		// downIng back to false.
		for (int i = 0; i < 500 && DownUtil.downIng; i++) {
			Thread.sleep(10);
		}
		// The installer intent must be ACTION_VIEW with the APK MIME type. Its data must point at
		// a file whose bytes equal release.apk in PPServer's data.
		Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/release.apk").toPath()),
				Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
	}

	@Test
	public void pauseAndResumeReachControlSound() {
		start();
		controller.pause();
		// The helper's backgroundMusicPaused flag shows whether the activity's pause and resume
		// reached the sound code.
		assertTrue(Cocos2dxHelper.backgroundMusicPaused);
		controller.resume();
		assertFalse(Cocos2dxHelper.backgroundMusicPaused);
	}

	@Test
	public void aTapOnTheBannerHidesIt() {
		BabyShuzi activity = start();
		activity.findViewById(R.id.lin_all).performClick();
		assertEquals(View.GONE, banner(activity).getVisibility());
		// The same tap that hides the banner also starts TheActivity.
		assertEquals(TheActivity.class.getName(), Shadows.shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
