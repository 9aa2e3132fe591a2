/*
 * Record of an installed app (package, version, APK path, size text, name, version code and byte
 * size) that is parcelled in one fixed order, which readFromParcel mirrors.
 */
package com.pp.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地应用
 */
public class PPBaseLocalAppBean extends PPBaseBean implements Parcelable {

    public String packageName;

    public String versionName;

    public String apkPath;

    public String sizeStr;

    public String name;

    public int versionCode;

    public long size;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go first, then versionCode and then size; readFromParcel must read the same
        // sequence or the fields shift.
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(apkPath);
        dest.writeString(sizeStr);
        dest.writeString(name);
        dest.writeInt(versionCode);
        dest.writeLong(size);
    }

    public void readFromParcel(Parcel in) {
        packageName = in.readString();
        versionName = in.readString();
        apkPath = in.readString();
        sizeStr = in.readString();
        name = in.readString();
        versionCode = in.readInt();
        size = in.readLong();
    }
}
