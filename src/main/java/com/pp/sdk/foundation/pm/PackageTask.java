/*
 * Describes one package operation for LocalAppManager: install (type 1), uninstall (type 2) or
 * copy then install (type 6), plus display and update metadata. Instances come only from the
 * static factories, which build on each other: newTask sets common fields, and createTask,
 * createTaskWithId and createFullTask add file, id and resource data. Equality is by package name.
 */
package com.pp.sdk.foundation.pm;

import android.text.TextUtils;

public class PackageTask {
    public String description;
    public String extra;
    public String filePath;
    public long taskId;
    /**
     * Set only by createTaskWithFile. dispatchReadyTask continues a copy only when it is true.
     */
    private boolean ready;
    public boolean verified;
    public String packageName;
    public String label;
    public String versionName;
    public int versionCode;
    public int type;
    public boolean silent;
    public boolean updateOnly;
    public boolean forceUpdate;
    public boolean deleted;
    public boolean autoInstall;
    public int resourceType = -1;
    public int resourceSubtype = -1;
    /**
     * When false, LocalAppManager leaves tasksByPackage untouched after status events and
     * re-broadcasts the current state instead of 105.
     */
    public boolean notifyEnabled = true;

    /**
     * Install task to submit after this uninstall completes; set by createLinkedTask.
     */
    PackageTask parentTask;
    public int state = 141;

    private PackageTask() {
    }

    public boolean isReady() {
        return this.ready;
    }

    private static PackageTask newTask(String packageName, String label, String versionName, int versionCode, int type) {
        PackageTask packagetask = new PackageTask();
        packagetask.packageName = packageName;
        packagetask.label = label;
        packagetask.versionName = versionName;
        packagetask.versionCode = versionCode;
        packagetask.type = type;
        return packagetask;
    }

    public static PackageTask createTask(String packageName, String label, String filePath, String versionName, int versionCode) {
        PackageTask packagetask = newTask(packageName, label, versionName, versionCode, 1);
        // A null or empty path is stored as an empty string.
        packagetask.filePath = TextUtils.isEmpty(filePath) ? "" : filePath;
        return packagetask;
    }

    public static PackageTask createFullTask(long taskId, String packageName, String label, String filePath, String versionName, int versionCode, String description, int resourceType, int resourceSubtype) {
        PackageTask packagetask = createTaskWithId(taskId, packageName, label, filePath, versionName, versionCode);
        packagetask.description = description;
        packagetask.resourceType = resourceType;
        packagetask.resourceSubtype = resourceSubtype;
        return packagetask;
    }

    public static PackageTask createTaskWithId(long taskId, String packageName, String label, String filePath, String versionName, int versionCode) {
        PackageTask packagetask = createTask(packageName, label, filePath, versionName, versionCode);
        packagetask.taskId = taskId;
        return packagetask;
    }

    public static PackageTask createUninstallTask(String packageName, String label, String versionName, int versionCode) {
        return newTask(packageName, label, versionName, versionCode, 2);
    }

    public static PackageTask createTaskWithFile(long taskId, String packageName, String label, String versionName, int versionCode, String filePath, boolean verified) {
        PackageTask packagetask = newTask(packageName, label, versionName, versionCode, 6);
        packagetask.taskId = taskId;
        packagetask.filePath = filePath;
        packagetask.ready = verified;
        return packagetask;
    }

    /**
     * Returns the uninstall task, not the install. Submitting it uninstalls first, and
     * LocalAppManager adds the parent install once the package is removed.
     */
    public static PackageTask createLinkedTask(long taskId, String packageName, String label, String filePath, String versionName, int versionCode, String description, int resourceType, int resourceSubtype) {
        PackageTask packagetask = createFullTask(taskId, packageName, label, filePath, versionName, versionCode, description, resourceType, resourceSubtype);
        PackageTask uninstallTask = createUninstallTask(packageName, label, versionName, versionCode);
        uninstallTask.parentTask = packagetask;
        return uninstallTask;
    }

    @Override
    public boolean equals(Object other) {
        // A String is compared with packageName and a PackageTask by its packageName. For a
        // Runnable the check goes to that object's equals, and anything else falls back to
        // identity.
        return other instanceof String ? packageName.equals(other) : other instanceof PackageTask ? packageName.equals(((PackageTask) other).packageName) : other instanceof Runnable ? other.equals(this) : super.equals(other);
    }
}
