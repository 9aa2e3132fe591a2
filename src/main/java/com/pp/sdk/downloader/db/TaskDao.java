/*
 * Stores download tasks as rows of the SQLite table "downloader", one row per unique_id, and maps
 * them to and from RPPDTaskInfo objects. toContentValues and readTasks are the two halves of that
 * mapping, and each update or delete picks rows by unique_id. The database handle is taken once
 * from DownloaderDbHelper when the singleton is built, and all methods share it. The int results
 * follow one code: 0 for success, -1 when nothing was inserted or matched, and -2 when the
 * database threw.
 */
package com.pp.sdk.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskDao implements DownloaderColumns {
	private static volatile TaskDao instance;
	private SQLiteDatabase database;

	public static TaskDao getInstance(Context ctx) {
		if (null == instance) {
			synchronized (TaskDao.class) {
				if (null == instance) {
					instance = new TaskDao(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * If getDatabase returned null, the calls fail inside their try blocks and return -2, an empty
	 * list or null rather than throwing.
	 */
	private TaskDao(Context context) {
		database = DownloaderDbHelper.getInstance(context).getDatabase();
	}

	/**
	 * readTasks reads columns by index through select *, in the order given here. A new column
	 * must therefore go at the end, or the indexes there must move with it. The unique index makes
	 * a second insert with the same unique_id fail, which insert reports as -1.
	 */
	public static void createTables(SQLiteDatabase db) {
		db.execSQL("Create TABLE IF NOT EXISTS downloader(" +
				"[_id] integer PRIMARY KEY AUTOINCREMENT, " +
				"[unique_id] long," +
				"[d_url] TEXT, " +
				"[local_path] TEXT, " +
				"[icon_url] TEXT, " +
				"[show_name] TEXT," +
				"[file_size] long, " +
				"[d_size] long, " +
				"[source_type] integer, " +
				"[res_type] integer, " +
				"[state] integer, " +
				"[time] long, " +
				"[err_code] integer, " +
				"[bp_support] integer, " +
				"[extend_map] TEXT)");
		db.execSQL("create unique index unique_id_index on downloader (unique_id)");
	}

	public List<RPPDTaskInfo> queryAll() {
		List<RPPDTaskInfo> taskInfos;
		try {
			String sql = "select * from downloader";
			Cursor cursor = database.rawQuery(sql, null);
			taskInfos = readTasks(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			taskInfos = new ArrayList<RPPDTaskInfo>();
		}

		return taskInfos;
	}

	/**
	 * Reads each row by column position 0 to 14. It then derives the temporary path, prefix URL
	 * and URL parameters from the fields already set, before extend_map is parsed. The cursor is
	 * closed here, so callers must not reuse it.
	 */
	public List<RPPDTaskInfo> readTasks(Cursor cursor) {
		List<RPPDTaskInfo> taskInfos = new ArrayList<RPPDTaskInfo>();
		while (cursor.moveToNext()) {
			RPPDTaskInfo task = RPPDTaskInfo.createDTaskInfo();
			task.setTaskId(cursor.getInt(0));
			task.setUniqueId(cursor.getLong(1));
			task.setDUrl(cursor.getString(2));
			task.setLocalPath(cursor.getString(3));
			task.setIconUrl(cursor.getString(4));
			task.setShowName(cursor.getString(5));
			task.setFileSize(cursor.getLong(6));
			task.setDSize(cursor.getLong(7));
			task.setSourceType(cursor.getInt(8));
			task.setResType(cursor.getInt(9));
			task.setState(cursor.getInt(10));
			task.setTime(cursor.getLong(11));
			task.setErrCode(cursor.getInt(12));
			task.setBpSupport(cursor.getInt(13));
			task.setTmpDPath();
			task.setPrefixUrl();
			task.setDUrlParams();
			task.parseExtendMap(cursor.getString(14));
			taskInfos.add(task);
		}
		cursor.close();
		return taskInfos;
	}

	/**
	 * Returns the first row for the id, or null when no row matches or the query fails.
	 */
	public RPPDTaskInfo queryByUniqueId(long uniqueId) {
		RPPDTaskInfo task = null;
		try {
			String sql = "select * from downloader where unique_id = " + uniqueId;
			Cursor cursor = database.rawQuery(sql, null);
			List<RPPDTaskInfo> taskInfos = readTasks(cursor);
			if (!taskInfos.isEmpty()) {
				task = taskInfos.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return task;
	}

	public int insert(RPPDTaskInfo taskInfo) {
		int res;
		try {
			ContentValues values = toContentValues(taskInfo);
			// insert returns the new row id, or -1 for example when the unique_id already exists;
			// the id is copied into the task only on success.
			int _id = (int) database.insert("downloader", null, values);
			if (_id <= 0) {
				res = -1;
			} else {
				taskInfo.setTaskId(_id);
				res = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = -2;
		}

		return res;
	}

	/**
	 * Inserts all tasks in one transaction. Returning -1 at the first failed insert skips
	 * setTransactionSuccessful, so the endTransaction in finally rolls back every row of the
	 * batch.
	 */
	public int insertAll(List<RPPDTaskInfo> taskInfos) {
		try {
			database.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

		try {
			for (int i = 0; i < taskInfos.size(); i++) {
				RPPDTaskInfo taskInfo = taskInfos.get(i);
				ContentValues values = toContentValues(taskInfo);
				int _id = (int) database.insert("downloader", null, values);
				if (_id <= 0) {
					return -1;
				} else {
					taskInfo.setTaskId(_id);
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			try {
				database.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public static ContentValues toContentValues(RPPDTaskInfo taskInfo) {
		ContentValues values = new ContentValues();
		values.put("unique_id", taskInfo.getUniqueId());
		values.put("d_url", taskInfo.getDUrl());
		values.put("local_path", taskInfo.getLocalPath());
		values.put("icon_url", taskInfo.getIconUrl());
		values.put("show_name", taskInfo.getShowName());
		values.put("file_size", taskInfo.getFileSize());
		values.put("d_size", taskInfo.getDSize());
		values.put("source_type", taskInfo.getSourceType());
		values.put("res_type", taskInfo.getResType());
		values.put("state", taskInfo.getState());
		values.put("time", taskInfo.getTime());
		values.put("err_code", taskInfo.getErrCode());
		values.put("bp_support", taskInfo.getBpSupport());
		// The task serializes extend_map itself, which is how fields without their own column,
		// such as the broadcast type, are stored.
		values.put("extend_map", taskInfo.writeExtendMap());
		return values;
	}

	public int update(RPPDTaskInfo taskInfo) {
		ContentValues values = toContentValues(taskInfo);
		return updateByUniqueId(taskInfo.getUniqueId(), values);
	}

	public int updateState(long uniqueId, int state, int errCode) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		values.put("err_code", errCode);
		return updateByUniqueId(uniqueId, values);
	}

	public int updateLocalPath(long uniqueId, String localPath) {
		ContentValues values = new ContentValues();
		values.put("local_path", localPath);
		return updateByUniqueId(uniqueId, values);
	}

	public int updateNameAndType(long uniqueId, int resType, String showName, String localPath) {
		ContentValues values = new ContentValues();
		values.put("res_type", resType);
		values.put("show_name", showName);

		return updateByUniqueId(uniqueId, values);
	}

	public int updateDSize(long uniqueId, long dSize) {
		ContentValues values = new ContentValues();
		values.put("d_size", dSize);
		return updateByUniqueId(uniqueId, values);
	}

	public int updateFileSizeAndBpSupport(long uniqueId, long fileSize, int support) {
		ContentValues values = new ContentValues();
		values.put("file_size", fileSize);
		values.put("bp_support", support);
		return updateByUniqueId(uniqueId, values);
	}

	public int updateSizes(long uniqueId, long fileSize, long dSize) {
		ContentValues values = new ContentValues();
		values.put("file_size", fileSize);
		values.put("d_size", dSize);
		return updateByUniqueId(uniqueId, values);
	}

	/**
	 * Reads the stored task, sets the broadcast type on it and rewrites only extend_map, leaving
	 * the other columns of the row as stored; returns -1 when no row has the id.
	 */
	public int updateBroadcastType(long uniqueId, String broadcastType){
		RPPDTaskInfo task = queryByUniqueId(uniqueId);
		if (task == null) {
			return -1;
		}
		task.setBroadcastType(broadcastType);
		ContentValues values = new ContentValues();
		values.put("extend_map", task.writeExtendMap()); // broadcast_type 存在 extend_map 中
		return updateByUniqueId(uniqueId, values);
	}

	/**
	 * update returns the number of rows changed, so zero rows, for example an unknown unique_id,
	 * yields -1.
	 */
	private int updateByUniqueId(long uniqueId, ContentValues values) {
		int res;
		try {
			int _id = database.update("downloader", values, "unique_id=" + uniqueId, null);
			if (_id <= 0) {
				res = -1;
			} else {
				res = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = -2;
		}

		return res;
	}

	public int deleteByUniqueId(long uniqueId) {
		int res;
		try {
			int _id = database.delete("downloader", "unique_id=" + uniqueId, null);
			if (_id <= 0) {
				res = -1;
			} else {
				res = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = -2;
		}

		return res;
	}

	/**
	 * Deletes in one transaction, walking the list from its end. Segment rows in downloader_seg
	 * are removed only for tasks whose downloader row was actually deleted and that are not single
	 * tasks. Missing ids are skipped, so the result is 0 unless an exception occurs.
	 */
	public int deleteAll(List<RPPDTaskInfo> tasks) {
		int res = 0;
		try {
			database.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

		try {
			for (int i = tasks.size() - 1; i >= 0; i--) {
				RPPDTaskInfo task = tasks.get(i);
				int _id = database.delete("downloader", "unique_id=" + task.getUniqueId(), null);
				if (_id > 0) {
					// 分段下载的任务还要删除其分段记录
					if (!task.isSingleTask()) {
						database.delete("downloader_seg", "u_id=" + task.getUniqueId(), null);
					}
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			res = -2;
		} finally {
			try {
				database.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}
}
