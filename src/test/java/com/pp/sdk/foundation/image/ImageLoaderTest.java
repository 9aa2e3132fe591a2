/*
 * Tests ImageLoader against the icon that PPServer serves at ICON, checking what ends up drawn on
 * views. setUp prepares the SDK and clears the loader's static singletons through tearDown. It
 * then creates the loader and waits until its ImageCache's temp disk cache is enabled, because
 * registration runs on another thread. load asks for the icon and polls the main looper until a
 * bitmap shows, as the view's drawable or, with a config, as its background. The tests cover cache
 * reuse, a rebound row, per-view background drawables and ScaledBitmapLoadTask decoding a file
 * directly.
 */
package com.pp.sdk.foundation.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.foundation.diskcache.DiskCache;
import com.pp.sdk.foundation.diskcache.StorageManager;
import com.pp.sdk.foundation.image.cache.ImageCache;
import com.pp.sdk.foundation.image.core.ImageConfig;
import com.pp.sdk.foundation.image.source.DataSource;
import com.pp.sdk.foundation.image.source.DefaultOptions;
import com.pp.sdk.foundation.image.source.NetworkState;
import com.pp.stub.PPServer;

import java.io.File;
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
		// Calling tearDown here clears any statics left from earlier tests before the loader is
		// made.
		tearDown();
		ImageCache cache = ImageLoader.getInstance().memoryCache; // registers its disk caches on a thread of its own
		// The disabled flag is read by reflection, so no load starts before the caches are
		// registered.
		SdkTestEnv.await(() -> !ReflectionHelpers.<DiskCache>getField(cache, "tempDiskCache").isDisabled());
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(RuntimeEnvironment.getApplication());
		// Clearing these statics makes the next test build the loader, storage manager, default
		// options and receiver again, rather than reuse this test's objects.
		ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
		ReflectionHelpers.setStaticField(StorageManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DefaultOptions.class, "defaults", null);
		ReflectionHelpers.setStaticField(NetworkState.class, "receiver", null);
	}

	private Bitmap load(ImageView view) throws InterruptedException {
		return load(view, null);
	}

	private Bitmap load(View view, ImageConfig config) throws InterruptedException {
		ImageLoader.getInstance().loadImage(ICON, view, config, null, null);
		// Gives up after 30 seconds and returns null, which makes the caller's use of the result
		// fail.
		Instant deadline = Instant.now().plusSeconds(30);
		while (Instant.now().isBefore(deadline)) {
			// idleFor runs the main-thread work due within the next 50 ms, and the sleep gives
			// background threads time between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Without a config the view must be an ImageView and its drawable is checked; with
			// one, the view's background is checked.
			Drawable shown = config == null ? ((ImageView) view).getDrawable() : view.getBackground();
			if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
				return ((BitmapDrawable) shown).getBitmap();
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void iconLoadsFromTheServerThenFromTheCache() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		Bitmap first = load(new ImageView(app));
		// The served icon is 8 pixels wide.
		assertEquals(8, first.getWidth());
		// A second view must get the very same Bitmap object, so the second load came from the
		// cache and not from a new decode.
		assertSame(first, load(new ImageView(app)));
	}

	@Test
	public void aRowReboundToAnAppWithAMissingIconKeepsNoIconOfTheAppBefore() throws InterruptedException {
		Bitmap icon = load(new ImageView(RuntimeEnvironment.getApplication()));
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader.getInstance().loadImage(ICON, row, null, null, null);
		// The row is rebound, before its first load can finish, to a URL with no icon behind it.
		ImageLoader.getInstance().loadImage("http://apk.example/icons/none.png", row, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Whatever the row shows must not hold the earlier icon's bitmap; the cast requires the
		// row to show a BitmapDrawable.
		assertNotSame(icon, ((BitmapDrawable) row.getDrawable()).getBitmap());
	}

	@Test
	public void viewsShowingTheCachedIconAsTheirBackgroundEachDrawTheirOwnCopy() throws InterruptedException {
		// A config whose only change is to show the image as the view's background.
		ImageConfig background = new DataSource() {
			@Override
			public boolean isBackground() {
				return true;
			}
		};
		View first = new View(RuntimeEnvironment.getApplication());
		load(first, background);
		load(new View(RuntimeEnvironment.getApplication()), background);
		// setBackground makes the view a drawable is set on into that drawable's callback, so the
		// first view still being the callback shows that the second view got a different Drawable.
		assertSame(first, first.getBackground().getCallback());
	}

	@Test
	public void aScaledLoadDecodesItsFileWithoutACacheAndGivesNoImageForAMissingFile() throws Exception {
		// Asks for an 8 by 8 image from a file, loaded progressively.
		ImageConfig progressiveFile = new DataSource() {
			@Override
			public int getWidth() {
				return 8;
			}

			@Override
			public int getHeight() {
				return 8;
			}

			@Override
			public ImageSource getSource() {
				return ImageSource.FILE;
			}

			@Override
			public boolean isProgressive() {
				return true;
			}
		};
		String file = new File(PPServer.DATA, "files/apk.example/icons/calc.png").getPath();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader loader = ImageLoader.getInstance();
		// With null where the second call passes loader.memoryCache, the file is decoded directly
		// and gives a bitmap 8 pixels wide.
		assertEquals(8, new ScaledBitmapLoadTask(file, file, view, progressiveFile, null, loader, null, null).processAndCache().getBitmap().getWidth());
		// A path with no file behind it gives null instead of a result.
		assertNull(new ScaledBitmapLoadTask(file + ".none", file + ".none", view, progressiveFile, loader.memoryCache, loader, null, null).processAndCache());
	}
}
