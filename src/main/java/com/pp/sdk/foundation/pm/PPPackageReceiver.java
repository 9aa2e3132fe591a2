/*
 * Registers a receiver at runtime for package added, removed and changed broadcasts and forwards
 * each one to a single PackageListener, with the package name taken from the intent's package:
 * URI. Each addListener call registers a new receiver instance on the given context and keeps no
 * reference to it.
 */
package com.pp.sdk.foundation.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 运行时注册的应用安装/卸载/变更广播接收器
 */
public class PPPackageReceiver extends BroadcastReceiver {
    private final PackageListener listener;

    public interface PackageListener {
        void onPackageAdded(String packageName, boolean replacing);

        void onPackageChanged(String packageName);

        void onPackageRemoved(String packageName, boolean replacing);
    }

    private PPPackageReceiver(PackageListener listener) {
        this.listener = listener;
    }

    public static void addListener(Context context, PackageListener listener) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry data URIs such as package:com.example.app; a filter without the
        // package scheme would match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(new PPPackageReceiver(listener), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getSchemeSpecificPart strips the scheme, so package:com.example.app gives
        // com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();
        // EXTRA_REPLACING is true for the remove and add pair sent during an update, and defaults
        // to false when it is absent.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            listener.onPackageAdded(packageName, replacing);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            listener.onPackageRemoved(packageName, replacing);
        } else {
            listener.onPackageChanged(packageName);
        }
    }
}
