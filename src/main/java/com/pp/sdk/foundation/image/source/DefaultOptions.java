/*
 * Lazily created, synchronized singleton of NetworkState that serves as the default settings for
 * network icons.
 */
package com.pp.sdk.foundation.image.source;

/**
 * 网络图标的默认配置
 */
public class DefaultOptions extends NetworkState {
    private static DefaultOptions defaults;

    public static synchronized DefaultOptions getDefaults() {
        if (defaults == null) {
            defaults = new DefaultOptions();
        }
        return defaults;
    }
}
