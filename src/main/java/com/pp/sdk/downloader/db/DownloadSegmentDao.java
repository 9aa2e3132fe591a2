/*
 * Stores download segments in the SQLite table downloader_seg, using the database it gets from
 * DownloaderDbHelper. All segments of one task share the same u_id. Each row's state column holds
 * the nextSegId of a SegmentInfo, which links one segment to the next and is 0 at the end of the
 * chain. insertSegments builds that chain, replaceSegment splits a segment by inserting a new one
 * and linking the old one to it, and updateSegmentAndDelete resizes one row and removes another.
 * Write methods return 0 on success, -1 when no row was inserted or matched, and -2 on an
 * exception; multi-row writes roll back on either failure.
 */
package com.pp.sdk.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pp.sdk.downloader.core.SegmentInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadSegmentDao {

    private SQLiteDatabase database;

    /**
     * Created lazily by getInstance; volatile so a thread passing the unlocked null check sees a
     * fully constructed object.
     */
    private static volatile DownloadSegmentDao instance = null;

    public DownloadSegmentDao(Context context) {
        database = DownloaderDbHelper.getInstance(context).getDatabase();
    }

    public static DownloadSegmentDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadSegmentDao.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new DownloadSegmentDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * create table
     */
    public static void createTable(SQLiteDatabase db) {
        // Column order matters: readSegment reads by position 0 to 5 from select *, so adding or
        // moving a column here shifts every field it fills.
        String sql = "Create TABLE IF NOT EXISTS downloader_seg(" + "[_id] integer PRIMARY KEY AUTOINCREMENT, " + "[u_id] long, "
                + "[s_o] long, " + // offset
                "[s_s] long," + // segment size
                "[d_s] long, " + "[state] integer)"; // downloaded size, state

        db.execSQL(sql);
    }

    /* seg操作 */
    /**
     * insert segmentInfoItem
     */
    public int insertSegment(SegmentInfo segmentInfo) {
        int result = 0;
        try {
            ContentValues values = toContentValues(segmentInfo);
            // SQLiteDatabase.insert returns -1 on failure, and a row id is otherwise positive, so
            // the check below catches failures through segId <= 0.
            int segId = (int) database.insert("downloader_seg", null, values);

            if (segId <= 0) {
                result = -1;
            } else {
                segmentInfo.segId = segId;
                result = 0;
            }
        } catch (Exception e) {
            result = -2;// insert into database error
            e.printStackTrace();
        }
        return result;
    }

    /**
     * insert segment list
     */
    public int insertSegments(List<SegmentInfo> list) {
        int result = 0;
        try {
            database.beginTransaction();
        } catch (Exception e1) {
            e1.printStackTrace();
            return -2;
        }
        try {
            int segId = 0;
            // Walks the list back to front so each row can store the id of the row inserted just
            // before it, which is the segment after it in list order. For example, with [A, B, C],
            // C is inserted with link 0 and gets id 7, B gets link 7 and id 8, then A gets link 8
            // and id 9, giving A→B→C.
            for (int i = list.size() - 1; i >= 0; i--) {
                SegmentInfo segmentInfoItem = list.get(i);
                segmentInfoItem.nextSegId = segId;// state 记录上一条插入的 seg 的 id，第一条为0
                ContentValues values = toContentValues(segmentInfoItem);
                segId = (int) database.insert("downloader_seg", null, values);

                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back every row already inserted, though segId values already set on later
                // list items stay changed in memory.
                if (segId <= 0) {
                    result = -1;
                    return result;
                }
                segmentInfoItem.segId = segId;
            }

            database.setTransactionSuccessful();
            result = 0;
        } catch (Exception e) {
            result = -2;// insert into database error
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static ContentValues toContentValues(SegmentInfo segmentInfo) {
        ContentValues values = new ContentValues();
        values.put("u_id", segmentInfo.uniqueId);
        values.put("s_o", segmentInfo.offset);
        values.put("s_s", segmentInfo.segSize);
        values.put("d_s", segmentInfo.downloadedSize);
        // The state column carries the next-segment link, not a download state.
        values.put("state", segmentInfo.nextSegId);

        return values;
    }

    public List<SegmentInfo> querySegments() {
        List<SegmentInfo> list;
        try {
            String sql = "select * from downloader_seg";
            Cursor cursor = database.rawQuery(sql, null);
            // readSegments closes the cursor after reading; on an exception the caller gets an
            // empty list instead of an error.
            list = readSegments(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<SegmentInfo>();
        }
        return list;
    }

    public List<SegmentInfo> querySegmentsByTaskId(long taskId) {
        List<SegmentInfo> list;
        try {
            String sql = "select * from downloader_seg where u_id=" + taskId;
            Cursor cursor = database.rawQuery(sql, null);
            list = readSegments(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<SegmentInfo>();
        }
        return list;
    }

    /**
     * Fields are read by column index, so this must follow the column order set in createTable.
     */
    private SegmentInfo readSegment(Cursor cursor) {
        SegmentInfo segmentInfo = new SegmentInfo();
        segmentInfo.segId = cursor.getInt(0);
        segmentInfo.uniqueId = cursor.getLong(1);
        segmentInfo.offset = cursor.getLong(2);
        segmentInfo.segSize = cursor.getLong(3);
        segmentInfo.downloadedSize = cursor.getLong(4);
        segmentInfo.nextSegId = cursor.getInt(5);

        return segmentInfo;
    }

    private List<SegmentInfo> readSegments(Cursor cursor) {
        List<SegmentInfo> list = new ArrayList<SegmentInfo>();

        SegmentInfo segmentInfo;

        while (cursor.moveToNext()) {
            segmentInfo = readSegment(cursor);
            list.add(segmentInfo);
        }

        cursor.close();

        return list;
    }

    public int deleteByTaskId(long uniqueId) {
        int result;

        try {
            int count = database.delete("downloader_seg", "u_id=" + uniqueId, null);
            // Deleting zero rows, for example for a task with no segments, is reported as -1
            // rather than success.
            result = count <= 0 ? -1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }

        return result;
    }

    /**
     * 事务操作，更新一条seg，同时删除另一条seg
     */
    public int updateSegmentAndDelete(int segIdUpdate, long segmentSize, int state, int segIdDelete) {
        // Starts at -1 so both early returns below report a missing row, and because
        // setTransactionSuccessful is skipped, endTransaction undoes the update as well.
        int result = -1;

        try {
            database.beginTransaction();
        } catch (Exception e1) {
            e1.printStackTrace();
            return -2;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("s_s", segmentSize);
            // The given state overwrites the row's next-segment link.
            values.put("state", state);

            int count2 = database.update("downloader_seg", values, "_id=" + segIdUpdate, null);
            if (count2 <= 0) return result;

            // Runs only after the update matched a row, so a delete is never committed without the
            // update.
            int count3 = database.delete("downloader_seg", "_id=" + segIdDelete, null);
            if (count3 <= 0) return result;

            database.setTransactionSuccessful();
            result = 0;
        } catch (Exception e) {
            result = -2;// insert into database error
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 事务操作，新建一条seg，同时更新另一条seg并关联新建的seg
     */
    public int replaceSegment(int segIdUpdate, long segmentSize, SegmentInfo segmentInfoInsert) {
        int result = -1;

        try {
            database.beginTransaction();
        } catch (Exception e1) {
            e1.printStackTrace();
            return -2;
        }

        try {
            ContentValues values3 = toContentValues(segmentInfoInsert);
            // The new row is inserted first because its generated id is the link written into the
            // updated row below.
            int segId = (int) database.insert("downloader_seg", null, values3);
            if (segId <= 0) return result;
            segmentInfoInsert.segId = segId;

            ContentValues values2 = new ContentValues();
            values2.put("s_s", segmentSize);// 修改seg大小
            // Points the resized segment at the new one, inserting it into the chain right after
            // the updated row.
            values2.put("state", segId);// 关联新建的seg
            int count2 = database.update("downloader_seg", values2, "_id=" + segIdUpdate, null);
            // If no row has segIdUpdate, the insert is rolled back too, but segmentInfoInsert
            // keeps the segId it was given.
            if (count2 <= 0) return result;

            database.setTransactionSuccessful();
            result = 0;
        } catch (Exception e) {
            result = -2;// insert into database error
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 事务操作，批量更新各seg的已下载大小
     */
    public int updateDownloadedSizes(List<SegmentInfo> list) {
        int result = 0;

        // An empty list succeeds at once without opening a transaction.
        if (list.isEmpty()) {
            return 0;
        }

        try {
            database.beginTransaction();
        } catch (Exception e1) {
            e1.printStackTrace();
            return -2;
        }

        try {
            // One ContentValues is reused; each put replaces d_s, so every update writes only that
            // column.
            ContentValues values = new ContentValues();
            SegmentInfo segmentInfoItem;
            for (int i = 0; i < list.size(); i++) {
                segmentInfoItem = list.get(i);
                values.put("d_s", segmentInfoItem.downloadedSize);
                int count2 = database.update("downloader_seg", values, "_id=" + segmentInfoItem.segId, null);
                // One segId with no matching row fails the whole batch and rolls back the sizes
                // already written.
                if (count2 <= 0) {
                    result = -1;
                    return result;
                }
            }

            database.setTransactionSuccessful();
            result = 0;
        } catch (Exception e) {
            result = -2;
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
