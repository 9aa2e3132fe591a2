/*
 * Detects a MIUI ROM once per process and caches the answer. It reads a system property through
 * reflection on android.os.SystemProperties and, if that is empty, checks for an installed
 * package.
 */
package com.pp.sdk.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pp.sdk.main.AppRuntime;

import java.lang.reflect.Method;

public final class RomUtils {

	private static Boolean miuiFlag = null;

	/**
	 * A missing package throws NameNotFoundException, which leaves the flag false from the
	 * property check.
	 */
	public static boolean isMiui() {
		if (miuiFlag == null) {
			if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
				miuiFlag = true;
			} else {
				miuiFlag = false;
			}
			if (!miuiFlag) {
				PackageManager pm = AppRuntime.getAppContext().getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo("com.miui.cloudservice", PackageManager.GET_CONFIGURATIONS);
					miuiFlag = pi != null;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return miuiFlag;
	}

	/**
	 * Returns null for an empty key, and an empty string when the reflective lookup throws.
	 */
	public static String getSystemProperty(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		String value = "";
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", new Class[] { String.class });
			value = (String) get.invoke(systemProperties, new Object[] { key });
		} catch (Exception e) {
		}
		return value;
	}

}
