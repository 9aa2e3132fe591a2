/*
 * Opens the one SQLite database "db_downloader" at version 1 and, on first open, creates the task
 * table and the segment table in it. getDatabase gives callers a writable handle, falls back to a
 * read-only one, and returns null when neither opens.
 */
package com.pp.sdk.downloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloaderDbHelper extends SQLiteOpenHelper {
	private static volatile DownloaderDbHelper instance;

	/**
	 * Double-checked locking on the volatile field builds one helper per process, and the Context
	 * from the first call is the one kept.
	 */
	public static DownloaderDbHelper getInstance(Context ctx) {
		if (instance == null) {
			synchronized (DownloaderDbHelper.class) {
				if (instance == null) {
					instance = new DownloaderDbHelper(ctx);
				}
			}
		}

		return instance;
	}

	private DownloaderDbHelper(Context ctx) {
		super(ctx, "db_downloader", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			TaskDao.createTables(db);
			DownloadSegmentDao.createTable(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		SQLiteDatabase db;

		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();

			try {
				db = getReadableDatabase();
			} catch (Exception ex) {
				ex.printStackTrace();
				db = null;
			}
		}

		return db;
	}
}
