/*
 * Singleton whose status queries return fixed values: current code 0 and no package or task ever
 * present. Listeners can still be registered through addListener.
 */
package com.pp.sdk.foundation.install;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 静默安装管理。本SDK不做静默安装，所以没有进行中的静默安装任务
 */
public class InstallManager {

    public interface InstallListener {

        boolean onPackageEvent(int index, String packageName, String pkgName);

        boolean onTaskMessage(long taskId, String message);

        boolean onTaskCodeChanged(long taskId, int code);

        boolean onTaskResult(long taskId, String result);
    }

    private static final InstallManager instance = new InstallManager();

    /**
     * A copy-on-write list lets listeners be added from any thread while other threads iterate a
     * stable snapshot.
     */
    private final List<InstallListener> listeners = new CopyOnWriteArrayList<InstallListener>();

    public static InstallManager getInstance() {
        return instance;
    }

    public void addListener(InstallListener listener) {
        listeners.add(listener);
    }

    public int getCurrentCode() {
        return 0;
    }

    public boolean containsPackage(String packageName) {
        return false;
    }

    public boolean containsTask(long taskId) {
        return false;
    }
}
