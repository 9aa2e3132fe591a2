/*
 * Base fields that identify a server-side resource: a unique id, a resource id, a name and a type
 * byte.
 */
package com.pp.sdk.bean;

/**
 * 服务端资源
 */
public class PPBaseRemoteResBean extends PPBaseBean {

    public long uniqueId;

    public int resId;

    public String resName;

    public byte resType;
}
