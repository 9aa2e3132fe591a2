/*
 * Writes a task's data blocks into one random-access file and reports each write and any failure
 * to a WriteListener. open must succeed before blocks arrive. onBlock, called for each block,
 * seeks to the block's offset and writes it; on the finishing block it closes the file, and any
 * block after that is ignored. The first error stops data writes but still lets the finishing
 * block through.
 */
package com.pp.sdk.downloader.core;

import android.text.TextUtils;

import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.foundation.e.StorageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写入任务文件。
 * 
 */
public class TaskFileWriter implements DataBlock.BlockWriter, RPPDErrTag {

    /**
     * 任务是否已经关闭。
     */
    private boolean closed = false;

    private String path;

    private RandomAccessFile file;

    /**
     * 错误码，-1 表示没有错误。
     */
    protected int errorCode = D_ERR_NONE;

    private WriteListener listener;

    /**
     * 写文件事件通知接口。
     * 
     */
    public interface WriteListener {

        /**
         * 写入数据结果。
         * 
         * @param errCode 错误代码
         * @param isFinished 是否写入结束
         */
        void onWriteResult(int errCode, boolean isFinished);

        /**
         * 每次写入数据调用。
         * 
         * @param owner 任务对象
         * @param size 写入大小
         * @param isFinished 是否写入结束
         */
        void onWriteBlock(SegmentWorker owner, int size, boolean isFinished);
    }

    /**
     * 获得文件绝对路径。
     * 
     * @return 文件绝对路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 打开文件。
     * 
     * @param path 文件名称
     * @param listener 写监听接口
     * @return 是否打开成功
     */
    public boolean open(String path, WriteListener listener) {
        boolean result = false;
        this.listener = listener;

        result = true;
        try {
            this.path = path;
            // Mode "rw" creates the file if it is absent; a missing directory or an unwritable
            // path raises FileNotFoundException, which is reported as D_ERR_FILE_LOST.
            file = new RandomAccessFile(this.path, "rw");
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
            errorCode = D_ERR_FILE_LOST;
            if (file != null) {
                try {
                    file.close();
                    file = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 标志已经关闭。
     */
    protected final void markClosed() {
        closed = true;
    }

    /**
     * 文件关闭。
     * 
     * @throws IOException 关闭失败
     */
    private void closeFile() throws IOException {
        if (file != null) {
            file.close();
            file = null;
            markClosed();
        }
    }

    @Override
    public boolean onBlock(DataBlock db) {
        boolean result = false;
        if (closed) {
            return result;
        }

        // After an error, data blocks are skipped, but the finishing block still runs writeBlock
        // so the file gets closed. A successful close resets errorCode and reports onWriteBlock
        // with isFinished true.
        if (errorCode == D_ERR_NONE || db.finished) {
            errorCode = writeBlock(db);
            if (errorCode == D_ERR_NONE) {
                listener.onWriteBlock(db.owner, db.size, db.finished);
                result = true;
            }
        }

        if (errorCode != D_ERR_NONE) {
            // Fires for every block while an error stands, each time with that block's finished
            // flag.
            listener.onWriteResult(errorCode, db.finished);
        }
        return result;
    }

    /**
     * 把一个数据块写入文件。
     * 
     * @param db 数据块
     * @return 错误码，-1 表示写入成功
     */
    private int writeBlock(DataBlock db) {
        int code = D_ERR_FILE_ERR;
        try {
            // A block of size 0 writes nothing and, when it is the finishing block, only closes
            // the file.
            if (db.size > 0) {
                file.seek(db.offset);
                file.write(db.data, 0, db.size);
            }

            if (db.finished) {
                // Closing also sets closed, so onBlock ignores any later block.
                closeFile();
            }
            code = D_ERR_NONE;
        } catch (IOException e) {
            e.printStackTrace();

            // An unmounted card takes priority over the message check; other IO errors stay
            // D_ERR_FILE_ERR.
            if (!StorageUtils.isExternalStorageMounted()) {
                // 存储卡未挂载
                code = D_ERR_NO_SDCARD;
            } else {
                String msg = e.getMessage();
                if (!TextUtils.isEmpty(msg) && (msg.contains("ENOSPC") || msg.contains("No space"))) {
                    // 磁盘空间不足
                    code = D_ERR_NO_SPACE;
                }
            }

        } catch (ArrayIndexOutOfBoundsException ioobe) {
            // An ArrayIndexOutOfBoundsException during the write is logged and also ends as
            // D_ERR_FILE_ERR.
            ioobe.printStackTrace();
        }

        return code;
    }
}
