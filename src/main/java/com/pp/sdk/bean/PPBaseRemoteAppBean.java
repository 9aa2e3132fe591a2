/*
 * Adds package, version, byte size and download-count fields to PPBaseRemoteResBean, with sizeStr
 * and dCountStr holding text forms next to the raw numbers.
 */
package com.pp.sdk.bean;

/**
 * 服务端应用
 */
public class PPBaseRemoteAppBean extends PPBaseRemoteResBean {

    public String packageName;

    public String versionName;

    public int versionCode;

    public int versionId;

    public long size;

    public String sizeStr;

    public int dCount;

    public String dCountStr;
}
