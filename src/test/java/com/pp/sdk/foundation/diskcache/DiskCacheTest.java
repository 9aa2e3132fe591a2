/*
 * Tests DiskCache with image and download parameters on Robolectric's application context with
 * mounted external storage. Each cache is built with new DiskCache(params, true) and registered
 * before use, and tearDown clears StorageManager's static instance so that each test gets a new
 * one. One test checks that committed entries count towards the size limit. The other checks that
 * a download editor for a key can be opened again after completeEdit, whether it was completed
 * with false, or with true while the image cache already held the key.
 */
package com.pp.sdk.foundation.diskcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.pp.sdk.main.AppRuntime;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

	@Before
	public void setUp() {
		AppRuntime.setAppContext(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(StorageManager.class, "instance", null);
	}

	private static DiskCache cache(DiskCache.DiskCacheParams params) {
		DiskCache cache = new DiskCache(params, true);
		cache.register();
		return cache;
	}

	private static void write(DiskCache.Editor editor, int bytes) throws IOException {
		OutputStream out = editor.newOutputStream();
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void committedImagesCountTowardsTheCacheSize() throws IOException {
		DiskCache images = cache(new ImageDiskCacheParams(1024 * 1024));
		for (String key : new String[] { "first", "second" }) {
			DiskCache.Editor editor = images.edit(key, false);
			// Two entries of 614,400 bytes total 1,228,800, over the 1,048,576-byte limit, so the
			// first must be gone while the second can still be opened.
			write(editor, 600 * 1024);
			editor.commit();
		}
		assertNull(images.openSnapshot("first"));
		images.openSnapshot("second").close();
	}

	@Test
	public void aDownloadEndedUncommittedOrAlreadyCachedIsNotLockedOut() throws IOException {
		DiskCache images = cache(new ImageDiskCacheParams()), downloads = cache(new DiskCacheBackend());
		DiskCache.Editor download = downloads.edit("icon", true);
		write(download, 10);
		downloads.completeEdit("icon", images, false);
		download = downloads.edit("icon", true);
		assertNotNull(download);
		DiskCache.Editor image = images.edit("icon", false);
		write(image, 20);
		image.commit();
		write(download, 10);
		downloads.completeEdit("icon", images, true);
		// The image committed directly keeps its 20 bytes, and the 10-byte download completed
		// afterwards does not replace it.
		assertEquals(20, images.getSize("icon"));
		assertNotNull(downloads.edit("icon", true));
	}
}
