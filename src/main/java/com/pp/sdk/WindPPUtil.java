/*
 * Static entry points for a host activity. Init stores the activity and ids, creates the
 * AppStoreManager and sets up DynamicBanner; the banner, interstitial and store screen are then
 * driven through the other static calls. openBn reuses the appId saved by Init, so Init must run
 * before it. dialog lets DynamicCha take the back press first and otherwise asks before finishing
 * the activity.
 */
package com.pp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class WindPPUtil {
	private static Activity act = null;
	private static String appId;
	private static String bannerId;
	private static int version;
	private static boolean bannerFull = false;

	public static void LogOnOff(boolean on) {
		PPLogUtil.setIsdebug(on);
	}

	public static void BannerFull(boolean full) {
		bannerFull = full;
	}

	public static void Init(Activity act_, String appId_, String bannerId_, int version_) {
		act = act_;
		appId = appId_;
		bannerId = bannerId_;
		version = version_;
		AppStoreManager.getInstance(act_, appId_);
		DynamicBanner.InitBanner(act_);
	}

	public static void HidBanner(boolean hide) {
		DynamicBanner.HidBanner(hide);
	}

	public static void ProcessAd(Activity act_) {
		DynamicCha.InitCha(act_);
	}

	//返回键：先关闭插屏，否则询问是否退出
	public static void dialog(final Activity act_, int iconRes) {
		if (DynamicCha.btnClickBack(act_)) {
			return;
		}
		new AlertDialog.Builder(act_)
				.setIcon(iconRes)
				.setTitle("提示")
				.setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing act_ after dismissing the dialog closes the activity that
						// showed it.
						act_.finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	public static String getUMengName(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Yields null when the manifest has no meta-data block or no UMENG_CHANNEL key; a
				// failed package lookup is logged and also ends in null.
				return info.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			PPLogUtil.Trace(e);
		}
		return null;
	}

	public static void openBn(Activity act_) {
		PPLogUtil.i("openBn....");
		// Uses the appId stored by Init, which is still null if Init has not run.
		AppStoreManager.getInstance(act_, appId).startUi(UiTarget.HOME);
	}
}
