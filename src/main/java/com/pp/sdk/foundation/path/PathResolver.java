/*
 * Given a downloaded file, returns the path of the APK to install. A zip with AndroidManifest.xml
 * at its root counts as an APK and is returned as is. Any other zip is unpacked under
 * files/unpack/<packageName>, and the path of an extracted .apk entry is returned. The unpack
 * directory is created by init, which resolve calls on first use.
 */
package com.pp.sdk.foundation.path;

import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压下载的资源包，找出其中的APK
 */
public class PathResolver {

    private static final PathResolver instance = new PathResolver();

    private File unpackDir;

    public static PathResolver getInstance() {
        return instance;
    }

    public void init() {
        unpackDir = new File(AppRuntime.getAppContext().getFilesDir(), "unpack");
        unpackDir.mkdirs();
    }

    /**
     * @return 解压出的APK路径；filePath本身是APK时返回filePath；失败时返回空串
     */
    public String resolve(long taskId, String packageName, String label, String filePath) {
        // init reads AppRuntime's context, so that context must be set before the first resolve.
        if (unpackDir == null) {
            init();
        }
        String apkPath = "";
        try {
            ZipFile zip = new ZipFile(filePath);
            if (zip.getEntry("AndroidManifest.xml") != null) {
                zip.close();
                return filePath;
            }
            File dir = new File(unpackDir, packageName);
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(dir, entry.getName());
                // 条目只解压到包自己的目录内
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Parent directories are made for each entry because directory entries are skipped
                // and may not exist in the zip at all.
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                }
                os.close();
                in.close();
                // When several entries end in .apk, the last one in zip order wins. With none,
                // apkPath stays the empty string.
                if (entry.getName().endsWith(".apk")) {
                    apkPath = out.getAbsolutePath();
                }
            }
            zip.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a file that is not a zip, gives the same empty string as
            // finding no APK.
            return "";
        }
        return apkPath;
    }
}
