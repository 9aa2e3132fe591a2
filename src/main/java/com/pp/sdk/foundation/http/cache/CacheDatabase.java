/*
 * Caches HTTP response bodies in a single SQLite table, keyed by a command id and a unique id, and
 * expires each entry a set number of milliseconds after it was written. One shared instance opens
 * a writable database handle in its constructor, and every read and write goes through that
 * handle. Saving stamps a record with the current time and inserts it as a new row. Loading reads
 * the first matching row, and if it has expired, deletes it by `_id` instead of returning its
 * content.
 */
package com.pp.sdk.foundation.http.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <pre>
 * http缓存数据库
 */
public class CacheDatabase extends SQLiteOpenHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile CacheDatabase instance;

    private static final int VERSION = 1;

    public static CacheDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    instance = new CacheDatabase(context);
                }
            }
        }
        return instance;
    }

    private SQLiteDatabase database;

    private CacheDatabase(Context context) {
        super(context, "pp_http_db", null, VERSION);
        try {
            // Opening the database here makes SQLiteOpenHelper call onCreate the first time the
            // database file is created.
            database = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The column order here fixes the positional indexes 0 to 5 that loadContent reads
            // from a select * query.
            db.execSQL("Create TABLE IF NOT EXISTS pp_http_cache("
                    + "[_id] integer PRIMARY KEY AUTOINCREMENT, "
                    + "[command_id] integer, "
                    + "[unique_id] text, "
                    + "[expires] long, "
                    + "[access_time] long, "
                    + "[content] BLOB)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new row without removing earlier rows for the same key, so one key can have
     * several rows.
     */
    public boolean saveRecord(int commandId, String uniqueId,
                              long expires, byte[] content) {
        PPHttpCacheRecord record = new PPHttpCacheRecord();
        record.commandId = commandId;
        record.uniqueId = uniqueId;
        record.expires = expires;
        record.accessTime = System.currentTimeMillis();
        record.content = content;
        return insertRecord(record);
    }

    /**
     * A null record throws, while a record with expires below 1 or empty content returns false and
     * writes nothing.
     */
    public synchronized boolean insertRecord(PPHttpCacheRecord data) {
        if (data == null) {
            throw new NullPointerException("record can't be null");
        }
        //对于非timeActive的就不会写缓存
        if (data.expires < 1 || data.content == null || data.content.length == 0) {
            return false;
        }

        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("command_id", data.commandId);
        values.put("unique_id", data.uniqueId);
        values.put("expires", data.expires);
        values.put("access_time", data.accessTime);
        values.put("content", data.content);
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a real
            // insert yields true.
            result = database.insert("pp_http_cache", null, values) > -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteRecord(int commandId, String uniqueId) {
        boolean result = false;
        try {
            String whereClause = "command_id=" + commandId + " and unique_id=?";
            // A null uniqueId is bound as the text "null", so it does not match rows stored with a
            // SQL NULL unique_id.
            result = database.delete("pp_http_cache", whereClause, new String[]{String.valueOf(uniqueId)}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] loadContent(int commandId, String uniqueId) {
        byte[] buf = null;
        Cursor cursor = null;
        try {
            String sql = "select * from pp_http_cache where " +
                    "command_id" + "=" + commandId + " and " +
                    "unique_id" + "=?";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(uniqueId)});
        } catch (Exception e) {
            e.printStackTrace();
            return buf;
        }
        // Indexes follow the table's column order, with `_id` at 0, expires at 3, access_time at 4
        // and content at 5.
        final int contentIndex = 5;
        if (cursor.moveToNext()) {
            int ID = 0;
            int EXPIRES = 3;
            int ACCESS_TIME = 4;

            long curTime = System.currentTimeMillis();
            // Example: accessTime 1000 and expires 500 give content up to time 1500, then deletion
            // and null at time 1600 because 600 is greater than 500.
            long expires = cursor.getLong(EXPIRES);
            long accessTime = cursor.getLong(ACCESS_TIME);
            //如果进入该分支，则缓存已经过期，删除该缓存
            if (curTime - accessTime > expires) { // expire
                int id = cursor.getInt(ID);
                deleteById(id);
            } else {
                buf = cursor.getBlob(contentIndex);
            }
        }
        cursor.close();
        return buf;
    }

    /**
     * Called from loadContent to remove one expired row by its primary key.
     */
    public synchronized boolean deleteById(int id) {
        boolean result = false;
        try {
            String whereClause = "_id" + "=" + id;
            result = database.delete("pp_http_cache", whereClause, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
