/*
 * Remote app record that adds icon, download and report URLs to the inherited resource and version
 * fields, and can cross process boundaries as a Parcelable. writeToParcel and readFromParcel share
 * one fixed field order that must stay in step. isSendedVUrl is transient and is not parcelled, so
 * it is false on the receiving side.
 */
package com.pp.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pp.sdk.stat.core.RandomHolder;

/**
 * 应用：bean
 */
public class PPAppBean extends PPBaseRemoteAppBean implements Parcelable {

    public String iconUrl;

    public String dUrl;

    /** 业务接入的展示、点击、下载完成、安装完成上报地址 */
    public String vurl;

    public String curl;

    public String dfUrl;

    public String iurl;

    public String feedbackParameter;

    /** 是否已发送vurl，不用系列化 */
    public transient boolean isSendedVUrl;

    public CharSequence createShowContent() {
        // The shown content is just the size text inherited from PPBaseRemoteAppBean.
        return sizeStr;
    }

    public PPUrlBean getRandomUrl() {
        // nextInt(2) gives even odds: 0 returns the icon URL tagged with type 2, and 1 returns the
        // download URL tagged with type 1.
        return RandomHolder.getRandom().nextInt(2) == 0 ? new PPUrlBean((byte) 2, iconUrl) : new PPUrlBean((byte) 1, dUrl);
    }

    /** 是否业务接入的应用 */
    public boolean isBusinessApp() {
        // Either report URL is enough; TextUtils.isEmpty treats null the same as an empty string.
        return !TextUtils.isEmpty(vurl) || !TextUtils.isEmpty(curl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the order readFromParcel reads, so a new field must be added
        // at the same position in both methods.
        dest.writeLong(uniqueId);
        dest.writeInt(resId);
        dest.writeString(resName);
        dest.writeByte(resType);
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeLong(size);
        dest.writeString(sizeStr);
        dest.writeInt(dCount);
        dest.writeString(dCountStr);
        dest.writeString(iconUrl);
        dest.writeString(dUrl);
        dest.writeString(vurl);
        dest.writeString(curl);
        dest.writeString(dfUrl);
        dest.writeString(iurl);
        dest.writeString(feedbackParameter);
    }

    public void readFromParcel(Parcel in) {
        // Inherited fields from PPBaseRemoteResBean and PPBaseRemoteAppBean come first, then this
        // class's URLs, matching writeToParcel.
        uniqueId = in.readLong();
        resId = in.readInt();
        resName = in.readString();
        resType = in.readByte();
        packageName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        size = in.readLong();
        sizeStr = in.readString();
        dCount = in.readInt();
        dCountStr = in.readString();
        iconUrl = in.readString();
        dUrl = in.readString();
        vurl = in.readString();
        curl = in.readString();
        dfUrl = in.readString();
        iurl = in.readString();
        feedbackParameter = in.readString();
    }
}
