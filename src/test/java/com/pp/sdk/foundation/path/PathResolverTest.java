package com.pp.sdk.foundation.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.pp.sdk.main.AppRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PathResolverTest {

    @Test
    public void unpacksTheApkOfAPackageAndFailsWithEmptyPath() throws Exception {
        AppRuntime.setAppContext(RuntimeEnvironment.getApplication());
        File pack = File.createTempFile("game", ".zip");
        byte[] apk = {1, 2, 3};
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        zip.putNextEntry(new ZipEntry("game.apk"));
        zip.write(apk);
        zip.putNextEntry(new ZipEntry("Android/obb/data.obb"));
        zip.write(4);
        zip.close();
        String path = PathResolver.getInstance().resolve(1L, "com.star.game", "game", pack.getPath());
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertEquals("", PathResolver.getInstance().resolve(2L, "com.star.none", "none", "/no/such/file"));
    }
}
