/*
 * Bundles a request's source type, state type and a callback from RPPDTaskInfoManager into one
 * object with public, mutable fields.
 */
package com.pp.sdk.downloader.info;

import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;

public class RPPDRequestTaskInfo {
    public int sourceType;
    public int stateType;
    public RPPDTaskInfoManager.OnDRequestCallback callback;

    /**
     * Stores each argument unchecked, so a null callback stays null.
     */
    public RPPDRequestTaskInfo(int sourceType, int stateType, RPPDTaskInfoManager.OnDRequestCallback callback) {
        this.sourceType = sourceType;
        this.stateType = stateType;
        this.callback = callback;
    }
}
