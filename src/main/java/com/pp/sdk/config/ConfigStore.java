/*
 * Keeps key-value settings in a Java Properties file. The constructor loads the file into memory
 * once, and the whole set is written back after each change. Subclasses choose the file name,
 * internal or external storage, and whether getString first saves an empty value when a lookup
 * matches its default. setValue and setValues update memory, call the onPropertiesChanged hook,
 * then save, while getString and getBoolean read only from memory.
 */
package com.pp.sdk.config;

import android.text.TextUtils;

import com.pp.sdk.bean.PPConfigBean;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public abstract class ConfigStore {

    /**
     * This is the in-memory copy; every save writes the whole set, including keys that getString
     * added only in memory.
     */
    protected Properties properties;

    protected ConfigStore() {
        // This runs before subclass field initializers, so the overridden getConfigFileName and
        // useInternalStorage must not rely on subclass fields.
        properties = loadProperties();
    }

    protected Properties loadProperties() {
        Properties properties = new Properties();
        // Passing false means a missing file is not created and an empty Properties is returned.
        File configFile = getConfigFile(false);
        if (configFile != null & configFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(configFile);
                properties.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return properties;
    }

    private boolean saveProperties(final Properties properties) {
        File configFile = getConfigFile(true);
        if (configFile != null) {
            FileOutputStream out = null;
            try {
                // Truncates the file and rewrites every key, with the comment text as a header
                // line.
                out = new FileOutputStream(configFile);
                properties.store(out, "config value");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            return false;
        }
    }

    public String getVersion() {
        String version = properties.getProperty("key_version");
        // A missing or empty key_version gives "" rather than null.
        return TextUtils.isEmpty(version) ? "" : version;
    }

    public boolean setValue(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            properties.put(key, value);
            // The hook runs before the save, so any changes it makes to properties are written
            // too.
            onPropertiesChanged(properties);
            return saveProperties(properties);
        }
        return false;
    }

    public boolean setValues(List<PPConfigBean> subConfigs) {
        if (subConfigs == null || subConfigs.isEmpty())
            return false;
        boolean isValueModified = false;
        final int n = subConfigs.size();
        // Walks from the end, so when valid entries share a key, the one earlier in the list is
        // put last and wins.
        for (int i = n - 1; i >= 0; --i) {
            PPConfigBean config = subConfigs.get(i);
            if (config.isInValid())
                continue;
            isValueModified = true;
            properties.put(config.key, config.value);
        }
        // Called even when every entry is invalid; a save happens only if at least one entry was
        // applied.
        onPropertiesChanged(properties);
        if (isValueModified && saveProperties(properties))
            return true;
        return false;
    }

    protected void onPropertiesChanged(final Properties properties) {
    }

    public String getString(String key, String defaultValue) {
        if (properties != null) {
            // edited is the stored value, or defaultValue when the key is absent.
            final String edited = properties.getProperty(key, defaultValue);
            // Example: key absent, default "a", so edited is "a"; with shouldResetOnChange the key
            // is saved as "", then set back to "a" in memory only.
            if (!TextUtils.isEmpty(edited) && edited.equals(defaultValue)) {
                if (shouldResetOnChange()) {
                    // 与默认值相同时，按需先以空值保存一次
                    properties.setProperty(key, "");
                    saveProperties(properties);
                }
                properties.setProperty(key, defaultValue);
            }
            // An empty stored value falls back to defaultValue.
            if (!TextUtils.isEmpty(edited)) {
                return edited;
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        boolean ret = defaultValue;
        if (properties != null) {
            try {
                // Boolean.valueOf is true only for "true" in any case; other stored text such as
                // "1" reads as false.
                ret = Boolean.valueOf(getString(key, defaultValue + ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    protected abstract boolean useInternalStorage();

    protected String getConfigPath() {
        String path = "";
        if (useInternalStorage()) {
            path = AppRuntime.getAppContext().getFilesDir().getAbsolutePath();
        } else {
            path = StorageUtils.getExternalStoragePath();
            if (TextUtils.isEmpty(path)) {
                path = AppRuntime.getAppContext().getFilesDir().getAbsolutePath();
            }
        }
        // The file name is appended with no separator added.
        return path + getConfigFileName();
    }

    private File getConfigFile(boolean createFileIfNotExits) {
        final String configPath = getConfigPath();
        File file = new File(configPath);
        // Without the create flag, a File is returned even if it does not exist; loadProperties
        // checks exists().
        if (!file.exists() && createFileIfNotExits) {
            try {
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    // mkdir creates only the last directory level.
                    dir.mkdir();
                }
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // A null result makes saveProperties return false.
                file = null;
            }
        }
        return file;
    }

    protected abstract String getConfigFileName();

    protected abstract boolean shouldResetOnChange();
}
