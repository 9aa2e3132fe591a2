package com.pp.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calraria.babyshuzi.BabyShuzi;
import com.calraria.babyshuzi.R;
import com.pp.stub.PPServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownUtilTest {

	private ActivityController<BabyShuzi> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		Constants.isShow_banner = -1;
		DownUtil.downIng = false;
	}

	@Test
	public void theInterstitialsInstallFetchesTheApkAndStartsTheInstaller() throws Exception {
		PPServer.start();
		controller = Robolectric.buildActivity(BabyShuzi.class).setup();
		BabyShuzi activity = controller.get();
		BabyShuzi.info(1000);
		ShadowLooper.idleMainLooper();
		View install = ((View) activity.findViewById(R.id.img_close).getParent()).findViewById(R.id.ad_install);
		install.performClick();
		install.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("正在下载，请稍候...", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 500 && DownUtil.downIng; i++) {
			Thread.sleep(10);
		}
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(Files.readAllBytes(new File(PPServer.DATA, "files/apk.example/release.apk").toPath()),
				Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
	}
}
