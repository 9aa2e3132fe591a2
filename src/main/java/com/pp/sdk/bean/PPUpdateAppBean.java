/*
 * Describes an available update for an installed app, with fields read from JSON by name through
 * Gson's @SerializedName plus transient display and ranking state. It adds old and new version
 * text, patch download data and the rff and zff values to the app bean, moves them through a
 * Parcel in a fixed order after the base fields, and exposes JSON holding only package name and
 * version code. createShowContent builds the version-change label, and getRandomUrl picks one of
 * up to three URLs at random.
 */
package com.pp.sdk.bean;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.pp.sdk.foundation.http.handler.JsonConvertible;
import com.google.gson.annotations.SerializedName;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.stat.core.RandomHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 有可更新的应用：bean
 */
public class PPUpdateAppBean extends PPAppBean implements JsonConvertible {

    private static final long serialVersionUID = -3371692444493384419L;

    /**
     * 在手机上安装的版本号：String
     */
    public String oldVersion;

    /**
     * 更新版本描述：String
     */
    @SerializedName("verDesc")
    public String updateVersionDesc;

    /**
     * 检测道理的标志位
     */
    @SerializedName("checkStatus")
    public int detectFlag;

    /**
     * 重要更新，非0为是
     */
    @SerializedName("isSignificant")
    public int isImportantUpdate;

    /**
     * 不用系列化
     */
    public transient int maxHeight;

    /**
     * 是否使用过setmaxheight，不用系列化
     */
    public transient boolean isMaxHeightSetted;

    /**
     * 是否已经WIFI下载过了
     */
    public transient boolean mWifiUpdated;

    /**
     * 应用下载/更新时间：long
     */
    public long updateTime;
    
    public transient int mDownloadRank;
    
    public transient int mAppUsageType;
    
    /**
     * 是否是系统应用
     */
    public transient int appType;
    
    public transient boolean hasIncrementalUpdate = false;
    
    @SerializedName("md5")
    public String md5;
    
    /**
     * 补丁包列表
     */
    @SerializedName("patchFileList")
    public String patchFileList;
    
    /**
     * 补丁包下载专用
     */
    @SerializedName("patchUrl")
    public String patchUrl;
    
    /**
     * 补丁包大小
     */
    @SerializedName("patchSize")
    public int patchSize;
   
    @SerializedName("rff")
    public String rff;
    
    @SerializedName("zff")
    public String zff;
    
    /**
     * Any nonzero value counts as important, so 2 returns true and 0 returns false.
     */
    public boolean isImportantUpdate() {
        return isImportantUpdate == 0 ? false : true;
    }

    @Override
    public String toString() {
        return "PPUpdateAppBean [oldVersion=" + oldVersion
                + ", updateVersionDesc=" + updateVersionDesc
                + ", detectFlag=" + detectFlag
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // isImportantUpdate, updateTime and the transient fields are not parcelled, so they come
        // back as 0 or false on the other side; readFromParcel must read in this exact order.
        super.writeToParcel(dest, flags);
        
        dest.writeString(oldVersion);
        dest.writeString(updateVersionDesc);
        dest.writeInt(detectFlag);
        dest.writeString(md5);
        
        dest.writeString(patchFileList);
        dest.writeString(patchUrl);
        dest.writeInt(patchSize);
        dest.writeString(rff);
        dest.writeString(zff);
    }

    public static final Parcelable.Creator<PPUpdateAppBean> CREATOR = new Parcelable.Creator<PPUpdateAppBean>() {

        @Override
        public PPUpdateAppBean createFromParcel(Parcel source) {
            PPUpdateAppBean item = new PPUpdateAppBean();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public PPUpdateAppBean[] newArray(int size) {
            return new PPUpdateAppBean[size];
        }
    };
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        
        oldVersion = in.readString();
        updateVersionDesc = in.readString();
        detectFlag = in.readInt();
        md5 = in.readString();
        
        patchFileList = in.readString();
        patchUrl = in.readString();
        patchSize = in.readInt();
        rff = in.readString();
        zff = in.readString();
    }

    @Override
    public CharSequence createShowContent() {
        // When either version is null the text still formats and shows null, e.g. "null → 2.0".
        if (null == oldVersion || null == versionName) {
            return String.format("%1$s → %2$s", oldVersion, versionName);
        }
        final String STR_TRIGER = "→";
        // Matching version names, ignoring case, are shown with version codes to tell builds
        // apart: installed code 12 and new code 13 for "1.2" give "1.2(12) → 1.2(13)". The
        // installed code is looked up from the package manager and falls back to 0 if the package
        // is not found.
        if (oldVersion.equalsIgnoreCase(versionName)) {
            int installedVcode = 0;
            PackageInfo info = PackageUtils.getPackageInfo(AppRuntime.getAppContext(), packageName);
            if (null != info) {
                installedVcode = info.versionCode;
            }
            return String.format("%1$s(%2$s) " + STR_TRIGER + " %3$s(%4$s)", oldVersion, installedVcode, versionName,
                    versionCode);
        } 
        // Otherwise only the two names are shown, e.g. "1.1 → 1.2".
        return String.format("%1$s " + STR_TRIGER + " %2$s", oldVersion, versionName);


    }

    @Override
    public JSONObject toJSONObject() {
        Map item = new HashMap();
        item.put("packageName", packageName);
        item.put("versionCode", versionCode);

        return new JSONObject(item);
    }
    
    @Override
    public PPUrlBean getRandomUrl() {
        PPUrlBean bean = null;
        // nextInt(3) yields 0, 1 or 2 as the starting case, and a null URL falls through to the
        // next case. A start of 0 with iconUrl null but dUrl set returns a bean for dUrl, while a
        // start of 2 with patchUrl null returns null.
        int ran = RandomHolder.getRandom().nextInt(3);
        // 为空时依次落到下一个地址
        switch (ran) {
        case 0:
            if (null != iconUrl) {
                bean = new PPUrlBean((byte) 2,
                        iconUrl);
                break;
            }
        case 1:
            if (null != dUrl) {
                bean = new PPUrlBean((byte) 1,
                        dUrl);
                break;
            }
        case 2:
            if (null != patchUrl) {
                bean = new PPUrlBean((byte) 1, patchUrl);
                break;
            }
        default:
            break;
        }
        return bean;
    }
}
