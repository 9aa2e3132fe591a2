/*
 * Content provider that keeps one record, a date and a netflow count, in the pp_netflow
 * SharedPreferences. insert starts a new record stamped with the current time and a count of zero.
 * update overwrites only the count and keeps the date. query returns zero or one row; delete and
 * getType do nothing.
 */
package com.pp.sdk.stat.send;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * content://[宿主程序包名].provider/，保存当天移动网络下统计上报的流量，供NetflowStat读写
 */
public class NetflowProvider extends ContentProvider {

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("pp_netflow", 0);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "date", "netflow" });
        // Before the first insert there is no date key, so the cursor has columns but no rows.
        if (prefs().contains("date")) {
            cursor.addRow(new Object[] { prefs().getLong("date", 0), prefs().getLong("netflow", 0) });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri and values are ignored; each insert restarts the record at the current time in
        // milliseconds with a count of 0.
        prefs().edit().putLong("date", System.currentTimeMillis()).putLong("netflow", 0).commit();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // values must hold a netflow entry, because a null from getAsLong fails when it is unboxed
        // to long; the method reports one row whatever was stored.
        prefs().edit().putLong("netflow", values.getAsLong("netflow")).commit();
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
