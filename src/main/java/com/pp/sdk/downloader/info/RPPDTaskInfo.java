/*
 * Holds every persistent attribute of one download task in a single Android Bundle under string
 * keys, and reads each one back through private getters that catch any exception and return a
 * fixed default. Parceling writes and reads only that bundle. The bundle can also be flattened to
 * a "key-->value" string joined by "<>" and parsed back, and several check fields are filled by
 * parsing the query part of the download URL. Error messages, the speed sampler, the handled-step
 * flags and the cached unique key live in plain fields, so they are not carried by the bundle.
 * Callers must set the local path before setTmpDPath() or setPrefixUrl(), and both URLs before
 * setDUrlParams().
 */
package com.pp.sdk.downloader.info;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.downloader.core.RPPDTaskGroup;
import com.pp.sdk.downloader.core.SpeedSampler;
import com.pp.sdk.downloader.db.DownloaderColumns;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.codec.DigestUtil;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RPPDTaskInfo extends PPBaseBean implements Parcelable, DownloaderColumns, RPPConfigTag, RPPDErrTag, RPPDResTypeTag, RPPDStateTag {

    private final static String TAG = "RPPDTaskInfo";

    /**唯一标识一个任务的唯一key，由getGUID()+getUniqueId()+getTime()通过DigestUtil生成
     * */
    private String mTaskUniqueKey;

    /**
     * Backing store for all task attributes; getters and setters only read and write entries here,
     * so replacing this reference swaps the whole task state at once.
     */
    private Bundle mBundle;
    /**
     * Created on the first error message and kept outside the bundle, so the messages are lost
     * across parceling and are not shared by resetDTaskInfo(RPPDTaskInfo).
     */
    private List<String> mDErrMsgList;

    protected RPPDTaskInfo() {
        this.mBundle = new Bundle();
    }

    public RPPDTaskInfo(Bundle source) {
        // Bundle.clone() is a shallow copy, so top-level puts made here later do not show up in
        // the caller's bundle.
        this.mBundle = (Bundle) source.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the bundle is written; the CREATOR below rebuilds an instance from just this
        // bundle.
        dest.writeBundle(mBundle);
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects are equal when their unique ids match, whether the other one is a task info
        // or a task group; any other type, including null, gives false.
        boolean result = false;
        if (obj instanceof RPPDTaskInfo) {
            result = this.getUniqueId() == ((RPPDTaskInfo) obj).getUniqueId();
        } else if (obj instanceof RPPDTaskGroup) {
            result = this.getUniqueId() == ((RPPDTaskGroup) obj).getUniqueId();
        }
        return result;
    }

    /**
     * 重新设置当前任务为这个新的任务
     */
    public void resetDTaskInfo(RPPDTaskInfo dtaskInfo) {
        // Shares the other task's Bundle reference rather than copying it, so later setters on
        // either object change both; plain-field state such as error messages and handled flags
        // stays unchanged.
        this.mBundle = dtaskInfo.mBundle;
    }

    /**
     * 重置当前任务的状态，比如重新分配传输量、速度、花费时间、是否支持断点传输、错误码等
     */
    public void resetDTaskInfo() {
        // Clears progress, size, time and error fields and returns the task to the stopped state
        // with unknown range support, then draws a fresh random ratio and reloads the wifi-only
        // flag from shared preferences.
        setDSize(0);
        setFileSize(0);
        setCostTime(0);
        setState(D_STATE_STOP);
        setErrCode(D_ERR_NONE);
        setBpSupport(D_BP_UNKOWN);
        setSpeedValue(0);
        setCurRetryCnt(0);
        setRatio(RPPDTaskTools.getRandomRatio());
        RPPSharedPref sp = RPPSharedPref.getInstance(AppRuntime.getAppContext());
        setWifiOnly(sp.isWifiOnly());
    }

    public Bundle getBundle() {
        return mBundle;
    }


    protected void setBundle(Bundle bundle) {
        mBundle = bundle;
    }


    public static RPPDTaskInfo createDTaskInfo() {
        return new RPPDTaskInfo();
    }

    public static RPPDTaskInfo createDTaskInfo(int listItemType) {
        RPPDTaskInfo dTaskInfo = new RPPDTaskInfo();
        // listItemType is inherited from PPBaseBean; this factory only sets it on a new, empty
        // task.
        dTaskInfo.listItemType = listItemType;
        return dTaskInfo;
    }
    //delete
    public void deleteFiles(boolean forceDelete) {
        // The temporary download file is always removed; the finished file and the local path are
        // removed only when forced or when the local path lies under the device data directory.
        String tmpDPath = getTmpDPath();
        FileUtils.deleteRecursively(tmpDPath);
        if (forceDelete || isRomFile()) {
            // 删除localPath存在的文件，或者是下载完成的完整文件
            FileUtils.deleteRecursively(getRealLocalApkPath());
            FileUtils.deleteRecursively(getLocalPath());
        }
    }

    public void addHttpRespErrMsg(int segIndex, int errCode, String errMsg) {
        if (mDErrMsgList == null) {
            mDErrMsgList = new ArrayList<String>();
        }
        // Each entry is formatted as, for example, segment 2, code 404, message "timeout" giving
        // "{Seg[2]#404#timeout}".
        mDErrMsgList.add("{Seg[" + segIndex + "]#" + errCode + "#" + errMsg + "}");
    }

    public void clearDErrMsg() {
        if (mDErrMsgList != null) {
            mDErrMsgList.clear();
        }
    }

    public String getDErrMsg() {
        // Entries are joined with no separator, and the result is "" when no message was ever
        // added.
        String result = "";
        if (mDErrMsgList != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mDErrMsgList.size(); i++) {
                sb.append(mDErrMsgList.get(i));
            }
            result = sb.toString();
        }
        return result;
    }

    public boolean isRomFile() {
        // A plain string prefix test against the data directory path; an empty local path never
        // matches.
        return getLocalPath().startsWith(Environment.getDataDirectory().getAbsolutePath());
    }

    public boolean isApkFile() {
        boolean result = false;
        // Only the app and game resource types count as APK files; every other type falls through
        // to false.
        switch (getResType()) {
            case D_RES_TYPE_APP:
            case D_RES_TYPE_GAME:
                result = true;
        }
        return result;
    }

    public boolean isDownloading() {
        boolean result = false;
        // Waiting counts as downloading as well, so queued tasks also return true.
        switch (getState()) {
            case D_STATE_WAITING:
            case D_STATE_DOWNLOADING:
                result = true;
        }
        return result;
    }

    public boolean isStopped() {
        return getState() == D_STATE_STOP;
    }

    public boolean isCompleted() {
        return getState() == D_STATE_COMPLETED;
    }

    public boolean isError() {
        return getState() == D_STATE_ERROR;
    }

    public boolean isDeleted() {
        return getState() == D_STATE_DELETED;
    }

    public boolean isSingleTask() {
        // Compares against the thread count, which defaults to 2 when none is stored.
        return getThreadCnt() == SINGLE_TASK_THREAD_CNT;
    }


    /**
     * 是否是静默下载任务
     */
    public boolean isSilentTask() {
        return getSourceType() == D_SOURCE_TYPE_SILENT;
    }

    /**
     * 是否是来自普通的下载任务
     */
    public boolean isCommonTask() {
        return getSourceType() == D_SOURCE_TYPE_COMMON;
    }

    /**
     * 是否是来自PP官方的下载任务
     */
    public boolean isPPTask() {
        return getSourceType() == D_SOURCE_TYPE_PP;
    }

    /**
     * 是否需要自动安装
     */
    public boolean needAutoInstall() {
        return getActionType() == D_ACTION_TYPE_INSTALL;
    }

    /**
     * 是否标志成WIFI更新
     */
    public boolean isWifiUpdated() {
        return getActionType() == D_ACTION_TYPE_WIFI_UPDATE;
    }


    //get set
    private int getInt(String key) {
        // A missing key yields -1, but a read that throws yields 0, so callers comparing against 1
        // treat both as false.
        int dValue = -1;
        try {
            dValue = mBundle.getInt(key, -1);
        } catch (Exception e) {
            e.printStackTrace();
            dValue = 0;
        }
        return dValue;
    }

    private int getInt(String key, int defalut) {
        try {
            // The passed default is returned both when the key is missing and when the read
            // throws.
            defalut = mBundle.getInt(key, defalut);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defalut;
    }

    private long getLong(String key) {
        long dValue = 0;
        try {
            dValue = mBundle.getLong(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dValue;
    }

    private float getFloat(String key) {
        float dValue = 0;
        try {
            dValue = mBundle.getFloat(key, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dValue;
    }

    private String getString(String key) {
        String dValue = "";
        try {
            // A missing key, a null value or any exception all become "", so string getters in
            // this class return "" rather than null.
            dValue = mBundle.getString(key);
            if (dValue == null) {
                dValue = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            dValue = "";
        }
        return dValue;
    }

    private boolean getBoolean(String key) {
        boolean dValue = false;
        try {
            // Missing keys and read failures both yield false.
            dValue = mBundle.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dValue;

    }

    public long getUniqueId() {
        return getLong("unique_id");
    }

    public void setUniqueId(long uniqueId) {
        mBundle.putLong("unique_id", uniqueId);
    }

    public int getTaskId() {
        return getInt("_id");
    }

    public void setTaskId(int taskId) {
        mBundle.putInt("_id", taskId);
    }

    public String getDUrl() {
        return getString("d_url");
    }

    public void setDUrl(String dUrl) {
        mBundle.putString("d_url", dUrl);
    }

    public String getLocalPath() {
        return getString("local_path");
    }

    /**
     * 下载完成的文件是否存在
     */
    public boolean isDFileExist() {
        // A patch task counts as downloaded when either the merged APK or the patch file exists,
        // because merging may already have consumed the patch.
        if (isPatchUpdate()) {
            //patch需要判断合并后的apk和patch文件是不是都不存在，都不存在的话就是没有完成下载
            return FileUtils.exists(getRealLocalApkPath()) || FileUtils.exists(getLocalPath());
        } else {
            return FileUtils.exists(getLocalPath());
        }

    }

    /**
     * 已有文件大小但临时文件不存在时，视为临时文件丢失
     */
    public boolean isDTmpFileLost() {
        // True only when a nonzero file size was recorded but the temporary file is gone, meaning
        // earlier progress cannot be resumed from disk.
        return !FileUtils.exists(getTmpDPath()) && getFileSize() != 0;
    }

    /**
     * 在使用patch更新的情况下，返回去掉后缀名后加上.apk的路径，否则返回localPath
     */
    public String getRealLocalApkPath() {
        // For patch tasks the path is the local path with its extension removed by
        // FileUtils.removeExtension and ".apk" appended; for all other tasks it is the local path
        // itself.
        return isPatchUpdate() ? FileUtils.removeExtension(getLocalPath()) + ".apk" : getLocalPath();
    }

    public void setLocalPath(String localPath) {
        mBundle.putString("local_path", localPath);
    }

    public String getIconUrl() {
        return getString("icon_url");
    }

    public void setIconUrl(String iconUrl) {
        mBundle.putString("icon_url", iconUrl);
    }

    public String getShowName() {
        return getString("show_name");
    }

    public void setShowName(String showName) {
        mBundle.putString("show_name", showName);
    }

    public long getFileSize() {
        return getLong("file_size");
    }

    public void setFileSize(long fileSize) {
        mBundle.putLong("file_size", fileSize);
    }

    /**已下载的大小
     * */
    public long getDSize() {
        return getLong("d_size");
    }

    public void setDSize(long dSize) {
        mBundle.putLong("d_size", dSize);
    }

    public int getSourceType() {
        return getInt("source_type");
    }

    public void setSourceType(int sourceType) {
        mBundle.putInt("source_type", sourceType);
    }

    public int getResType() {
        return getInt("res_type");
    }

    public void setResType(int resType) {
        mBundle.putInt("res_type", resType);
    }

    public int getState() {
        return getInt("state");
    }

    public void setState(int state) {
        mBundle.putInt("state", state);
    }

    public long getTime() {
        return getLong("time");
    }

    public void setTime(long time) {
        mBundle.putLong("time", time);
    }

    public int getErrCode() {
        return getInt("err_code");
    }

    public void setErrCode(int errCode) {
        mBundle.putInt("err_code", errCode);
    }

    public int getBpSupport() {
        return getInt("bp_support");
    }

    public boolean isBpSupport() {
        return getBpSupport() == D_BP_SUPPORT;
    }

    public boolean isNotBpSupport() {
        return getBpSupport() == D_BP_NO_SUPPORT;
    }

    public void setBpSupport(int bpSupport) {
        mBundle.putInt("bp_support", bpSupport);
    }

    public void setBpSupport(boolean bpSupport) {
        // Maps true to the supported constant and false to the not-supported constant; the unknown
        // state can only be set through the int overload.
        setBpSupport(bpSupport ? D_BP_SUPPORT : D_BP_NO_SUPPORT);
    }

    public String writeExtendMap() {
        StringBuilder stringBuilder = new StringBuilder();
        // String columns are written only when non-empty; for example a column a="x" followed by
        // an int column b=3 gives "a-->x<>b-->3".
        for (String key : DownloaderColumns.TASK_COLUMNS) {
            String s = getString(key);
            if (!TextUtils.isEmpty(s)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<>");
                }
                stringBuilder.append(key);
                stringBuilder.append("-->");
                stringBuilder.append(s);
            }
        }

        for (String key : DownloaderColumns.EXTRA_COLUMNS) {
            // Int columns are always written, so a missing one is stored as -1 from getInt(key).
            int value = getInt(key);
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<>");
            }
            stringBuilder.append(key);
            stringBuilder.append("-->");
            stringBuilder.append(value);
        }
        return stringBuilder.toString();
    }

    public void parseExtendMap(String value) {
        if (!TextUtils.isEmpty(value)) {
            Map<String, String> tempMap = new HashMap<String, String>();
            String[] split = value.split("<>");
            for (String temp : split) {
                String[] split2 = temp.split("-->");
                // Pieces that do not split into exactly two parts are dropped, including any value
                // that itself contains "-->", and values containing "<>" are cut at that point.
                if (split2.length == 2) {
                    tempMap.put(split2[0], split2[1]);
                }
            }

            for (String key : DownloaderColumns.TASK_COLUMNS) {
                String temp = tempMap.get(key);
                if (temp != null) {
                    // Only keys listed in the column arrays are restored; other keys in the string
                    // are ignored.
                    mBundle.putString(key, temp);
                }
            }

            for (String key : DownloaderColumns.EXTRA_COLUMNS) {
                String temp = tempMap.get(key);
                if (temp != null) {
                    // A non-numeric value for an int column throws NumberFormatException out of
                    // this method after the string columns are already restored.
                    mBundle.putInt(key, Integer.valueOf(temp));
                }
            }
        }
    }


    public String getPackageName() {
        return getString("package_name");
    }

    public void setPackageName(String packageName) {
        mBundle.putString("package_name", packageName);
    }

    /**
     * 获取的是一个差量包的原始url
     */
    public String getOriginalURL() {
        return getString("original_url");
    }

    public void setOriginalURL(String originalUrl) {
        mBundle.putString("original_url", originalUrl);
    }

    /**
     * 当前任务是否是使用增量更新的方式
     */
    public boolean isPatchUpdate() {
        //当前patch任务一定是apk包的资源，apk资源并非一定是patch任务，如果originalUrl不为空就一定是patch任务
        return isApkFile() && !TextUtils.isEmpty(getOriginalURL());
    }

    /**
     * 当前patch是否可以安装
     */
    public boolean isPatchInstallable() {
        // Installable only when the merged ".apk" beside the patch exists and the patch file
        // itself is gone.
        return isPatchUpdate() && FileUtils.exists(FileUtils.removeExtension(getLocalPath()) + ".apk") && !FileUtils.exists(getLocalPath());
    }

    public boolean isWifiOnly() {
        // Stored as 1 or 0; a missing entry reads as -1 and so counts as false.
        return getInt("wifi_only") == 1;
    }

    public void setWifiOnly(boolean wifiOnly) {
        mBundle.putInt("wifi_only", wifiOnly ? 1 : 0);
    }

    public int getRetryCnt() {
        return getInt("retry_cnt");
    }

    public void setRetryCnt(int retryCnt) {
        mBundle.putInt("retry_cnt", retryCnt);
    }

    public int getActionType() {
        return getInt("action_type");
    }

    public void setActionType(int actionType) {
        mBundle.putInt("action_type", actionType);
    }

    /**
     * 用来判断当前任务是否无需进行调度
     */
    public boolean noNeedSchedule() {
        // Stored as 1 or -1, so a missing entry and an explicit false read the same way.
        return getInt("schedule_type") == 1;
    }

    public void setNoNeedSchedule(boolean noNeedSchedule) {
        mBundle.putInt("schedule_type", noNeedSchedule ? 1 : -1);
    }

    public boolean noNeedShow() {
        return getInt("show_type") == 1;
    }

    public void setNoNeedShow(boolean noNeedShow) {
        mBundle.putInt("show_type", noNeedShow ? 1 : -1);
    }

    public int getThreadCnt() {
        // Missing or unreadable values fall back to 2.
        return getInt("thread_cnt", 2);
    }

    public void setThreadCnt(int threadCnt) {
        // Zero or negative counts are replaced by 2, matching the getter's default.
        if(threadCnt<=0) {
            threadCnt = 2;
        }
        mBundle.putInt("thread_cnt", threadCnt);
    }

    public String getVersionName() {
        return getString("version_name");
    }

    public void setVersionName(String versionName) {
        mBundle.putString("version_name", versionName);
    }

    public int getVersionCode() {
        // Defaults to 1 when no version code is stored.
        return getInt("version_code", 1);
    }

    public void setVersionCode(int versionCode) {
        mBundle.putInt("version_code", versionCode);
    }

    public int getResId() {
        return getInt("res_id");
    }

    public void setResId(int resId) {
        mBundle.putInt("res_id", resId);
    }

    public float getRatio() {
        // Kept as an int scaled by 100000; for example 0.75 is stored as 75000 and read back as
        // 0.75, while a missing (-1) or non-positive value reads as 1.0.
        int value = getInt("ratio");
        return value <= 0 ? 1.0f : (value / 100000.0f);
    }

    public void setRatio(float ratio) {
        // The cast truncates, so 0.123456 is stored as 12345 and reads back as 0.12345.
        mBundle.putInt("ratio", (int) (ratio * 100000));
    }

    public void setRequestType(int type) {
        mBundle.putInt("request_type", type);
    }

    public String getRequestHeaders() {
        return getString("request_headers");
    }

    public void setRequestHeaders(String requestHeaders) {
        mBundle.putString("request_headers", requestHeaders);
    }

    public String getRealPatchUrl() {
        return getString("real_patch_url");
    }

    public void setRealPatchUrl(String patchUrl) {
        mBundle.putString("real_patch_url", patchUrl);
    }

    public String getRealOriginalUrl() {
        return getString("real_orignal_url");
    }

    public void setRealOriginalUrl(String originalUrl) {
        mBundle.putString("real_orignal_url", originalUrl);
    }


    public String getRequestMethod() {
        String method = getString("request_method");
        // An empty or missing method defaults to "GET".
        return TextUtils.isEmpty(method) ? "GET" : method;
    }

    public void setRequestMethod(String method) {
        mBundle.putString("request_method", method);
    }

    public int getRequestTimeout() {
        int timeout = getInt("request_timeout");
        // A missing or non-positive timeout defaults to 10000.
        return timeout <= 0 ? 10000 : timeout;
    }

    public void setRequestTimeout(int timeout) {
        mBundle.putInt("request_timeout", timeout);
    }

    public String getPostContent() {
        return getString("post_content");
    }

    public void setPostContent(String postContent) {
        mBundle.putString("post_content", postContent);
    }

    public String getBroadcastType() {
        return getString("broadcast_type");
    }

    public void setBroadcastType(String type) {
        mBundle.putString("broadcast_type", type);
    }


    public boolean isPostRequest() {
        // The comparison is case-sensitive, so only an exact "POST" counts.
        return "POST".equals(getRequestMethod());
    }

    public boolean isFreeFlowDTask() {
        return getActionType() == D_ACTION_TYPE_FREE_FLOW_UPDATE;
    }

    public boolean isFreeFlowDTaskAuthError() {
        // Needs the free-flow action type, the error state and the HTTP forbidden error code all
        // at once.
        boolean isAuthError = isError() && getErrCode() == D_ERR_HTTP_FORBIDDEN;
        return isFreeFlowDTask() && isAuthError;
    }

    /**
     * 是否不受网络环境影响
     */
    public boolean isNotImpactByNetwork() {
        boolean result = false;
        // Among action types, only free-flow update ignores the network state.
        switch (getActionType()) {
            case D_ACTION_TYPE_FREE_FLOW_UPDATE:
                result = true;
                break;
        }
        return result;
    }

    /**返回进度从0~100的浮点数
     * */
    public float getProgress() {
        // For example a file size of 200 with 50 downloaded gives 25.0; a downloaded size at or
        // above the file size gives 100, and an unknown or zero file size gives 0.
        float result = 0;
        if (getFileSize() > 0) {
            result = 100f;
            if (getDSize() < getFileSize()) {
                //先强转成浮点数再相除，浮点数除以长整形会不够精确
                result = 100f * ((float)getDSize() / getFileSize());
            }
        }
        return result;
    }

    public String getSpeed() {
        return getString("speed");
    }

    public void setSpeed(String speed) {
        mBundle.putString("speed", speed);
    }

    public long getSpeedValue() {
        return getLong("speed_value");
    }

    public void setSpeedValue(long speedValue) {
        mBundle.putLong("speed_value", speedValue);
    }

    //计算器
    private SpeedSampler mSpeedSampler;

    /**
     * 向速度计算器添加一个采样值
     *
     * @param value
     */
    public void addSpeedSample(long value) {
        // The sampler is created lazily and kept outside the bundle, so it neither survives
        // parceling nor is cleared by resetDTaskInfo().
        if (mSpeedSampler == null) {
            mSpeedSampler = new SpeedSampler();
        }
        mSpeedSampler.addSample(value);
    }

    public void clearSpeedSamples() {
        mSpeedSampler = null;
    }

    public long estimateSpeed(long currentSpeed) {
        // Returns 0 when there is no sampler yet or its estimate is not positive.
        long result = 0;
        if (mSpeedSampler != null) {
            long c = mSpeedSampler.estimate(currentSpeed);
            if (c > 0) {
                result = c;
            }
        }
        return result;
    }

    /*开始下载的时间*/
    public long getStartTime() {
        return getLong("start_time");
    }

    /**
     * 通过是否有下载开始时间来判断，如果有值，说明已经下载过
     */
    public boolean firstCompleted() {
        boolean result = false;
        // Any positive start time counts, so a download that only started also returns true.
        if (getStartTime() > 0) {
            result = true;
        }
        return result;
    }

    public void setStartTime(long startTime) {
        mBundle.putLong("start_time", startTime);
    }

    public long getAvgSpeed() {
        // The cost time is in seconds (see calDCostTime), so this gives size per second; with a
        // zero cost time the whole file size is returned.
        return getCostTime() == 0 ? getFileSize() : (long) (getFileSize() / getCostTime());
    }

    public float getCostTime() {
        return getFloat("cost_time");
    }

    public void setCostTime(float costTime) {
        mBundle.putFloat("cost_time", costTime);
    }


    public String getPrefixUrl() {
        return getString("prefix_url");
    }

    public void setPrefixUrl(String prefixURL) {
        mBundle.putString("prefix_url", prefixURL);
    }

    public void setPrefixUrl() {
        // Only external source types get a prefix; for other tasks the stored prefix is left
        // unchanged.
        if (isExternalDTask()) {
            String prefixURL = getDUrl();
            if (!TextUtils.isEmpty(prefixURL)) {
                int index = prefixURL.lastIndexOf("?");
                if (index > 0) {
                    prefixURL = prefixURL.substring(0, index) + File.separator + FileUtils.getFileName(getLocalPath());
                }
            }
            mBundle.putString("prefix_url", prefixURL);
        }
    }

    public boolean isExternalDTask() {
        boolean result = false;
        // The common, link, Youku and 9you source types count as external; everything else returns
        // false.
        switch (getSourceType()) {
            case D_SOURCE_TYPE_COMMON:
            case D_SOURCE_TYPE_LINK:
            case D_SOURCE_TYPE_YOUKU:
            case D_SOURCE_TYPE_9YOU:
                result = true;
                break;
        }
        return result;
    }


    /**
     * 当前任务是否无需显示到下载列表中
     */
    public boolean isNoNeedShowToList() {
        boolean result = false;
        // Silent and link tasks are hidden from the list; all other source types are shown.
        switch (getSourceType()) {
            case D_SOURCE_TYPE_SILENT:
            case D_SOURCE_TYPE_LINK:
                result = true;
                break;
        }
        return result;
    }

    /**同个dtask的当前重试次数
     * */
    public int getCurRetryCnt() {
        return getInt("cur_retry_cnt");
    }

    public void setCurRetryCnt(int retryCnt) {
        mBundle.putInt("cur_retry_cnt", retryCnt);
    }

    /**下载临时文件的路径
     * */
    public String getTmpDPath() {
        return getString("tmp_path");
    }

    public void setTmpDPath() {
        // Derived from the current local path, so the local path must be set first; for example
        // "/s/a.apk" gives "/s/a.apk.tp".
        mBundle.putString("tmp_path", getLocalPath() + ".tp");
    }

    public void setTmpDPath(String tmpDPath) {
        mBundle.putString("tmp_path", tmpDPath);
    }



    /**
     * 下载地址中的minSDK参数
     */
    public int getMinSDK() {
        return getInt("minSDK");
    }

    public long getCheckSize () {
        return getLong("size");
    }

    /**下载地址中的md5参数
     * */
    public String getCheckMD5() {
        return getString("md5");
    }

    /**
     * 获取当前任务对应的原始下载地址的md5
     */
    public String getOriCheckMd5() {
        return getString("ori_md5");
    }

    /**获取当前下载文件的签名校验结果
     * */
    public int getSignMD5() {
        // 0 means unchecked, 1 means the check passed and 2 means it failed, as written by
        // signCheckMD5.
        return getInt("sign_md5", 0);
    }

    public void setSignMD5( int sign_md5) {
        mBundle.putInt("sign_md5", sign_md5);
    }

    public void setAppMd5(String appMd5) {
        mBundle.putString("app_md5", appMd5);
    }

    public String getAppMd5() {
        return getString("app_md5");
    }

    public void setAppId(String appId) {
        mBundle.putString("appId", appId);
    }

    /**当前校验结果是失败的
     * */
    public boolean isCheckedMD5Failed() {
        return getInt("sign_md5", 0) == 2;
    }

    /**当前校验结果是成功的
     * */
    public boolean isCheckedMD5Successed() {
        return getInt("sign_md5", 0) == 1;
    }

    /**记录签名校验的结果
     * */
    public void signCheckMD5(boolean result) {
        mBundle.putInt("sign_md5", result ? 1 : 2);
    }

    /**差量包合并时需要用到的appPackageId字段
     * */
    public void setAppPackageId(int id) {
        mBundle.putInt("app_pack_id", id);
    }

    public int getAppPackageId() {
        return getInt("app_pack_id");
    }

    /**下载地址中的pkgType参数
     * */
    public int getAdPkgType() {
        return getInt("pkgType");
    }

    /**下载地址中的data参数
     * */
    public String getData() {
        return getString("data");
    }

    /**获取当前的来源渠道
     * */
    public String getDownChSrc() {
        return getString("ch_src");
    }

    public String getDownChPos() {
        return getString("ch");
    }

    public String getDownAppId() {
        return getString("appId");
    }

    /**当前的任务类型是否处理过自升级操作
     * */
    private boolean mHandledSelfUpdate = false;
    /**
     * These flags, like the self-update flag above, are plain fields that are only ever set to
     * true, so each step is marked once per instance and the mark is lost across parceling.
     */
    private boolean mHandledDoSegHijack = false;
    private boolean mHandledDoSegAssist = false;
    private boolean mHandledDoSegAgain = false;

    public void setHandledSelfUpdate(){
        this.mHandledSelfUpdate = true;
    }

    public boolean handledSelfUpdate(){
        return this.mHandledSelfUpdate;
    }

    public void setHandledDoSegHijack(){
        this.mHandledDoSegHijack = true;
    }

    public boolean handledDoSegHijack(){
        return this.mHandledDoSegHijack;
    }

    public void setHandledDoSegAssist(){
        this.mHandledDoSegAssist = true;
    }

    public boolean handledDoSegAssist(){
        return this.mHandledDoSegAssist;
    }

    public void setHandledDoSegAgain(){
        this.mHandledDoSegAgain = true;
    }

    public boolean handledDoSegAgain(){
        return this.mHandledDoSegAgain;
    }

    /**
     * 设置是否是更新任务
     */
    public void setIsUpdateTask( boolean is_update_task) {
        mBundle.putInt("is_update_task", is_update_task ? 1 : 0);
    }

    public boolean isUpdateTask() {
        // Stored as 1 or 0, with 0 as the default when missing.
        return getInt("is_update_task",0) == 1;
    }

    public boolean isSelfUpdateDTask() {
        return getActionType() == D_ACTION_TYPE_UPDATE_SELF;
    }


    public void setDUrlParams() {
        try {
            // Both URLs are parsed into the same nine slots; only the md5 slot of the original URL
            // is used.
            String[] dUrlParams = parseDurlParams(getDUrl());
            String[] oriUrlParams = parseDurlParams(getOriginalURL());

            // Absent query values fall back to 0, "" or -1 for app_pack_id; for example
            // "?minSDK=21&size=1024" stores minSDK 21 and size 1024.
            int minSDK = TextUtils.isEmpty(dUrlParams[0]) ? 0 : Integer.parseInt(dUrlParams[0]);
            mBundle.putInt("minSDK", minSDK);
            long size = TextUtils.isEmpty(dUrlParams[1]) ? 0 : Long.parseLong(dUrlParams[1]);
            mBundle.putLong("size", size);
            String md5 = TextUtils.isEmpty(dUrlParams[2]) ? "" : dUrlParams[2];
            mBundle.putString("md5", md5);
            // The download URL's md5 is written to both the md5 and the app md5 entries.
            String appMd5 = TextUtils.isEmpty(dUrlParams[2]) ? "" : dUrlParams[2];
            mBundle.putString("app_md5", appMd5);
            String oriMd5 = TextUtils.isEmpty(oriUrlParams[2]) ? "" : oriUrlParams[2];
            mBundle.putString("ori_md5", oriMd5);
            int pkgType = TextUtils.isEmpty(dUrlParams[3]) ? 0 : Integer.parseInt(dUrlParams[3]);
            mBundle.putInt("pkgType", pkgType);
            String data = TextUtils.isEmpty(dUrlParams[4]) ? "" : dUrlParams[4];
            mBundle.putString("data", data);
            int appPackId = TextUtils.isEmpty(dUrlParams[5]) ? -1 : Integer.parseInt(dUrlParams[5]);
            mBundle.putInt("app_pack_id", appPackId);
            String appId = TextUtils.isEmpty(dUrlParams[6]) ? "" : dUrlParams[6];
            mBundle.putString("appId", appId);
            String chSrc = TextUtils.isEmpty(dUrlParams[7]) ? "" : dUrlParams[7];
            mBundle.putString("ch_src", chSrc);
            String ch = TextUtils.isEmpty(dUrlParams[8]) ? "" : dUrlParams[8];
            mBundle.putString("ch", ch);

        } catch (Exception e) {
            // A parse failure stops all later puts, while entries already written keep their new
            // values; for example a non-numeric size leaves minSDK set but md5 and everything
            // after it untouched.
            e.printStackTrace();
        }
    }

    private String[] parseDurlParams(String durl) {
        // Slots in order: minSDK, size, md5, pkgType, data, app_pack_id, appId, ch_src, ch; any
        // key not present stays null.
        String[] params = new String[9];
        if (!TextUtils.isEmpty(durl)) {
            // The query is taken after the last "?", and a "?" at index 0 means no query.
            int index = durl.lastIndexOf("?");
            if (index > 0) {
                String keyValues = durl.substring(index + 1);
                String[] keyValueList = keyValues.split("&");
                for (String keyValueString : keyValueList) {
                    String[] keyValue = keyValueString.split("=");
                    // Pairs must split into exactly two non-empty parts, so values containing "="
                    // are skipped; a repeated key keeps its last value.
                    if (keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
                        if ("minSDK".equals(keyValue[0])) {
                            params[0] = keyValue[1];
                        } else if ("size".equals(keyValue[0])) {
                            params[1] = keyValue[1];
                        } else if ("md5".equals(keyValue[0])) {
                            params[2] = keyValue[1];
                        } else if ("pkgType".equals(keyValue[0])) {
                            params[3] = keyValue[1];
                        } else if ("data".equals(keyValue[0])) {
                            params[4] = keyValue[1];
                        } else if ("app_pack_id".equals(keyValue[0])) {
                            params[5] = keyValue[1];
                        } else if ("appId".equals(keyValue[0])) {
                            params[6] = keyValue[1];
                        } else if ("ch_src".equals(keyValue[0])) {
                            params[7] = keyValue[1];
                        } else if ("ch".equals(keyValue[0])) {
                            params[8] = keyValue[1];
                        }
                    }
                }
            }
        }
        return params;
    }

    public void calDCostTime() {
        if (getStartTime() > 0) {
            // Adds the seconds since the start time to the running total; for example a start at
            // 10000 ms and a call at 13500 ms adds 3.5. The start time is not cleared, so each
            // call adds the whole span since that start.
            setCostTime(getCostTime() + (System.currentTimeMillis() - getStartTime()) / 1000f);
            clearSpeedSamples();
        }
    }

    /**
     * 是否需要显示notification，静默任务不显示
     */
    public boolean needShowNotif() {
        boolean result = true;
        // Only silent tasks suppress the notification.
        switch (getSourceType()) {
            case D_SOURCE_TYPE_SILENT:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 是否需要回调给所有来源类型
     */
    public boolean needCallbackToSourceTypeAll() {
        boolean result = true;
        // The all, silent and link source types are excluded; every other type returns true.
        switch (getSourceType()) {
            case D_SOURCE_TYPE_ALL:
            case D_SOURCE_TYPE_SILENT:
            case D_SOURCE_TYPE_LINK:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 是否是来自PP官方的游戏、应用
     */
    public boolean isPPResApkOrPPK() {
        boolean result = false;
        // External source types are never counted; for any other source the answer depends only on
        // whether the resource is an app or a game.
        switch (getSourceType()) {
            case D_SOURCE_TYPE_COMMON:
            case D_SOURCE_TYPE_LINK:
            case D_SOURCE_TYPE_YOUKU:
            case D_SOURCE_TYPE_9YOU:
                result = false;
                break;
            default:
                result = isApkFile();
                break;
        }
        return result;
    }

    /**
     * 是否标志成WIFI更新，且已下载完成
     */
    public boolean isWifiUpdateCompleted() {
        // The file-existence check runs last, so the file system is touched only when the three
        // state checks already pass.
        return isWifiUpdated() && isCompleted() && isSilentTask() && isDFileExist();
    }

    /**
     * 设置行为反馈的各个地址及参数
     */
    public void setActionFeedback(String startUrl, String finishDownloadUrl, String finishInstallUrl, String actionParameter) {
        // Marks the task as an action-feedback task along with storing the three URLs and the
        // parameter string.
        mBundle.putInt("is_action_feedback", 1);
        mBundle.putString("action_feedback_start_download", startUrl);
        mBundle.putString("action_feedback_download_finish", finishDownloadUrl);
        mBundle.putString("action_feedback_install_finish", finishInstallUrl);
        mBundle.putString("action_feedback_parameter", actionParameter);
    }

    public String getFeedbackStartDownloadUrl() {
        return getString("action_feedback_start_download");
    }

    public String getFeedbackFinishDownloadUrl() {
        return getString("action_feedback_download_finish");
    }

    public String getFeedbackFinishInstallUrl() {
        return getString("action_feedback_install_finish");
    }

    public String getFeedbackUrlParameter() {
        return getString("action_feedback_parameter");
    }

    /**
     * 是否已经完成安装的反馈
     */
    public boolean isFeedbackInstallFinished(){
        return getInt("is_install_finished") == 1;
    }

    public void setFeedbackInstallFinished(boolean isFinished){
        mBundle.putInt("is_install_finished",isFinished ? 1 : 0);
    }

    public boolean isActionFeedbackTask(){
        return getInt("is_action_feedback") == 1;
    }

    public void setF(String f) {
        mBundle.putString("f", f);
    }

    public String getF() {
        // Reads the bundle directly, so unlike the other string getters it can return null when
        // the value is absent.
        return mBundle.getString("f");
    }

    /**获取当前任务的唯一key，使用getGUID()+getUniqueId()+getTime()生成，生成后缓存
     */
    public String getTaskUniqueKey() {
        // Computed once and cached in a field outside the bundle; for example unique id 12 and
        // time 345 digest the GUID followed by "12345". Later changes to the id or time do not
        // alter the cached key.
        if (TextUtils.isEmpty(mTaskUniqueKey)) {
            //信息为空，使用getGUID(),getUniqueId(),getTime()来获取到一个md5值
            mTaskUniqueKey = DigestUtil.digest(getGUID() + getUniqueId() + getTime());
        }
        return mTaskUniqueKey;
    }

    /**
     * Static, so a single cached value is shared by all instances within the process.
     */
    private static String GUID;

    private static String getGUID() {
        if (!TextUtils.isEmpty(GUID)) {
            return GUID;
        }
        // Lookup order is: the in-memory cache, then shared preferences, then the device id, then
        // the serial number, then a random UUID. Whichever value is found first is saved back to
        // preferences so later runs reuse it.
        RPPSharedPref sharedPref = RPPSharedPref.getInstance(AppRuntime.getAppContext());
        GUID = sharedPref.getGUID();
        if (!TextUtils.isEmpty(GUID)) {
            return GUID;
        }

        String device = null;
        try {
            device = DeviceInfo.getDeviceIdSafe(AppRuntime.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(device)) {
            try {
                device = DeviceInfo.getSerialNoSafe();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(device)) {
            try {
                device = UUID.randomUUID().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GUID = device;
        sharedPref.setGUID(GUID);
        sharedPref.commit();
        return GUID;
    }

    @Override
    public String toString() {
        return "[" + getUniqueId() + "_" + getShowName() + "]";
    }

    public static final Creator<RPPDTaskInfo> CREATOR = new Parcelable.Creator() {

        public RPPDTaskInfo createInfo(Parcel parcel) {
            RPPDTaskInfo dtaskInfo = new RPPDTaskInfo();
            // The new instance takes the read bundle directly in place of the empty one made by
            // the constructor.
            dtaskInfo.mBundle = parcel.readBundle();
            return dtaskInfo;
        }

        public RPPDTaskInfo[] createArray(int paramInt) {
            return new RPPDTaskInfo[paramInt];
        }

        @Override
        public RPPDTaskInfo createFromParcel(Parcel source) {
            return createInfo(source);
        }

        @Override
        public RPPDTaskInfo[] newArray(int size) {
            return createArray(size);
        }
    };
}
