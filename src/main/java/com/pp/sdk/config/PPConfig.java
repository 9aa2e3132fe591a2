/*
 * Lazily created singleton ConfigStore. It answers the store's three hooks: use internal storage,
 * store the settings in pp_config.properties, and do not reset on change.
 */
package com.pp.sdk.config;

/**
 * sdk的配置，保存在应用的files目录下
 */
public class PPConfig extends ConfigStore {

    private static PPConfig instance;

    public static synchronized PPConfig getInstance() {
        if (instance == null) {
            instance = new PPConfig();
        }
        return instance;
    }

    @Override
    protected boolean useInternalStorage() {
        return true;
    }

    @Override
    protected String getConfigFileName() {
        return "/pp_config.properties";
    }

    @Override
    protected boolean shouldResetOnChange() {
        return false;
    }
}
