/*
 * Pairs a URL with a byte type code, both set in the constructor.
 */
package com.pp.sdk.bean;

public class PPUrlBean {
    public byte type;
    public String url;
    public PPUrlBean(byte type, String url) {
        this.type = type;
        this.url = url;
    }
}
