/*
 * App bean shown in usage history, adding an update time and Parcel support on top of PPAppBean.
 * writeToParcel and readFromParcel first delegate to the parent, then handle versionId and
 * updateTime in the same order, so the two must stay in step.
 */
package com.pp.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 在使用历史时，界面展示的bean
 */
public class PPHistoryAppBean extends PPAppBean implements Serializable {

    private static final long serialVersionUID = 7899817787564793050L;
    /**
     * 应用下载/更新时间：long
     */
    public long updateTime;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(versionId);
        dest.writeLong(updateTime);
    }

    /**
     * 实现Parcelable必须实现的Creator接口
     */
    public static final Parcelable.Creator<PPHistoryAppBean> CREATOR = new Parcelable.Creator<PPHistoryAppBean>() {

        @Override
        public PPHistoryAppBean createFromParcel(Parcel source) {
            // Starts from an empty bean and fills it by reading the values in the order
            // writeToParcel wrote them.
            PPHistoryAppBean item = new PPHistoryAppBean();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public PPHistoryAppBean[] newArray(int size) {
            return new PPHistoryAppBean[size];
        }
    };
    @Override
    public String createShowContent() {
        // Prefixes the version name with v, so a versionName of 2.1 yields "v2.1".
        return String.format("v%1$s", versionName);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        versionId = in.readInt();
        updateTime = in.readLong();
    }
}
