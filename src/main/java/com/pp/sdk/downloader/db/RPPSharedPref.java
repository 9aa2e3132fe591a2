/*
 * Holds the downloader's settings and counters in memory, backed by the "downloader_pref"
 * SharedPreferences file. These include the launch code, task limit, wifi-only flag, crash and
 * pull times, cookie, guid and store location. The single instance loads every persisted value
 * when it is built, taking the defaults from OBJECT_DEFAULT_MAP for keys not yet stored. Setters
 * change only the in-memory fields, and nothing reaches the file until commit writes all of them
 * in one edit. The generic getX, contains and remove methods work on the file directly by key.
 */
package com.pp.sdk.downloader.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.pp.sdk.downloader.tag.RPPConfigTag;

public class RPPSharedPref implements RPPSharedPrefArgsTag {
	private int launchCode;        // 启动码
	private boolean restoreTb;     // 启动的时候判断是否有需要恢复下载的任务
	private int maxTaskCnt;        // 最大的任务数
	private boolean wifiOnly;      // 是否在只用wifi下载
	private int crashCount;           // Crash次数
	private long lastNagetiveTime; // 上次负面流量时间
	private long lastCrashTime;  // 上次Crash时间
	private long lastPullTime;   // 上次拉取时间

	private long laucherTime;      // 启动时间

	/**
	 * 下载文件存放的位置
	 */
	private int packageStoreLocation;

	private SharedPreferences prefs;

	private static volatile RPPSharedPref instance;

	//D流量检测错误
	private int dErrState;

	private String cookie;
	private String guid;// pp_local_guid

	/**
	 * One instance per process through double-checked locking; the first caller's Context opens
	 * the preferences file.
	 */
	public static RPPSharedPref getInstance(Context ctx) {
		if (instance == null) {
			synchronized (RPPSharedPref.class) {
				if (instance == null) {
					instance = new RPPSharedPref(ctx);
				}
			}
		}

		return instance;
	}

	/**
	 * loadFields replaces these assignments right after, except restoreTb, which is never read
	 * from or written to the file and so starts false in every process.
	 */
	private RPPSharedPref(Context ctx) {
		launchCode = RPPConfigTag.LaunchCode.LAUNCH_CODE_DEFAULT;
		restoreTb = false;
		maxTaskCnt = RPPConfigTag.DEFAULT_TASK_CNT;
		wifiOnly = true;
		crashCount = 0;
		lastCrashTime = 0l;
		lastNagetiveTime = 0l;
		lastPullTime = 0l;
		laucherTime = 0l;
		packageStoreLocation = 0;
		dErrState = 0;
		guid = "";

		SharedPreferences prefs = ctx.getSharedPreferences("downloader_pref", Context.MODE_PRIVATE);
		loadFields(ctx, prefs);
	}

	/**
	 * The prefs reference is stored first because the getX helpers below read through it. Example:
	 * on a fresh install no key exists, so maxTaskCnt comes out as RPPConfigTag.DEFAULT_TASK_CNT
	 * and wifiOnly as true.
	 */
	private void loadFields(Context ctx, SharedPreferences prefs) {
		this.prefs = prefs;

		launchCode = getInt(LAUNCH_CODE);
		maxTaskCnt = getInt(MAX_TASK_CNT);
		wifiOnly = getBoolean(WIFI_ONLY);
		dErrState = getInt(D_ERR_STATE);
		lastNagetiveTime = getLong(LAST_NAGETIVE_TIME);
		lastCrashTime = getLong(LAST_CRASH_TIME);
		lastPullTime = getLong(LAST_PULL_TIME);
		crashCount = getInt(CRASH_COUNT);
		laucherTime = getLong(LAUCHER_TIME);
		cookie = getString(COOKIE);
		guid = getString(PP_LOCAL_GUID);
		packageStoreLocation = getInt(PACKAGE_STORE_LOCATION);
	}

