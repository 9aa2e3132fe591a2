/*
 * Reads metadata from an APK file on disk through PackageManager.getPackageArchiveInfo, without
 * installing it. isValidApk only checks whether getArchiveInfo could parse the archive.
 */
package com.pp.sdk.foundation.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkUtils {
	public static String getAppLabel(android.content.Context context, String path) {
		String s = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (info == null) {
				return s;
			}
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing both source paths at the archive lets loadLabel read the label from the
			// APK's own resources. Any failure returns null.
			appInfo.sourceDir = path;
			appInfo.publicSourceDir = path;
			s = appInfo.loadLabel(pm).toString();
		} catch (Throwable e) {
			e.printStackTrace();
			return s;
		}
		return s;
	}

	public static boolean isValidApk(android.content.Context context, String path) {
		return getArchiveInfo(context, path) != null;
	}

	public static PackageInfo getArchiveInfo(android.content.Context context, String path) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
}
