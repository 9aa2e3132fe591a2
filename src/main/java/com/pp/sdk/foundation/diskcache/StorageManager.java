/*
 * Picks one process-wide storage root for disk caches and pushes it to registered listeners: a
 * "disk" folder in the external app cache when media is mounted, otherwise one in the internal
 * cache if at least 5 MiB is usable, else NONE. A "journal" file marks an external root this
 * manager set up, and a root without it is emptied at startup. checkStorage and fallbackToRom then
 * react to a vanished directory or an unmounted card by recreating the directory (onReset) or
 * switching to internal storage (onLocationChanged), and notifyWriteError relays out-of-space
 * errors as onStorageFull. The chosen directory is stored on the enum constant itself.
 */
package com.pp.sdk.foundation.diskcache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageManager {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile StorageManager instance;
    private final int cacheVersion = 1;
    private List<StorageListener> listeners = new ArrayList<StorageListener>(5);
    private int modCount = 0;
    private StorageLocation location;
    private Context context;

    /**
     * Callbacks run while the manager's lock is held, on whichever thread triggered them.
     */
    public interface StorageListener {
        void onLocationChanged(StorageLocation location);

        void onReset();

        void onStorageFull();
    }

    /**
     * Storage is chosen once, on the first getInstance call.
     */
    private StorageManager() {
        context = AppRuntime.getAppContext();
        initStorage();
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();
                }
            }
        }

        return instance;
    }

    /**
     * When external storage wins, the internal "disk" folder is emptied. The internal root never
     * gets a journal and findRomLocation empties it anyway, so internal cache files do not survive
     * a restart.
     */
    private void initStorage() {
        location = findSdCardLocation();
        if (location == StorageLocation.NONE) {
            location = findRomLocation();
        }

        if (location == StorageLocation.SDCARD) {
            clearRomCache(context);
        }

        if (location != null) {
            File dir = location.dir;
            File journal = new File(dir + File.separator + "journal");
            if (!journal.exists()) {
                deleteRecursively(dir);
                if (location == StorageLocation.SDCARD) {
                    createJournal(journal);
                }
            }
        }
    }

    /**
     * No free-space check is made here, unlike the internal path.
     */
    private StorageLocation findSdCardLocation() {
        File dir = getSdCacheDir(context);
        if (dir == null) {
            return StorageLocation.NONE;
        } else {
            File diskDir = new File(dir, "disk");
            diskDir.mkdirs();
            StorageLocation.SDCARD.dir = diskDir;
            return StorageLocation.SDCARD;
        }
    }

    @SuppressLint("NewApi")
    private StorageLocation findRomLocation() {
        File cacheRoot = getInternalCacheRoot(context);

        File dir = new File(cacheRoot, "disk");
        deleteRecursively(dir);
        makeDirectory(dir);

        if (dir.getUsableSpace() < 5 * 1024 * 1024) {
            return StorageLocation.NONE;
        } else {
            StorageLocation.ROM.dir = dir;
            return StorageLocation.ROM;
        }
    }

    private static void clearRomCache(Context context) {
        File cacheRoot = getInternalCacheRoot(context);
        deleteRecursively(new File(cacheRoot, "disk"));
    }

    /**
     * A failure to create the journal is only printed.
     */
    private synchronized void createJournal(File journal) {
        if (journal != null) {
            try {
                journal.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new listener is told the current location at once; duplicates are not checked, so adding
     * one twice means double callbacks.
     */
    public synchronized void addListener(StorageListener listener) {
        listeners.add(listener);
        listener.onLocationChanged(location);
    }

    public synchronized void removeListener(StorageListener listener) {
        listeners.remove(listener);
    }

    /**
     * getExternalCacheDir may return null; makeDirectory ignores null.
     */
    private File getSdCacheDir(Context context) {
        File dir;
        if (isSdCardMounted()) {
            dir = getExternalCacheRoot(context);
            makeDirectory(dir);
            return dir;
        }
        return null;
    }

    /**
     * Creates at most one missing parent level, unlike mkdirs.
     */
    private static void makeDirectory(File dir) {
        if (dir != null && !dir.exists()) {
            File parent = dir.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdir();
            }

            dir.mkdir();
        }
    }

    public static File getExternalCacheRoot(Context context) {
        return context.getExternalCacheDir();
    }

    public static File getInternalCacheRoot(Context context) {
        return context.getCacheDir();
    }

    /**
     * Deletes the contents but not dir itself; an OutOfMemoryError from listing is printed and
     * treated as an empty folder.
     */
    public static void deleteRecursively(File dir) {
        File[] files = null;
        if (dir == null) {
            return;
        }

        try {
            files = dir.listFiles();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (files != null) {
            for (int i = files.length - 1; i >= 0; --i) {
                File file = files[i];
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                file.delete();
            }
        }
    }

    /**
     * If the card is mounted but the root is gone, it recreates the root and journal and resets
     * listeners. If the card is unmounted, it switches to internal storage and reports the new
     * location. If the internal root is gone, it recreates it and resets listeners.
     */
    public void checkStorage() {
        int omc = modCount;
        synchronized (this) {
            if (modCount > omc) {
                return;
            }

            File dir = location.dir;
            if (location == StorageLocation.SDCARD) {
                if (isSdCardMounted()) {
                    if (!dir.exists()) {
                        dir.mkdir();
                        createJournal(new File(dir + File.separator + "journal"));
                        notifyCacheReset();
                    }
                } else {
                    // Clearing the external constant's dir means its getDir returns null after the
                    // switch.
                    location.dir = null;
                    location = findRomLocation();
                    createJournal(new File(location.dir + File.separator + "journal"));
                    notifyLocationChanged();
                }
            } else if (location == StorageLocation.ROM && !dir.exists()) {
                dir.mkdir();
                notifyCacheReset();
            }
        }
    }

    /**
     * Switches unconditionally, without checking mount state.
     */
    public synchronized void fallbackToRom() {
        location.dir = null;
        location = findRomLocation();
        notifyLocationChanged();
    }

    /**
     * errorInfo is not passed on; every listener, and so every cache, gets onStorageFull and
     * halves its own limit.
     */
    public synchronized void notifyWriteError(String errorInfo) {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onStorageFull();
        }
    }

    /**
     * Walking from the last index lets a listener remove itself during its callback without
     * another being skipped.
     */
    private void notifyLocationChanged() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onLocationChanged(location);
        }
    }

    private void notifyCacheReset() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onReset();
        }
    }

    private static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return state == null ? false : state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * dir is shared mutable state on each constant: it is set when that location is chosen and
     * nulled when it is abandoned, and NONE's stays null.
     */
    public enum StorageLocation {
        ROM, SDCARD, NONE;

        File dir;

        public File getDir() {
            return dir;
        }
    }
}