	/**
	 * Writes every persisted field in one editor, so one setter call followed by commit rewrites
	 * all twelve keys. apply updates the in-memory preferences at once and writes to disk in the
	 * background.
	 */
	public void commit() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(LAUNCH_CODE, launchCode);
		editor.putInt(MAX_TASK_CNT, maxTaskCnt);
		editor.putBoolean(WIFI_ONLY, wifiOnly);
		editor.putInt(D_ERR_STATE, dErrState);

		editor.putLong(LAST_NAGETIVE_TIME, lastNagetiveTime);
		editor.putLong(LAST_PULL_TIME, lastPullTime);
		editor.putLong(LAST_CRASH_TIME, lastCrashTime);
		editor.putInt(CRASH_COUNT, crashCount);
		editor.putLong(LAUCHER_TIME, laucherTime);
		editor.putString(COOKIE, cookie);
		editor.putString(PP_LOCAL_GUID, guid);
		editor.putInt(PACKAGE_STORE_LOCATION, packageStoreLocation);

		editor.apply();
	}

	/**
	 * Removes the key from the file only; the matching field keeps its value, so the next commit
	 * stores it again.
	 */
	public void remove(String key) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove(key);

		editor.apply();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	/**
	 * Each typed getter passes the key's entry from OBJECT_DEFAULT_MAP as the default, cast to the
	 * requested type and unboxed for primitives. The key therefore needs an entry of exactly that
	 * type there; an Integer default read through getLong would not cast.
	 */
	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, (Boolean)OBJECT_DEFAULT_MAP.get(key));
	}

	public String getString(String key) {
		return prefs.getString(key, (String)OBJECT_DEFAULT_MAP.get(key));
	}

	public int getInt(String key) {
		return prefs.getInt(key, (Integer)OBJECT_DEFAULT_MAP.get(key));
	}

	public long getLong(String key) {
		return prefs.getLong(key, (Long)OBJECT_DEFAULT_MAP.get(key));
	}

	public float getFloat(String key) {
		return prefs.getFloat(key, (Float)OBJECT_DEFAULT_MAP.get(key));
	}

	public  long getLaucherTime() {
		return laucherTime;
	}

	public  void setLaucherTime(long laucherTime) {
		this.laucherTime = laucherTime;
	}

	public  int getLaunchCode() {
		return launchCode;
	}

	public  boolean isRestoreTB() {
		return restoreTb;
	}

	public  long getLastNagtiveTime() {
		return lastNagetiveTime;
	}

	public  void setLastNagtiveTime(long lastNagtiveTime) {
		this.lastNagetiveTime = lastNagtiveTime;
	}

	public  void setLaunchCode(int launchCode) {
		this.launchCode = launchCode;
	}

	public  void setRestoreTb(boolean restoreTb) {
		this.restoreTb = restoreTb;
	}

	public  int getMaxTaskCnt() {
		return maxTaskCnt;
	}

	public  void setMaxTaskCnt(int maxTaskCnt) {
		this.maxTaskCnt = maxTaskCnt;
	}

	public  boolean isWifiOnly() {
		return wifiOnly;
	}

	public  void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	//D流量检测错误
	public int getDErrState() {
		return dErrState;
	}

	public void setDErrState(int state) {
		dErrState = state;
	}

	public long getLastCrashTime() {
		return lastCrashTime;
	}

	public void setLastCrashTime(long lastCrashTime) {
		this.lastCrashTime = lastCrashTime;
	}

	public long getLastPullTime() {
		return lastPullTime;
	}

	public void setLastPullTime(long lastPullTime) {
		this.lastPullTime = lastPullTime;
	}

	public int getCrashCount() {
		return crashCount;
	}

	public void setCrashCount(int crashCount) {
		this.crashCount = crashCount;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}

	public int getPkgStoreLocation() {
		return packageStoreLocation;
	}

	public void setPkgStoreLocation(int loc) {
		this.packageStoreLocation = loc;
	}
}
