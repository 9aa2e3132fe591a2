/*
 * Records a named event for the given context through Umeng's MobclickAgent.
 */
package com.umeng.comm;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class DaTingUtil {

	public static void pshow(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}
}
