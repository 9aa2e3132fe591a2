/*
 * Holds the details of one installed package, filled from a PackageInfo by resetBean, together
 * with an optional pending-update record. toJSONObject turns a subset of it into JSON, and as a
 * Parcelable it is written by writeToParcel and rebuilt by readFromParcel, which must handle the
 * same fields in the same order after the base class's fields. Fields marked transient are left
 * out of Java and Gson serialization, yet some of them, such as location, moveType and appType,
 * are still carried in the parcel.
 */
package com.pp.sdk.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.pp.sdk.foundation.codec.HexGzipUtil;
import com.pp.sdk.foundation.http.handler.JsonConvertible;
import com.pp.sdk.foundation.system.PackageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 已经安装的应用
 */
public class PPLocalAppBean extends PPBaseLocalAppBean implements JsonConvertible {

    /**
     * 应用下载/更新时间：long<br>
     */
    public transient long updateTime;

    /**
     * 签名信息
     */
    public String signature = "";

    /**
     * 安装位置
     */
    public transient int location;

    public transient int moveType;

    public transient String rff = "";

    public transient String zff = "";

    /**
     * 是否是系统应用
     */
    public transient int appType;
    
    public transient String spaceSizeStr;
    public transient String lastUseTimeStr;
    public transient boolean needShowInLowUse;
    public transient long useDays;

    public PPLocalAppBean() {
    }

    public PPLocalAppBean(Context context, PackageInfo info) {
        resetBean(context, info);
    }

    /**
     * 把包信息复制到此实体中
     */
    public void resetBean(Context context, PackageInfo info) {
        packageName = info.packageName;
        versionCode = info.versionCode;
        versionName = TextUtils.isEmpty(info.versionName) ? "" : info.versionName;
        apkPath = TextUtils.isEmpty(info.applicationInfo.sourceDir) ? "" : info.applicationInfo.sourceDir;
        // File.length returns 0 when the path does not exist, so a missing APK gives a size of 0
        // rather than an error.
        size = new File(apkPath).length();
        // Any Throwable from these lookups is only printed; steps after the failing one are
        // skipped, so a failure in getInstallLocation, for example, leaves appType, sizeStr and
        // signature with their previous values.
        try {
            updateTime = PackageUtils.getLastUpdateTime(context, packageName);
            location = PackageUtils.getInstallLocation(info);
            appType = PackageUtils.getAppType(info);
            sizeStr = Formatter.formatFileSize(context, size);
            signature = HexGzipUtil.toHex(PackageUtils.getSignatureMd5(info));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*****************使用transient排除系列化**********************/
    private transient PPUpdateAppBean updateAppBean;

    public PPUpdateAppBean getUpdateBean() {
        return updateAppBean;
    }

    public void setUpdateBean(PPUpdateAppBean bean) {
        this.updateAppBean = bean;
    }

    /**
     * True once setUpdateBean has been given a non-null update record.
     */
    public boolean needUpdate() {
        return updateAppBean != null;
    }
    @Override
    public JSONObject toJSONObject() {
        // A raw Map lets mixed value types go straight into the JSONObject; appType is sent under
        // the key isSystemApp and updateTime as installedTime.
        Map packageInfo = new HashMap();
        packageInfo.put("packageName", packageName);
        packageInfo.put("versionName", versionName);
        packageInfo.put("versionCode", versionCode);
        packageInfo.put("signature", signature);
        packageInfo.put("isSystemApp", appType);
        packageInfo.put("installedTime", updateTime);
        packageInfo.put("RFF", rff);
        packageInfo.put("ZFF", zff);
        return new JSONObject(packageInfo); 
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields come first; rff, zff and the display fields are not written, so after a
        // round trip they hold their defaults.
        super.writeToParcel(dest, flags);
        dest.writeLong(updateTime);
        dest.writeString(signature);
        dest.writeInt(location);
        dest.writeInt(moveType);
        dest.writeInt(appType);
        dest.writeParcelable(updateAppBean, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<PPLocalAppBean> CREATOR = new Parcelable.Creator<PPLocalAppBean>() {

        @Override
        public PPLocalAppBean createFromParcel(Parcel source) {
            PPLocalAppBean item = new PPLocalAppBean();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public PPLocalAppBean[] newArray(int size) {
            return new PPLocalAppBean[size];
        }
    };
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        updateTime = in.readLong();
        signature = in.readString();
        location = in.readInt();
        moveType = in.readInt();
        appType = in.readInt();
        updateAppBean = in.readParcelable(getClass().getClassLoader());
    }

}
