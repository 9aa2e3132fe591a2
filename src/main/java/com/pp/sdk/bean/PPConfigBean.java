/*
 * Holds one configuration key/value pair; it is invalid if either the key or the value is null or
 * empty.
 */
package com.pp.sdk.bean;

import android.text.TextUtils;

/**
 * 配置信息
 */
public class PPConfigBean extends PPBaseBean {

    public String key;

    public String value;

    public boolean isInValid() {
        return TextUtils.isEmpty(key) || TextUtils.isEmpty(value);
    }
}
