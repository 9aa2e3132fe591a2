/*
 * Lists the preference keys that RPPSharedPref uses and, in OBJECT_DEFAULT_MAP, the default value
 * for each key. The boxed type of a default decides which typed getter can read that key: Long for
 * the time keys, Integer for counts and codes, Boolean for wifi_only and String for cookie and
 * guid.
 */
package com.pp.sdk.downloader.db;

import com.pp.sdk.downloader.tag.RPPConfigTag;

import java.util.HashMap;
import java.util.Map;

public interface RPPSharedPrefArgsTag {
	public static final String LAUNCH_CODE =               "launch_code";
	public static final String  MAX_TASK_CNT =             "max_task_cnt";
	public static final String  WIFI_ONLY =                "wifi_only";

	public static final String  LAST_NAGETIVE_TIME =       "lastNagetiveTime";
	public static final String  LAST_CRASH_TIME =          "lastCrashTime";    // 上次Crash时间
	public static final String  LAST_PULL_TIME =           "lastPullTime";     // 上次拉取时间
	public static final String  CRASH_COUNT =              "crashCount";
	public static final String  LAUCHER_TIME =             "laucherTime";

	public static final String  COOKIE =                   "cookie";
	/**
	 * Has a Long default but no field in RPPSharedPref, so that class reads it only through its
	 * generic getLong, contains and remove.
	 */
	public static final String  LAST_GETTING_PERM_ELAPSED_TIME = "last_getting_perm_elapsed_time";
	public static final String  PACKAGE_STORE_LOCATION =   "packageStoreLocation";
	public static final String  D_ERR_STATE = "d_err_state";
	public static final String  PP_LOCAL_GUID = "pp_local_guid";

	/**
	 * Filled once by an anonymous HashMap subclass with an instance initializer, which is why the
	 * serial warning is suppressed.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, Object> OBJECT_DEFAULT_MAP = new HashMap<String, Object>() {{
		put(LAUNCH_CODE, RPPConfigTag.LaunchCode.LAUNCH_CODE_DEFAULT);
		put(MAX_TASK_CNT, RPPConfigTag.DEFAULT_TASK_CNT);
		put(WIFI_ONLY, true);

		put(LAST_NAGETIVE_TIME, 0l);
		put(LAST_CRASH_TIME, 0l);
		put(LAST_PULL_TIME, 0l);
		put(CRASH_COUNT, 0);
		put(LAUCHER_TIME, 0l);
		put(COOKIE, "");
		put(LAST_GETTING_PERM_ELAPSED_TIME, 0l);
		put(PACKAGE_STORE_LOCATION, 0);
		put(D_ERR_STATE, 0);
		put(PP_LOCAL_GUID, "");
	}};
}
