/*
 * Persists records handed to it and re-uploads them on flush. A directory check runs on the
 * caller's thread, and all file work then runs on its own executor. A type 1 container is encoded
 * with the cipher and saved at retry index 0. A type 2 container names an existing cached file
 * whose retry index is bumped, and a file pushed past index 2 is deleted. flush wraps each valid
 * log file in a FileContainer for the uploader, and a per-file SendCallback deletes the file on
 * success. The first save after construction purges every file that is not a valid log.
 */
package com.pp.sdk.stat.core.cache;

import android.util.Log;

import com.pp.sdk.foundation.collection.ConcurrentQueue;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.stat.container.Container;
import com.pp.sdk.stat.container.FileContainer;
import com.pp.sdk.stat.payload.ByteSink;
import com.pp.sdk.stat.send.ContainerHandler;
import com.pp.sdk.stat.send.SendListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.UUID;

/**
 * Stores records that failed to send as files named "&lt;uuid&gt;_&lt;retry&gt;.log".
 * A record is first written to a ".tp" file and renamed once complete.
 */
public class DiskCache {
    private String cacheDir;
    /**
     * Static, so every DiskCache instance uses the limit passed to the most recently constructed
     * one.
     */
    private static int maxFileCount;

    /**
     * Guards the one-time purge; it is only read and set inside executor tasks.
     */
    private boolean initialized;
    private SerialExecutor executor;
    private ContainerHandler uploader;
    private ByteSink cipher;

    public DiskCache(String dir, int maxFiles, ContainerHandler transmitter, ByteSink encryptor) {
        maxFileCount = maxFiles;
        uploader = transmitter;
        cacheDir = dir;
        executor = new SerialExecutor();
        cipher = encryptor;
    }

    public void acceptFailedRecord(Container<?> container) {
        if (container != null) {
            if (!ensureDirectory()) {
                Log.w("PPStatDiskCache", "onAcceptSendFailureRecords: Try Usage DiskCache Failure!");
            } else {
                writeAsync(container);
            }
        }
    }

