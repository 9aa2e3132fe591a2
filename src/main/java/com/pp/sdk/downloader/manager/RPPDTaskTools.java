/*
 * Static helpers that build, classify and report RPPDTaskInfo download tasks. Tasks are created
 * through two builders. buildPPDTaskInfo makes D_SOURCE_TYPE_PP tasks keyed by a caller-given
 * unique id. buildDTaskInfo makes URL-only common, YouKu and 9You tasks, taking the resource type
 * from file extensions and the id from the clock. The public create methods wrap these builders
 * and rebuild the local path once the fields the path uses are set. The long id packs source type,
 * resource type and a 32-bit task id, which extractTableId reads back. Other helpers pick delete,
 * retry or system-error handling from state and error code, check the network, trim paths and
 * upload a result event.
 */
package com.pp.sdk.downloader.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.foundation.http.StatisticsUploader;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;

/**
 * 下载任务RPPDTaskInfo的工具类.
 */
public class RPPDTaskTools implements RPPConfigTag, RPPDErrTag, RPPDResTypeTag, RPPDStateTag {

    /**
     * 初始化客户端应用的DTaskInfo
     *
     * @param apkVersionName 安装之后的软件版本名
     * @param apkVersionCode 安装之后的软件版本号
     * @param apkPackageName 安装之后的应用包名
     */
    public static RPPDTaskInfo createPPDTaskInfo(long extTag, String dUrl, String iconUrl,
                                                 String showName, int resType, int resId, String apkVersionName, int apkVersionCode, String apkPackageName) {
        // buildPPDTaskInfo already computed a local path, but it did so before the package name
        // and version were set. getPPDTaskPath writes all three into the file name, so the path is
        // rebuilt here once they are filled in. Every builder here calls setTmpDPath right after
        // setLocalPath, so keep that order.
        RPPDTaskInfo dTaskInfo = buildPPDTaskInfo(extTag, dUrl, iconUrl, showName, resType, resId);
        if (dTaskInfo != null) {
            dTaskInfo.setVersionCode(apkVersionCode);
            dTaskInfo.setVersionName(apkVersionName);
            dTaskInfo.setPackageName(apkPackageName);
            dTaskInfo.setLocalPath(getPPDTaskLocalPath(dTaskInfo));
            dTaskInfo.setTmpDPath();
            return dTaskInfo;
        }
        return null;
    }

    /**
     * Same as createPPDTaskInfo, plus the original URL. The path is then rebuilt so that
     * getPPDTaskPath's choice between the .aup and .apk suffix (made through isPatchUpdate) sees
     * the task with the original URL already set.
     */
    public static RPPDTaskInfo createPPDPatchTaskInfo(long extTag, String originalURL, String dUrl, String iconUrl,
                                                      String showName, int resType, int resId, String apkVersionName, int apkVersionCode, String apkPackageName) {
        RPPDTaskInfo dTaskInfo = createPPDTaskInfo(extTag, dUrl, iconUrl, showName, resType, resId, apkVersionName, apkVersionCode, apkPackageName);
        if (dTaskInfo != null) {
            dTaskInfo.setOriginalURL(originalURL);
            dTaskInfo.setLocalPath(getPPDTaskLocalPath(dTaskInfo));
            dTaskInfo.setTmpDPath();
            return dTaskInfo;
        }
        return null;
    }

    /**
     * 初始化客户端应用的静默增量下载任务
     *
     * @param dirPath        客户端apk存放的目录
     * @param originalURL
     * @param apkVersionName 安装之后的软件版本名
     * @param apkVersionCode 安装之后的软件版本号
     * @param apkPackageName 安装之后的应用包名
     */
    public static RPPDTaskInfo createSilentDPatchTaskInfo(long extTag, String dirPath, String originalURL, String dUrl, String iconUrl,
                                                          String showName, int resType, int resId, String apkVersionName, int apkVersionCode, String apkPackageName) {
        // Builds the silent task first, which sets source type, hidden flag and a path under
        // dirPath. It then adds the original URL and rebuilds the path under the same caller-given
        // directory instead of the resource-type directory.
        RPPDTaskInfo dTaskInfo = createSilentDTaskInfo(extTag, dirPath, dUrl, iconUrl, showName, resType, resId, apkVersionName, apkVersionCode, apkPackageName);
        if (dTaskInfo != null) {
            dTaskInfo.setOriginalURL(originalURL);
            dTaskInfo.setLocalPath(getPPDTaskPath(dirPath, dTaskInfo));
            dTaskInfo.setTmpDPath();
            return dTaskInfo;
        }
        return null;
    }

