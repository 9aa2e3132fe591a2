/*
 * Downloads the file at a URL on a new background thread into the activity's app-specific external
 * files directory, then passes the saved path to PackageUtils.installApk. The static downIng flag
 * is set to false when the worker ends, whether it succeeded or failed.
 */
package com.pp.sdk;

import android.app.Activity;

import com.pp.sdk.foundation.system.PackageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownUtil {
	public static boolean downIng = false;

	//下载APK到应用目录，完成后交给安装程序
	public static void Down(final Activity act, final String url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The file name is the URL text after its last slash. A URL with no slash uses the
				// whole string.
				File file = new File(act.getExternalFilesDir(null),
						url.substring(url.lastIndexOf('/') + 1));
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						conn.disconnect();
					}
					PackageUtils.installApk(act, file.getAbsolutePath());
				} catch (Exception e) {
					PPLogUtil.Trace(e);
				} finally {
					downIng = false;
				}
			}
		}).start();
	}
}