    private void writeAsync(final Container<?> container) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleRecord(container);
            }
        });
    }

    /**
     * Type 1 records are saved as new files, and type 2 records are cast to FileContainer for
     * cached files. Any other type is dropped.
     */
    private void handleRecord(Container<?> container) {
        switch (container.getType()) {
            case 1:
                trySaveRecord(container);
                break;

            case 2:
                processFileRecord((FileContainer) container);
                break;

            default:
                break;
        }
    }

    /**
     * Example: a failed "x_1.log" becomes "x_2.log" and is kept, while a failed "x_2.log" becomes
     * "x_3.log", which deleteStaleFile removes because index 3 is out of range. If the rename
     * fails, including when the file no longer exists, the original path is deleted instead.
     */
    private void processFileRecord(FileContainer container) {
        String fileName = container.getPath();
        String nextName = rotateFile(fileName);
        if (nextName != null) {
            deleteStaleFile(new File(nextName));
        } else {
            FileUtils.deleteRecursively(fileName);
        }
    }

    // Bumps the retry index in the file name.
    private String rotateFile(String sourceName) {
        int nextIndex = parseFileIndex(sourceName) + 1;
        return renameToIndex(sourceName, nextIndex);
    }

    /**
     * Replaces everything from the last underscore, so "/d/stat/ab_0.log" with index 1 becomes
     * "/d/stat/ab_1.log". A name with no underscore makes StringBuilder.delete throw. That
     * exception is caught and null is returned, the same as for a missing file or a failed rename.
     */
    private static String renameToIndex(String sourceName, int targetIndex) {
        File target = new File(sourceName);
        if (target.exists()) {
            try {
                StringBuilder sb = new StringBuilder(sourceName);
                sb.delete(sb.lastIndexOf("_"), sb.length());
                sb.append("_").append(targetIndex).append(".log");
                String newName = sb.toString();
                if (target.renameTo(new File(newName))) {
                    return newName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void trySaveRecord(Container<?> container) {
        initOnce();
        // Once maxFileCount valid log files exist, new records are dropped without being written.
        // Leftover .tp files and over-retried logs do not count toward the limit.
        if (countLogFiles() < maxFileCount) {
            saveToNewFile(container);
        }
    }

    private void saveToNewFile(Container<?> container) {
        String path = resolvePath(createTempName());
        writeRecord(container, path);
    }

    /**
     * Writing under a .tp name first means a half-written file never matches isValidLogFile, so
     * flush will not upload it and a later purge deletes it.
     */
    private void writeRecord(Container<?> container, String tempPath) {
        writeRecordBytes(container, tempPath);
        markAsLog(tempPath);
    }

    private void markAsLog(String tempPath) {
        String logPath = toLogName(tempPath);
        File tempFile = new File(tempPath);
        tempFile.renameTo(new File(logPath));
    }

    private String toLogName(String tempName) {
        int dotIndex = tempName.lastIndexOf('.');
        StringBuilder sb = new StringBuilder(tempName);
        sb.delete(dotIndex, sb.length());
        return sb.append(".log").toString();
    }

    private void writeRecordBytes(Container<?> container, String path) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(path)));
            byte[] content = container.getContent();
            // encode modifies the array returned by getContent in place.
            if (cipher != null) {
                cipher.encode(content);
            }
            out.write(content);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String resolvePath(String fileName) {
        return cacheDir + fileName;
    }

    private String createTempName() {
        StringBuilder sb = new StringBuilder();
        sb.append(UUID.randomUUID().toString())
          .append("_0")
          .append(".tp");
        return sb.toString();
    }

    private void initOnce() {
        if (!initialized) {
            initialized = true;
            purgeFiles();
        }
    }

    /**
     * Runs once per instance. It deletes each cached file that fails isValidLogFile, such as
     * interrupted .tp writes, logs at retry index 3 or above, or names without a numeric index.
     */
    private void purgeFiles() {
        File[] files = listCacheFiles();
        if (files != null) {
            for (File file : files) {
                deleteStaleFile(file);
            }
        }
    }

    /**
     * Returns false for valid log files, which are left untouched; otherwise returns the deletion
     * result.
     */
    private boolean deleteStaleFile(File file) {
        String path = file.getAbsolutePath();
        if (!isValidLogFile(path)) {
            return FileUtils.deleteRecursively(path);
        }
        return false;
    }

    /**
     * True if the directory already existed or mkdirs created it; any exception counts as false.
     */
    private boolean ensureDirectory() {
        boolean exists = false;
        try {
            File dir = new File(cacheDir);
            exists = dir.exists();
            if (!exists) {
                exists = dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, and callers treat that
     * as an empty cache.
     */
    private File[] listCacheFiles() {
        return new File(cacheDir).listFiles();
    }

    // A ".log" file whose retry index is 0, 1 or 2.
    private boolean isValidLogFile(String name) {
        if (name != null && name.endsWith(".log")) {
            int index = parseFileIndex(name);
            if (index > -1 && index < 3) {
                return true;
            }
        }
        return false;
    }

    private int countLogFiles() {
        int count = 0;
        File[] files = listCacheFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (isValidLogFile(path)) {
                    count++;
                }
            }
        }
        return count;
    }

    private Queue<String> collectLogFiles() {
        Queue<String> fileQueue = new ConcurrentQueue<>();
        File[] files = listCacheFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (isValidLogFile(path)) {
                    fileQueue.add(path);
                }
            }
        }
        return fileQueue;
    }

    /**
     * Reads the digits between the last underscore and the last dot, so "ab_2.log" gives 2. A
     * missing separator, non-numeric text or an underscore after the dot gives -1.
     */
    private static int parseFileIndex(String name) {
        int index = -1;
        try {
            int underscore = name.lastIndexOf("_");
            int dot = name.lastIndexOf(".");
            if (underscore >= 0 && dot >= 0) {
                index = Integer.parseInt(name.substring(underscore + 1, dot));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Only the directory check runs on the caller's thread. Collecting and uploading files happens
     * on the executor, and results arrive later through SendCallback.
     */
    public void flush() {
        if (!ensureDirectory()) {
            Log.w("PPStatDiskCache", "flush: Try Usage DiskCache Failure!");
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Queue<String> queue = collectLogFiles();
                    if (!queue.isEmpty()) {
                        sendQueue(queue);
                    }
                }
            });
        }
    }

    private void sendQueue(Queue<String> queue) {
        while (true) {
            String path = queue.poll();
            if (path == null) {
                return;
            }
            sendFile(path);
        }
    }

    /**
     * Each file gets its own callback holding its path, which decides what happens to the file
     * once the upload completes.
     */
    private void sendFile(String path) {
        FileContainer container = new FileContainer(cipher);
        container.setPath(path);
        container.listener = new SendCallback(path);
        uploader.handle(container);
    }

    private final class SendCallback implements SendListener {
        private final String filePath;

        private SendCallback(String path) {
            filePath = path;
        }

        /**
         * Runs on the same executor as writes and rotations. A failed upload keeps a non-empty
         * file at its current index for the next flush, while an empty file is deleted since it
         * has nothing to send. netflow is ignored.
         */
        @Override
        public void onComplete(final boolean success, int netflow) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        FileUtils.deleteRecursively(filePath);
                    } else {
                        File file = new File(filePath);
                        if (file.exists() && file.length() == 0) {
                            FileUtils.deleteRecursively(filePath);
                        }
                    }
                }
            });
        }
    }
}
