/*
 * Default values for settings. DEFAULT_BITS holds keys 0 to 18 and is true only for 0, 2 and 6;
 * DEFAULT_INTS starts pp_version_code at 0.
 */
package com.pp.sdk.config;

import android.util.SparseBooleanArray;

import java.util.Collections;
import java.util.Map;

/**
 * 设置的默认值。位：0 移动网络下显示图片，2 安装后删除安装包，6 下载完成后自动安装，
 * 15 静默安装，17/18 删除任务时同时删除安装包
 */
public interface ConfigDefaults {

    /**
     * An instance initializer in an anonymous subclass fills all 19 keys once, when the interface
     * is loaded.
     */
    SparseBooleanArray DEFAULT_BITS = new SparseBooleanArray() {{
        for (int i = 0; i < 19; i++) {
            put(i, i == 0 || i == 2 || i == 6);
        }
    }};

    /**
     * singletonMap is immutable, so a put on it throws UnsupportedOperationException.
     */
    Map<String, Integer> DEFAULT_INTS = Collections.singletonMap("pp_version_code", 0);
}
