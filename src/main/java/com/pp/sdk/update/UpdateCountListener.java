/*
 * Keeps the shared updatable-app count on AppStoreManager in step with update events and posts the
 * new count after every change.
 */
package com.pp.sdk.update;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.foundation.pm.LocalAppManager;

import java.util.List;

public class UpdateCountListener implements LocalAppManager.UpdateAppListener {
    @Override
    public void onUpdatesChanged(List<PPUpdateAppBean> updates) {
        // Adds to the running total instead of replacing it, so three new updates on a count of
        // two gives five.
        AppStoreManager.updatableAppCount += updates.size();
        AppStoreManager.postUpdatableAppCountChanged(AppStoreManager.updatableAppCount);
    }

    @Override
    public void onUpdateRemoved(PPUpdateAppBean app, boolean isUpdated) {
        // Keeps the count from dropping below zero.
        if (AppStoreManager.updatableAppCount >= 1) {
            AppStoreManager.updatableAppCount--;
        }
        AppStoreManager.postUpdatableAppCountChanged(AppStoreManager.updatableAppCount);
    }

    @Override
    public void onUpdateResult(final List<PPUpdateAppBean> updates, final int totalSize) {
        // A full result replaces the count, and a null list resets it to zero.
        AppStoreManager.updatableAppCount = updates == null ? 0 : updates.size();
        AppStoreManager.postUpdatableAppCountChanged(AppStoreManager.updatableAppCount);
    }
}