    /**
     * 初始化客户端应用的静默下载任务
     *
     * @param dirPath        客户端apk存放的目录
     * @param apkVersionName 安装之后的软件版本名
     * @param apkVersionCode 安装之后的软件版本号
     * @param apkPackageName 安装之后的应用包名
     */
    public static RPPDTaskInfo createSilentDTaskInfo(long extTag, String dirPath, String dUrl, String iconUrl,
                                                     String showName, int resType, int resId, String apkVersionName, int apkVersionCode, String apkPackageName) {
        // Starts from a normal PP task, then marks it silent and hidden. The local path is
        // replaced so the apk lands in the caller's dirPath; the file name stays
        // package_id_versionName_versionCode.
        RPPDTaskInfo dTaskInfo = createPPDTaskInfo(extTag, dUrl, iconUrl, showName, resType, resId, apkVersionName, apkVersionCode, apkPackageName);
        if (dTaskInfo != null) {
            dTaskInfo.setSourceType(D_SOURCE_TYPE_SILENT);
            dTaskInfo.setNoNeedShow(true);
            dTaskInfo.setLocalPath(getPPDTaskPath(dirPath, dTaskInfo));
            dTaskInfo.setTmpDPath();
            return dTaskInfo;
        }
        return null;
    }

    /**
     * Returns null for a null or empty URL. The display name is the URL's file name with any query
     * string removed. The file is saved under the web directory, named by the current time in
     * milliseconds. resId -3 overrides the -1 that buildDTaskInfo sets.
     */
    public static RPPDTaskInfo createCommonDTaskInfo(String url) {
        RPPDTaskInfo dTaskInfo = null;
        if (!TextUtils.isEmpty(url)) {
            String fileName = removeUrlMark(FileUtils.getFileName(url));
            RPPDTaskInfo info = buildDTaskInfo(D_SOURCE_TYPE_COMMON, url, null,
                    RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), fileName, true);
            if (info != null) {
                info.setResId(-3);
                dTaskInfo = info;
            }
        }
        return dTaskInfo;
    }

    /**
     * Unlike the one-argument form, the URL is not checked for emptiness here; buildDTaskInfo
     * turns a null or empty URL into "".
     */
    public static RPPDTaskInfo createCommonDTaskInfo(String url, String iconUrl, String localPath, String showName) {
        RPPDTaskInfo dTaskInfo = buildDTaskInfo(D_SOURCE_TYPE_COMMON, url, iconUrl, localPath, showName, true);
        if (dTaskInfo != null) {
            dTaskInfo.setResId(-3);
            return dTaskInfo;
        }
        return null;
    }

    /**
     * Like createCommonDTaskInfo(String), but with YouKu as the source type and resId left at
     * buildDTaskInfo's -1.
     */
    public static RPPDTaskInfo createYouKuDTaskInfo(String dUrl) {
        RPPDTaskInfo dTaskInfo = null;
        if (!TextUtils.isEmpty(dUrl)) {
            String fileName = removeUrlMark(FileUtils.getFileName(dUrl));
            dTaskInfo = buildDTaskInfo(D_SOURCE_TYPE_YOUKU, dUrl, null,
                    RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), fileName, true);
        }
        return dTaskInfo;
    }

    /**
     * The saved file takes showName plus the extension of the URL's file name. For example,
     * ".../v.mp4?k=1" gives the file name "v.mp4", the suffix ".mp4" and the local file
     * <webDir>/<showName>.mp4. If the file name has no dot, the file is named by the current
     * millis instead.
     */
    public static RPPDTaskInfo createYouKuDTaskInfo(String dUrl, String showName) {
        RPPDTaskInfo dTaskInfo = null;
        if (!TextUtils.isEmpty(dUrl)) {
            String fileName = removeUrlMark(FileUtils.getFileName(dUrl));
            String suffix = null;
            if (!TextUtils.isEmpty(fileName)) {
                int suffixPos = fileName.lastIndexOf(".");
                if (suffixPos != -1) {
                    suffix = fileName.substring(suffixPos, fileName.length());
                }
            }
            dTaskInfo = buildDTaskInfo(D_SOURCE_TYPE_YOUKU, dUrl, null,
                    RPPDPathTag.getWebDirPath() + File.separator + (TextUtils.isEmpty(suffix) ? System.currentTimeMillis() : showName + suffix),
                    showName, true);
        }
        return dTaskInfo;
    }

    public static RPPDTaskInfo create9YouDTaskInfo(String dUrl) {
        RPPDTaskInfo dTaskInfo = null;
        if (!TextUtils.isEmpty(dUrl)) {
            String fileName = removeUrlMark(FileUtils.getFileName(dUrl));
            dTaskInfo = buildDTaskInfo(D_SOURCE_TYPE_9YOU, dUrl, null,
                    RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), fileName, true);
        }
        return dTaskInfo;
    }

    /**
     * Same naming rule as the two-argument YouKu method, but tagged with the 9You source type.
     */
    public static RPPDTaskInfo create9YouDTaskInfo(String dUrl, String showName) {
        RPPDTaskInfo dTaskInfo = null;
        if (!TextUtils.isEmpty(dUrl)) {
            String fileName = removeUrlMark(FileUtils.getFileName(dUrl));
            String suffix = null;
            if (!TextUtils.isEmpty(fileName)) {
                int suffixPos = fileName.lastIndexOf(".");
                if (suffixPos != -1) {
                    suffix = fileName.substring(suffixPos, fileName.length());
                }
            }
            dTaskInfo = buildDTaskInfo(D_SOURCE_TYPE_9YOU, dUrl, null,
                    RPPDPathTag.getWebDirPath() + File.separator + (TextUtils.isEmpty(suffix) ? System.currentTimeMillis() : showName + suffix),
                    showName, true);
        }
        return dTaskInfo;
    }

    /**
     * Caller supplies the exact local path, and the task defaults to wifi-only.
     */
    public static RPPDTaskInfo create9YouDTaskInfo(String dUrl, String iconUrl, String localPath, String showName) {
        return buildDTaskInfo(D_SOURCE_TYPE_9YOU, dUrl, iconUrl, localPath, showName, true);
    }

    public static RPPDTaskInfo create9YouDTaskInfo(String dUrl, String iconUrl, String localPath, String showName, boolean wifiOnly) {
        return buildDTaskInfo(D_SOURCE_TYPE_9YOU, dUrl, iconUrl, localPath, showName, wifiOnly);
    }

    public static RPPDTaskInfo createYouKuDTaskInfo(String dUrl, String iconUrl, String localPath, String showName) {
        return buildDTaskInfo(D_SOURCE_TYPE_YOUKU, dUrl, iconUrl, localPath, showName, true);
    }

    public static RPPDTaskInfo createYouKuDTaskInfo(String dUrl, String iconUrl, String localPath, String showName, boolean wifiOnly) {
        return buildDTaskInfo(D_SOURCE_TYPE_YOUKU, dUrl, iconUrl, localPath, showName, wifiOnly);
    }

    /**
     * The order of steps matters. getResTypeByDTaskInfo needs a prefix URL and a local path, so
     * both are set before the resource type is derived. The resource type then feeds the
     * clock-based unique id. ensureDUrl replaces a null or empty URL with "", so this builder
     * never yields null on its own.
     */
    private static RPPDTaskInfo buildDTaskInfo(int sourceType, String dUrl, String iconUrl, String localPath, String showName, boolean wifiOnly) {
        RPPDTaskInfo dTaskInfo = RPPDTaskInfo.createDTaskInfo();
        dTaskInfo.setIconUrl(iconUrl);
        dTaskInfo.setDUrl(dUrl);
        dTaskInfo.setLocalPath(localPath);
        dTaskInfo.setShowName(showName);
        dTaskInfo.setState(D_STATE_STOP);
        dTaskInfo.setErrCode(D_ERR_NONE);
        dTaskInfo.setSourceType(sourceType);
        dTaskInfo.setPrefixUrl();
        dTaskInfo.setTmpDPath();
        dTaskInfo.setResType(getResTypeByDTaskInfo(dTaskInfo));
        dTaskInfo.setUniqueId(generateExternalDTaskUniqueId(sourceType, dTaskInfo.getResType()));
        dTaskInfo.setResId(-1);
        dTaskInfo.setRetryCnt(DEFAULT_RETRY_CNT);
        dTaskInfo.setThreadCnt(GROUP_TASK_THREAD_CNT);
        dTaskInfo.setActionType(D_ACTION_TYPE_NONE);
        dTaskInfo.setNoNeedSchedule(false);
        dTaskInfo.setNoNeedShow(false);
        dTaskInfo.setWifiOnly(wifiOnly);
        dTaskInfo.setTime(System.currentTimeMillis());
        dTaskInfo.setRatio(getRandomRatio());
        dTaskInfo.setDUrlParams();
        return ensureDUrl(dTaskInfo) ? dTaskInfo : null;
    }

    /**
     * The unique id is the caller's value as given, not generated. Wifi-only is always set to true
     * here. The local path built at the end still lacks package and version, which the public
     * create methods fill in and rebuild afterwards.
     */
    private static RPPDTaskInfo buildPPDTaskInfo(long uniqueId, String dUrl, String iconUrl, String showName, int resType, int resId) {
        RPPDTaskInfo dTaskInfo = RPPDTaskInfo.createDTaskInfo();
        dTaskInfo.setShowName(showName);
        dTaskInfo.setResId(resId);
        dTaskInfo.setResType(resType);
        dTaskInfo.setSourceType(D_SOURCE_TYPE_PP);
        dTaskInfo.setUniqueId(uniqueId);
        dTaskInfo.setDUrl(dUrl);
        dTaskInfo.setIconUrl(iconUrl);
        // 客户端应用需要设置2个线程即可
        dTaskInfo.setThreadCnt(DOUBLE_TASK_THREAD_CNT);
        dTaskInfo.setState(D_STATE_STOP);
        dTaskInfo.setErrCode(D_ERR_NONE);
        dTaskInfo.setRetryCnt(DEFAULT_RETRY_CNT);
        dTaskInfo.setWifiOnly(true);
        dTaskInfo.setActionType(D_ACTION_TYPE_NONE);
        dTaskInfo.setNoNeedSchedule(false);
        dTaskInfo.setNoNeedShow(false);
        dTaskInfo.setTime(System.currentTimeMillis());
        dTaskInfo.setRatio(getRandomRatio());
        dTaskInfo.setDUrlParams();
        dTaskInfo.setLocalPath(getPPDTaskLocalPath(dTaskInfo));
        dTaskInfo.setTmpDPath();
        return ensureDUrl(dTaskInfo) ? dTaskInfo : null;
    }

    /**
     * Math.random gives a value in [0, 1). It is stepped down by 0.1 while above
     * MAX_PROGRESS_RATIO, then up by 0.1 while below MIN_PROGRESS_RATIO, so the result keeps its
     * fractional offset within those bounds.
     */
    public static float getRandomRatio() {
        double ratio = Math.random();
        while (ratio > MAX_PROGRESS_RATIO) {
            ratio = ratio - 0.1;
        }
        while (ratio < MIN_PROGRESS_RATIO) {
            ratio = ratio + 0.1;
        }
        return (float) ratio;
    }

    /**
     * 生成外部下载任务的ID
     */
    public static long generateExternalDTaskUniqueId(int sourceType, int resType) {
        // Only the last 9 decimal digits of the millisecond clock are kept, so the value always
        // fits in an int (999,999,999 < 2,147,483,647) and stays non-negative. For example,
        // 1234567890123 becomes "567890123", which is 567890123. Ids created 10^9 ms apart share
        // the same low part.
        long timeInMis = System.currentTimeMillis();
        String timeStr = String.valueOf(timeInMis);
        int timeInMisInt = 0;
        if (timeStr.length() > 9) {
            timeStr = timeStr.substring(timeStr.length() - 9);
            timeInMisInt = Integer.parseInt(timeStr);
        } else {
            timeInMisInt = Integer.parseInt(timeStr);
        }
        return generatePPDTaskUniqueId(sourceType, resType, timeInMisInt);
    }

    /**
     * 生成外部下载任务的ID
     */
    public static long generateExternalDTaskUniqueId(int sourceType, int resType, long timeInMis) {
        // Same as the clock version, but uses the given time; a time of zero or less falls back to
        // the current clock.
        if (timeInMis <= 0) {
            timeInMis = System.currentTimeMillis();
        }
        String timeStr = String.valueOf(timeInMis);
        int timeInMisInt = 0;
        if (timeStr.length() > 9) {
            timeStr = timeStr.substring(timeStr.length() - 9);
            timeInMisInt = Integer.parseInt(timeStr);
        } else {
            timeInMisInt = Integer.parseInt(timeStr);
        }
        return generatePPDTaskUniqueId(sourceType, resType, timeInMisInt);
    }

    /**
     * 最高8位为源类型，其后8位为资源类型，低32位为任务id。
     */
    public static long generatePPDTaskUniqueId(int sourceType, int resType, int taskId) {
        // Example: sourceType 2, resType 1, taskId 123 gives (2 << 56) | (1 << 48) | 123. resType
        // is masked to 8 bits. sourceType is not masked, so values above 255 shift bits out.
        // taskId is OR'ed in after int-to-long widening, so it must be non-negative or its sign
        // bits overwrite the upper fields.
        return ((long) sourceType << 56) | ((resType & 0xFFL) << 48) | (taskId);
    }

    /**
     * 取低32位的任务id
     */
    public static int extractTableId(long extTag) {
        // Masking with 0xFFFFFFFF keeps the low 32 bits, which is the taskId passed to
        // generatePPDTaskUniqueId.
        return (int) (0xFFFFFFFFL & extTag);
    }

    public static int getResTypeByDTaskInfo(RPPDTaskInfo dTaskInfo) {
        // Stays unknown unless both the prefix URL and the local path are non-empty. Otherwise it
        // tries the extensions of the download URL, then the prefix URL, then the local path, and
        // stops at the first one that resolves.
        int resType = D_RES_TYPE_UNKNOWN;
        if (!TextUtils.isEmpty(dTaskInfo.getPrefixUrl()) && !TextUtils.isEmpty(dTaskInfo.getLocalPath())) {
            // 根据DUrl来判断文件类型
            String suffix = FileUtils.getExtension(dTaskInfo.getDUrl());
            resType = getResType(suffix);
            if (resType == D_RES_TYPE_UNKNOWN) {
                suffix = FileUtils.getExtension(dTaskInfo.getPrefixUrl());
                resType = getResType(suffix);
                if (resType == D_RES_TYPE_UNKNOWN) {
                    suffix = FileUtils.getExtension(dTaskInfo.getLocalPath());
                    resType = getResType(suffix);
                }
            }
        }
        return resType;
    }

    public static int getResType(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return D_RES_TYPE_UNKNOWN;
        }
        // Matches any extension that starts with "apk", ignoring case. So "apk" and "APK" map to
        // the app type, while "zip", "mp4" or an empty suffix stay unknown.
        if (suffix.toLowerCase().startsWith("apk")) {
            return D_RES_TYPE_APP;
        }
        return D_RES_TYPE_UNKNOWN;
    }

    /**
     * Always returns true, so callers only gain the normalisation of a null or empty URL to "".
     */
    private static boolean ensureDUrl(RPPDTaskInfo dtaskInfo) {
        if (TextUtils.isEmpty(dtaskInfo.getDUrl())) {
            dtaskInfo.setDUrl("");
        }
        return true;
    }

    public static boolean isNeedDeleteDTask(RPPDTaskInfo dtaskInfo) {
        // Deletion applies only to tasks in the error or completed state whose error code is one
        // of these four. A failure for any other reason is kept.
        if (dtaskInfo.isError() || dtaskInfo.isCompleted()) {
            switch (dtaskInfo.getErrCode()) {
                case D_ERR_URL_ERR:
                case D_ERR_OUT_OF_DATE:
                case D_ERR_UNSUPPORT_SDK:
                case D_ERR_PROTOCOL_ERR:
                    return true;
            }
        }
        return false;
    }

    public static boolean isNeedRetryDTask(RPPDTaskInfo dtaskInfo) {
        // Errored tasks with one of these four codes are retried. Any other task that is not
        // downloading is retried only if isNotBpSupport holds. A downloading task whose state
        // check above did not match returns false.
        if (dtaskInfo.isError()) {
            switch (dtaskInfo.getErrCode()) {
                case D_ERR_FILE_LOST:
                case D_ERR_FILE_ERR:
                case D_ERR_NO_BP_SUPPORT:
                case D_ERR_HTTP_REPLACE:

                    return true;
            }
        }
        if (!dtaskInfo.isDownloading()) {
            return dtaskInfo.isNotBpSupport();
        }
        return false;
    }

    public static boolean isSysCauseErrDTask(RPPDTaskInfo dtaskInfo) {
        // Looks only at the error code, not at the task state. D_ERR_FILE_ERR is listed both here
        // and in isNeedRetryDTask.
        switch (dtaskInfo.getErrCode()) {
            case D_ERR_NO_NETWORK:
            case D_ERR_2G3G_NETWORK:
            case D_ERR_NO_SDCARD:
            case D_ERR_NO_SPACE:
            case D_ERR_DB_ERR:
            case D_ERR_FILE_ERR:
            case D_ERR_FILE_CREATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks the directory by resource type through RPPDPathTag, then delegates the file name to
     * getPPDTaskPath. The result is null for types other than app or game.
     */
    public static String getPPDTaskLocalPath(RPPDTaskInfo dtaskInfo) {
        return getPPDTaskPath(RPPDPathTag.getResTypeDirPath(dtaskInfo.getResType(), dtaskInfo), dtaskInfo);
    }

    public static String getPPDTaskPath(String dirPath, RPPDTaskInfo dtaskInfo) {
        StringBuilder path = new StringBuilder();
        path.append(dirPath).append(File.separator);
        // Wifi-notification tasks are named <package>_<uniqueId> with no version or suffix,
        // whatever their resource type.
        if (dtaskInfo.getActionType() == D_ACTION_TYPE_WIFI_NOTIFI) {
            path.append(dtaskInfo.getPackageName()).append("_").append(dtaskInfo.getUniqueId());
        } else {
            switch (dtaskInfo.getResType()) {
                case D_RES_TYPE_APP:
                case D_RES_TYPE_GAME: {
                    // Example: dirPath "/d", package "com.a", id 5, versionName "1.0", versionCode
                    // 3 gives "/d/com.a_5_1.0_3.aup" for a patch update and "/d/com.a_5_1.0_3.apk"
                    // otherwise.
                    if (dtaskInfo.isPatchUpdate()) // 增量升级
                    {
                        path.append(dtaskInfo.getPackageName()).append("_").append(dtaskInfo.getUniqueId()).append("_")
                                .append(dtaskInfo.getVersionName()).append("_").append(dtaskInfo.getVersionCode()).append(".aup");
                    } else {
                        path.append(dtaskInfo.getPackageName()).append("_").append(dtaskInfo.getUniqueId()).append("_")
                                .append(dtaskInfo.getVersionName()).append("_").append(dtaskInfo.getVersionCode()).append(".apk");
                    }
                }
                break;
                default:
                    // Any other resource type has no naming rule, so the caller gets null rather
                    // than a bare directory path.
                    return null;
            }
        }
        return path.toString();
    }

    public static int checkNetworkState(RPPDTaskInfo dtaskInfo) {
        Context context = AppRuntime.getAppContext();
        // 判断网络连接及wifi状态
        if (!NetworkUtils.isConnected(context)) {
            return D_ERR_NO_NETWORK;
        } else if (!NetworkUtils.isWifiConnected(context) && RPPSharedPref.getInstance(context).isWifiOnly()) {
            if (!dtaskInfo.isNotImpactByNetwork()) {
                return D_ERR_2G3G_NETWORK;
            } else {
                return D_ERR_NONE;
            }
        }
        return D_ERR_NONE;
    }

    public static String removeUrlMark(String urlStr) {
        String res = null;
        if (!TextUtils.isEmpty(urlStr)) {
            // Cuts at the first '?', so "a.apk?x=1&y=2" becomes "a.apk". A null or empty input
            // returns null.
            int i = urlStr.indexOf("?");
            if (i != -1) {
                urlStr = urlStr.substring(0, i);
            }
            res = urlStr;
        }
        return res;
    }

    public static String removeTmpDPathTp(String tmpPath) {
        String res = null;
        if (!TextUtils.isEmpty(tmpPath)) {
            // Cuts at the last ".tp", so "f.apk.tp" becomes "f.apk". Input without ".tp" is
            // returned unchanged, and null or empty input returns null.
            int i = tmpPath.lastIndexOf(".tp");
            if (i != -1) {
                tmpPath = tmpPath.substring(0, i);
            }
            res = tmpPath;
        }
        return res;
    }

    public static String getDPathRoot(String dPath) {
        String res = null;
        // Empty paths and paths containing RPPDPathTag.DOWNLOADER both resolve to external
        // storage. Any other path resolves to its parent directory.
        if (TextUtils.isEmpty(dPath)) {
            res = StorageUtils.getExternalStoragePath();
        } else if (dPath.contains(RPPDPathTag.DOWNLOADER)) {
            res = StorageUtils.getExternalStoragePath();
        } else {
            res = FileUtils.getParentPath(dPath);
        }
        return res;
    }

    public static void logDTaskOverd(RPPDTaskInfo dtaskInfo, int logType) {
        // Generic event fields are reused: module holds the source type, position the error code,
        // packId the average speed, resId the log type, clickTarget the task key and resName the
        // state. The remaining details are packed into page as comma-separated "key->value" pairs.
        PPEventLog log = new PPEventLog();
        log.action = "dResult";
        log.module = String.valueOf(dtaskInfo.getSourceType());
        log.resType = String.valueOf(dtaskInfo.getResType());
        log.position = String.valueOf(dtaskInfo.getErrCode());
        log.packId = String.valueOf(dtaskInfo.getAvgSpeed());
        log.resId = String.valueOf(logType);
        log.clickTarget = dtaskInfo.getTaskUniqueKey();
        log.resName = String.valueOf(dtaskInfo.getState());
        StringBuilder logExtPage = new StringBuilder();
        logExtPage.append("durl->" + dtaskInfo.getDUrl()).append(",");
        logExtPage.append("dourl->" + dtaskInfo.getOriginalURL()).append(",");
        logExtPage.append("drid->" + dtaskInfo.getResId()).append(",");
        logExtPage.append("dsn->" + dtaskInfo.getShowName()).append(",");
        logExtPage.append("dsta->" + dtaskInfo.getState()).append(",");
        logExtPage.append("dti->" + dtaskInfo.getTime()).append(",");
        logExtPage.append("dlp->" + dtaskInfo.getLocalPath()).append(",");
        logExtPage.append("dcrc->" + dtaskInfo.getCurRetryCnt()).append(",");
        logExtPage.append("dfsi->" + dtaskInfo.getFileSize()).append(",");
        logExtPage.append("dcds->" + dtaskInfo.getDSize()).append(",");
        logExtPage.append("dbs->" + dtaskInfo.getBpSupport()).append(",");
        logExtPage.append("dcti->" + dtaskInfo.getCostTime()).append(",");
        logExtPage.append("dat->" + dtaskInfo.getActionType()).append(",");
        logExtPage.append("dvna->" + dtaskInfo.getVersionName()).append(",");
        logExtPage.append("dvco->" + dtaskInfo.getVersionCode()).append(",");
        logExtPage.append("dshj->" + (dtaskInfo.handledDoSegHijack() ? 1 : 0)).append(",");
        logExtPage.append("dsat->" + (dtaskInfo.handledDoSegAssist() ? 1 : 0)).append(",");
        logExtPage.append("dsan->" + (dtaskInfo.handledDoSegAgain() ? 1 : 0));
        // The error message is attached only for tasks in the error state.
        if (dtaskInfo.isError()) {
            log.searchKeyword = dtaskInfo.getDErrMsg();
        }
        log.page = logExtPage.toString();
        // Called after the message has been copied into the log and before the upload.
        dtaskInfo.clearDErrMsg();
        StatisticsUploader.upload(log);
    }
}
