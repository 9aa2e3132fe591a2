/*
 * Keeps a size-limited cache of files in a directory that StorageManager chooses, indexing them by
 * key in a LinkedHashMap of Entry records along with a running total of their lengths. register
 * subscribes the cache, and each onLocationChanged rebuilds the index from the file names on disk.
 * Reads open committed ".n" files through openSnapshot. Writes go through edit, then an Editor's
 * stream into a ".t" or ".0" file, then commit or abort, which renames or deletes that file and
 * evicts entries from the head of the map until size is within maxSize. Write failures go to
 * handleWriteError, which may move storage, recreate the directory or halve maxSize through
 * onStorageFull.
 */
package com.pp.sdk.foundation.diskcache;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.pp.sdk.foundation.diskcache.StorageManager.StorageListener;
import com.pp.sdk.foundation.diskcache.StorageManager.StorageLocation;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class DiskCache implements StorageListener, Closeable {
    private final String path;
    /**
     * Iteration order is insertion order, or access order when the constructor flag is true;
     * trimToSize evicts from the head, so with access order the least recently used entry goes
     * first.
     */
    private final LinkedHashMap<String, Entry> entries;
    private File cacheDir;
    /**
     * Both limits are in the units returned by params.sizeOf; minSize is the floor at which
     * onStorageFull disables the cache.
     */
    private int maxSize, minSize;
    /**
     * Sum of Entry.length over the indexed entries, in sizeOf units.
     */
    private int size = 0;
    /**
     * NONE means disabled (see isDisabled); StorageManager callbacks, onStorageFull and close
     * change it.
     */
    private StorageLocation location = StorageLocation.NONE;
    protected DiskCacheParams params;
    /**
     * Only onStorageFull bumps this, so a thread that waited for the lock can tell that another
     * one already halved the limit.
     */
    private int modCount = 0;

    /**
     * The checks enforce 0 <= minSize <= maxSize and a non-empty name; for example max 10 with min
     * 20 throws. The cache stays disabled until register delivers a location.
     */
    public DiskCache(DiskCacheParams diskCacheParams, boolean accessOrder) {
        if (diskCacheParams == null) {
            throw new IllegalArgumentException("diskCacheParams=" + diskCacheParams);
        }
        maxSize = diskCacheParams.getMaxSize();
        minSize = diskCacheParams.getMinSize();
        path = diskCacheParams.getUniqueName();
        params = diskCacheParams;
        if (maxSize < 0 || minSize < 0 || maxSize < minSize ||
                path == null || path.length() <= 0) {
            throw new IllegalArgumentException("mMaxSize=" + maxSize +
                    ",minSize=" + minSize + ",mPath=" + path);
        }
        entries = new LinkedHashMap<String, Entry>(0, 0.75f, accessOrder);
    }

    /**
     * addListener calls onLocationChanged at once, so the index is loaded before this returns.
     */
    public void register() {
        StorageManager.getInstance().addListener(this);
    }

    /**
     * disk cache base on {@link StorageListener}
     */
    @Override
    public synchronized void onLocationChanged(StorageLocation location) {
        // The in-memory index is dropped before the new directory is read; files in the old
        // directory are left on disk.
        entries.clear();
        size = 0;
        this.location = location;
        if (location != StorageLocation.NONE) {
            File parent = this.location.getDir();
            if (parent != null) {
                cacheDir = new File(parent, path);

                if (cacheDir.exists()) {
                    loadEntries(cacheDir);
                } else {
                    cacheDir.mkdirs();
                }
            }
        }
    }

    @Override
    public synchronized void onReset() {
        // Called when StorageManager had to recreate a vanished directory, so no indexed file
        // still exists; cacheDir must already have been set by an earlier location change.
        cacheDir.mkdirs();
        entries.clear();
        size = 0;
    }

    @Override
    public void onStorageFull() {
        // modCount is read before the lock. If another onStorageFull finished while this one
        // waited, halving is skipped. Example with max 64 and min 10: successive calls give 32,
        // 16, then 8, and because 8 <= 10 the cache is disabled.
        int omc = modCount;
        synchronized (this) {
            if (modCount == omc && maxSize > minSize) {
                setMaxSize(maxSize / 2);
            }
            if (maxSize <= minSize) {
                location = StorageLocation.NONE;
            }
            ++modCount;
        }
    }

    /**
     * Lowering the limit evicts at once through trimToSize.
     */
    private synchronized void setMaxSize(int size) {
        maxSize = size;
        trimToSize(this);
    }

    /**
     * Only names of exactly 34 characters with the dot at index 32 and an 'n' or 't' extension are
     * kept, as type 1 or 2 and not editing; anything else is deleted, including ".0" files left by
     * unfinished edits. Lengths come from params.sizeOf, and files are visited from the end of
     * listFiles.
     */
    private void loadEntries(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (int i = files.length - 1; i >= 0; --i) {
                File file = files[i];

                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');

                int extType = 0;
                // valid file's name is a 32-length key + 2-length extension
                if (fileName.length() != 34 || dot != 32) {
                    file.delete();
                    continue;
                }

                // normal or temp file
                switch (fileName.charAt(dot + 1)) {
                    case 'n':
                        extType = 1;
                        break;
                    case 't':
                        extType = 2;
                        break;
                    default:
                        // delete invalid file
                        file.delete();
                        continue;
                }

                String key = fileName.substring(0, dot);
                int len = params.sizeOf(key, file);
                Entry entry = new Entry(key, len, (byte) extType);

                size += len;
                entries.put(key, entry);
            }
        }
    }

    /**
     * Returns null when the cache is disabled, the key is unknown or the key is being edited. It
     * opens the ".n" file whatever the entry type; if opening fails, the entry is dropped and
     * StorageManager rechecks storage. The caller must close the Snapshot.
     */
    public synchronized Snapshot openSnapshot(String key) {
        if (isDisabled()) {
            return null;
        }

        Entry entry = entries.get(key);
        if (entry == null || entry.editing) {
            return null;
        }

        File file = entry.getNormalFile();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            removeEntry(entry);
            return null;
        }

        return new Snapshot(key, inputStream);
    }

    /**
     * A new key gets a type-2 entry (".t", appended to) when editNewFile is true, otherwise type 3
     * (".0", overwritten). It is indexed with length 0 before any write. Null means the key is
     * disabled, already being edited or already committed (type 1), so each key has at most one
     * Editor.
     */
    public synchronized Editor edit(String key, boolean editNewFile) {
        if (isDisabled()) {
            return null;
        }

        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(key, editNewFile ? (byte) 2 : (byte) 3);
            entries.put(key, entry);
        } else if (entry.editing || entry.type == 1) {
            return null;
        }
        entry.editing = true;

        return new Editor(entry);
    }

    /**
     * Moves a finished entry from this cache into hostCache. On commit, commitFile renames the
     * file there as a normal entry; on success the entry and its length leave this cache, and on
     * failure a type-3 file is deleted while a type-2 one stays. Without commit, type 3 is
     * discarded and type 2 is measured again so its partial data can be appended to later.
     */
    public synchronized void completeEdit(String key, DiskCache hostCache, boolean commit) {
        Entry entry = entries.get(key);
        if (entry != null) {
            File file = entry.getFile();
            entry.editing = false;
            if (commit) {
                if (file.exists()) {
                    boolean success = commitFile(file, entry, hostCache, key);
                    if (success) {
                        size -= entry.length;
                        entries.remove(entry.key);
                    } else {
                        if (entry.type == 3) {
                            file.delete();
                            entries.remove(entry.key);
                        }
                    }
                } else {
                    entries.remove(entry.key);
                }

                trimToSize(this);
            } else {
                if (entry.type == 3) {
                    if (file.exists()) {
                        file.delete();
                    }
                    entries.remove(entry.key);
                } else if (entry.type == 2) {
                    int oldLen = entry.length;
                    entry.length = params.sizeOf(entry.key, entry.getFile());
                    size = size - oldLen + entry.length;
                }
                trimToSize(this);
            }
        }

    }

    /**
     * The caller already holds this cache's lock, and this method then takes hostCache's. The
     * source is measured with hostCache's sizeOf. edit(key, false) refuses a key that hostCache
     * has committed or is editing, so an existing normal entry is never replaced. The type is set
     * to 1 first so the rename target is the ".n" name in hostCache.cacheDir.
     */
    private boolean commitFile(File file, Entry entry, DiskCache hostCache, String key) {
        synchronized (hostCache) {
            int len = hostCache.params.sizeOf(entry.key, entry.getFile());

            Editor editor = hostCache.edit(key, false);
            if (editor == null) {
                return false;
            }
            editor.entry.type = 1;
            editor.entry.length = len;
            File toFile = editor.entry.getNormalFile();

            boolean success = file.renameTo(toFile);
            // A failed rename may mean the directory vanished; ensureDirectory recreates it and
            // the rename is tried once more.
            if (!success) {
                ensureDirectory(hostCache);
                success = file.renameTo(toFile);
            }

            if (success) {
                editor.entry.editing = false;
                hostCache.size += len;
                hostCache.entries.put(editor.entry.key, editor.entry);
                trimToSize(hostCache);
            } else {
                // The placeholder that edit created in hostCache is dropped so the key can be
                // edited again.
                hostCache.entries.remove(editor.entry.key);
            }

            return success;
        }
    }

    /**
     * The Editor's completion within one cache. On commit the working file is renamed to ".n" and
     * measured again, and size moves by the difference; for example, old 0 and new 500 adds 500. A
     * failed rename drops the entry. Abort matches completeEdit's uncommitted branch.
     */
    private synchronized void completeEntry(Entry entry, boolean commit) {
        if (entry != null) {
            File file = entry.getFile();
            entry.editing = false;
            if (commit) {
                if (file.exists() && file.renameTo(entry.getNormalFile())) {
                    int oldLen = entry.length;
                    entry.length = params.sizeOf(entry.key, entry.getNormalFile());
                    size = size - oldLen + entry.length;
                    entry.type = 1;
                } else {
                    entries.remove(entry.key);
                }
            } else {
                if (entry.type == 3) {
                    if (file.exists()) {
                        file.delete();
                    }
                    entries.remove(entry.key);
                } else if (entry.type == 2) {
                    int oldLen = entry.length;
                    entry.length = params.sizeOf(entry.key, entry.getFile());
                    size = size - oldLen + entry.length;
                }
            }

            trimToSize(this);
        }
    }

    /**
     * Refuses entries being edited; otherwise it deletes whichever file the entry's type points
     * to.
     */
    public synchronized boolean remove(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.editing) {
            return false;
        } else {
            entry.getFile().delete();
            size -= entry.length;
            entries.remove(key);
            return true;
        }
    }

    public boolean isDisabled() {
        return (location == StorageLocation.NONE);
    }

    @Override
    public synchronized void close() {
        // delete files editing
        List<Entry> list = new ArrayList<Entry>(entries.values());
        for (Entry entry : list) {
            if (entry.type == 3) {
                completeEntry(entry, false);
            }
        }
        trimToSize(this);
        entries.clear();
        size = 0;
        location = StorageLocation.NONE;
        StorageManager.getInstance().removeListener(this);
    }

    /**
     * Works on whichever cache is passed. It does nothing while size is at or below maxSize, and
     * otherwise evicts from the head and skips entries being edited. Example: max 100 with
     * head-first lengths 40 (editing), 30 and 50, total 120: it skips 40, removes 30 to reach 90,
     * then stops.
     */
    private void trimToSize(DiskCache diskCache) {
        if (diskCache.maxSize > diskCache.size) {
            return;
        }
        Iterator<Entry> iterator = diskCache.entries.values().iterator();
        while (iterator.hasNext() && diskCache.size > diskCache.maxSize) {
            Entry entry = iterator.next();
            if (entry != null && !entry.editing) {
                entry.getFile().delete();
                diskCache.size -= entry.length;
                iterator.remove();
            }
        }
    }

    /**
     * An IOException is printed and not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * checkStorage may find the directory gone or the card unmounted and call back onReset or
     * onLocationChanged on this cache; the cache lock is reentrant, so holding it here is allowed.
     */
    private void removeEntry(Entry entry) {
        entries.remove(entry.key);
        StorageManager.getInstance().checkStorage();
    }

    /**
     * StorageManager is given the first chance to recreate the directory, which resets listeners;
     * only if it is still missing does this cache recreate it and clear its own index.
     */
    private void ensureDirectory(DiskCache diskCache) {
        if (!diskCache.cacheDir.exists()) {
            StorageManager.getInstance().checkStorage();
            if (!diskCache.cacheDir.exists()) {
                diskCache.cacheDir.mkdirs();
                diskCache.entries.clear();
                diskCache.size = 0;
            }
        }
    }

    /**
     * Returns whether a failed write is worth retrying. It returns false when the card is
     * unmounted (storage switches to internal, resetting this cache) or when the directory is
     * missing (recreated empty). Otherwise it returns true after relaying an out-of-space message
     * as onStorageFull, which may shrink the cache before the retry.
     */
    private synchronized boolean handleWriteError(String errorInfo) {
        if (location == StorageLocation.SDCARD &&
                !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StorageManager.getInstance().fallbackToRom();
            return false;
        } else if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            entries.clear();
            size = 0;
            return false;
        }

        if (isNoSpaceError(errorInfo)) {
            StorageManager.getInstance().notifyWriteError(errorInfo);
        }

        return true;
    }

    /**
     * Matches either the errno name or its usual message text.
     */
    private boolean isNoSpaceError(String errorInfo) {
        return errorInfo != null &&
                (errorInfo.contains("ENOSPC") || errorInfo.contains("No space"));
    }

    /**
     * parameters for disk cache like max, min size
     */
    public interface DiskCacheParams {
        public int getMaxSize();

        public int getMinSize();

        // unique name to named sub path
        public String getUniqueName();

        /**
         * Defines the units of maxSize, minSize and size; it is called for every loaded file and
         * after each completed edit.
         */
        public int sizeOf(String key, File file);
    }

    /**
     * {@link Snapshot} for reading a normal cache file
     */
    public final class Snapshot implements Closeable {
        private final String key;
        private final InputStream inputStream;

        private Snapshot(String key, InputStream inputStream) {
            this.key = key;
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public void close() {
            closeQuietly(inputStream);
        }
    }

    /**
     * hasErrors, set by any stream failure, turns commit into an abort.
     */
    public final class Editor {
        private final Entry entry;
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * Type 2 opens in append mode so a resumed ".t" edit continues, and type 3 truncates the
         * ".0" file. Each call opens a new stream. If the file cannot be opened, the entry is
         * dropped and null is returned.
         */
        public OutputStream newOutputStream() {
            synchronized (DiskCache.this) {
                OutputStream outputStream = null;
                File file = entry.getFile();
                boolean append = entry.type == 2;

                try {
                    outputStream = new EditorOutputStream(new FileOutputStream(file, append));
                } catch (FileNotFoundException e) {
                    removeEntry(entry);
                }

                return outputStream;
            }
        }

        public void commit() {
            if (hasErrors) {
                completeEntry(entry, false);
            } else {
                completeEntry(entry, true);
            }
        }

        public void abort() {
            completeEntry(entry, false);
        }

        private class EditorOutputStream extends FilterOutputStream {
            private EditorOutputStream(OutputStream outputStream) {
                super(outputStream);
            }

            /**
             * One retry is made only when handleWriteError allows it. Otherwise, or if the retry
             * fails too, the editor is marked failed, the directory is restored if missing, and
             * the unchecked CacheWriteException is thrown.
             */
            @Override
            public void write(int oneByte) throws CacheWriteException {
                try {
                    out.write(oneByte);
                } catch (IOException e) {
                    boolean retry = handleWriteError(e.getMessage());

                    if (!retry) {
                        hasErrors = true;
                        DiskCache.this.ensureDirectory(DiskCache.this);
                        throw new CacheWriteException(e);
                    }

                    try {
                        out.write(oneByte);
                    } catch (IOException e2) {
                        hasErrors = true;
                        DiskCache.this.ensureDirectory(DiskCache.this);
                        throw new CacheWriteException(e2);
                    }
                }
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws CacheWriteException {
                try {
                    out.write(buffer, offset, length);
                } catch (IOException e) {
                    boolean retry = handleWriteError(e.getMessage());

                    if (!retry) {
                        hasErrors = true;
                        DiskCache.this.ensureDirectory(DiskCache.this);
                        throw new CacheWriteException(e);
                    }

                    try {
                        out.write(buffer, offset, length);
                    } catch (IOException e2) {
                        hasErrors = true;
                        DiskCache.this.ensureDirectory(DiskCache.this);
                        throw new CacheWriteException(e2);
                    }
                }
            }

            /**
             * Close and flush failures are not thrown; they only mark the editor so a later commit
             * aborts.
             */
            @Override
            public void close() {
                try {
                    out.close();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }
        }
    }

    /**
     * type 1 is a committed ".n" file, 2 a temp ".t" file, 3 a ".0" file, and editing is true from
     * edit until completion. File names are built from the current cacheDir, so they follow
     * location changes.
     */
    public final class Entry {
        final String key;
        boolean editing = false;
        byte type;
        int length;

        private Entry(String key, byte type) {
            this.key = key;
            this.type = type;
            this.length = 0;
        }

        // for size
        private Entry(String key, int size, byte type) {
            this.key = key;
            this.type = type;
            this.length = size;
        }

        public File getNormalFile() {
            return new File(DiskCache.this.cacheDir, key + ".n");
        }

        public File getBackupFile() {
            return new File(DiskCache.this.cacheDir, key + ".0");
        }

        public File getTempFile() {
            return new File(DiskCache.this.cacheDir, key + ".t");
        }

        /**
         * Any other type value yields null.
         */
        public File getFile() {
            switch (type) {
                case 1:
                    return getNormalFile();
                case 2:
                    return getTempFile();
                case 3:
                    return getBackupFile();
                default:
                    return null;
            }
        }
    }

    /**
     * Unchecked so it can pass through the overridden write methods without changing their
     * signatures.
     */
    public static class CacheWriteException extends RuntimeException {
        @SuppressLint("NewApi")
        public CacheWriteException(Throwable e) {
            super(e);
        }
    }

    /**
     * Reports the file's real length in bytes, not Entry.length, or 0 for an unknown key; the cast
     * to int wraps above Integer.MAX_VALUE.
     */
    public synchronized int getSize(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return 0;
        }
        File file = entry.getFile();
        return file == null ? 0 : (int) file.length();
    }
}
