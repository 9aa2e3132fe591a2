/*
 * Keeps one process-wide holder of a secret key string, loaded once from the "ppsdk_pref"
 * preferences file when the first instance is built. setSecretKey changes only the in-memory copy,
 * so save must be called afterwards to write it back; apply writes it asynchronously.
 */
package com.pp.sdk.foundation.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the secret key in shared preferences.
 */
public class SecretStore {
    private static SecretStore instance;
    private SharedPreferences prefs;
    private String secretKey;

    public static SecretStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SecretStore.class) {
                // Checking again inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    instance = new SecretStore(context);
                }
            }
        }
        return instance;
    }

    private SecretStore(Context context) {
        secretKey = "";
        loadPrefs(context.getSharedPreferences("ppsdk_pref", 0));
    }

    private void loadPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        // When no key is stored, the empty string set in the constructor is kept.
        secretKey = prefs.getString("secret_key", secretKey);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("secret_key", secretKey);
        editor.apply();
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
