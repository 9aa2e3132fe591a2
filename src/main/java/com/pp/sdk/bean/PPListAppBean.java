/*
 * App list bean with category, rating, description, recommendation and flag fields; SerializedName
 * maps the Gson names that differ from the field names. It moves between components as a Parcel:
 * writeToParcel writes the parent's fields and then twelve more values, and readFromParcel reads
 * them back in the same sequence.
 */
package com.pp.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 数据中提取的必要信息：bean
 */
public class PPListAppBean extends PPAppBean {

    /**
     * 应用类别
     */
    public int categoryId;
    /**
     * 应用类别
     */
    public String categoryName;
    /**
     * 应用下载/更新时间：long<br>
     */
    public long updateTime;
    /**
     * 评论数
     */
    public int commentCount;
    /**
     * 星级:float
     */
    @SerializedName("score")
    public float rating;
    /**
     * 应用介绍：String
     */
    public String appDesc;
    /**
     * 更新日志：String
     */
    @SerializedName("verDesc")
    public String updateDesc;
    /**
     * 热点标志位
     */
    @SerializedName("hotLevel")
    public int popFlag;
    /**
     * 礼包标志
     */
    public int giftFlag;

    /**
     * 是否有礼包
     */
    public boolean hasGift() {
        // Only a giftFlag of exactly 1 means the app has a gift; 0 or any other value gives false.
        return giftFlag == 1 ? true : false;
    }
    /**
     * 编辑推荐
     */
    @SerializedName("editorRecommend")
    public String recommend;

    /**
     * 八方推荐
     */
    public String eightRecommend;

    /**
     * 检测道理的标志位
     */
    @SerializedName("checkStatus")
    public int detectFlag;

    @Override
    public String toString() {
        // Builds a one-line bracketed debug string of the listed fields.
        return "PPListAppBean [categoryId=" + categoryId
                + ", categoryName=" + categoryName
                + ", updateTime=" + updateTime
                + ", commentCount=" + commentCount
                + ", rating=" + rating
                + ", versionId=" + versionId
                + ", appDesc=" + appDesc
                + ", updateDesc=" + updateDesc
                + ", popFlag=" + popFlag
                + ",recommend=" + recommend
                + ", eightRecommend=" + eightRecommend
                + ", detectFlag=" + detectFlag
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read by position, so a value added here must be read at the same place in
        // readFromParcel, or every later value shifts.
        super.writeToParcel(dest, flags);
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeLong(updateTime);
        dest.writeInt(commentCount);
        dest.writeFloat(rating);
        dest.writeInt(versionId);
        dest.writeString(appDesc);
        dest.writeString(updateDesc);
        dest.writeInt(popFlag);
        dest.writeString(recommend);
        dest.writeString(eightRecommend);
        dest.writeInt(detectFlag);
    }

    public static final Parcelable.Creator<PPListAppBean> CREATOR = new Parcelable.Creator<PPListAppBean>() {

        @Override
        public PPListAppBean createFromParcel(Parcel source) {
            // Creates an empty bean and lets readFromParcel restore its fields from the parcel.
            PPListAppBean item = new PPListAppBean();
            item.readFromParcel(source);
            return item;
        }

        @Override
        public PPListAppBean[] newArray(int size) {
            // Gives the Parcelable framework an array of the requested size for this bean type.
            return new PPListAppBean[size];
        }
    };
    @Override
    public void readFromParcel(Parcel in) {
        // The parent's fields come first, matching super.writeToParcel, before this class's
        // values.
        super.readFromParcel(in);
        categoryId = in.readInt();
        categoryName = in.readString();
        updateTime = in.readLong();
        commentCount = in.readInt();
        rating = in.readFloat();
        versionId = in.readInt();
        appDesc = in.readString();
        updateDesc = in.readString();
        popFlag = in.readInt();
        recommend = in.readString();
        eightRecommend = in.readString();
        detectFlag = in.readInt();
    }

}
