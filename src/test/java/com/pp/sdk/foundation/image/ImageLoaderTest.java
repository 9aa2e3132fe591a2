package com.pp.sdk.foundation.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.foundation.diskcache.DiskCache;
import com.pp.sdk.foundation.diskcache.StorageManager2;
import com.pp.sdk.foundation.image.cache.ImageCache;
import com.pp.sdk.foundation.image.source.DefaultOptions;
import com.pp.sdk.foundation.image.source.NetworkState;

import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private static final String ICON = "http://apk.example/icons/calc.png";

	@Before
	public void setUp() throws Exception {
		SdkTestEnv.setUp(RuntimeEnvironment.getApplication());
		tearDown();
		ImageCache cache = ImageLoader.getInstance().memoryCache; // registers its disk caches on a thread of its own
		SdkTestEnv.await(() -> !ReflectionHelpers.<DiskCache>getField(cache, "diskCache").isDisabled());
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(RuntimeEnvironment.getApplication());
		ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(StorageManager2.class, "instance", null);
		ReflectionHelpers.setStaticField(DefaultOptions.class, "defaults", null);
		ReflectionHelpers.setStaticField(NetworkState.class, "receiver", null);
	}

	private Bitmap load(ImageView view) throws InterruptedException {
		ImageLoader.getInstance().loadImage(ICON, view, null, null, null);
		Instant deadline = Instant.now().plusSeconds(30);
		while (Instant.now().isBefore(deadline)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
				return ((BitmapDrawable) view.getDrawable()).getBitmap();
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void iconLoadsFromTheServerThenFromTheCache() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		Bitmap first = load(new ImageView(app));
		assertEquals(8, first.getWidth());
		assertSame(first, load(new ImageView(app)));
	}

	@Test
	public void aRowReboundToAnAppWithAMissingIconKeepsNoIconOfTheAppBefore() throws InterruptedException {
		Bitmap icon = load(new ImageView(RuntimeEnvironment.getApplication()));
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader.getInstance().loadImage(ICON, row, null, null, null);
		ImageLoader.getInstance().loadImage("http://apk.example/icons/none.png", row, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(icon, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}
}
