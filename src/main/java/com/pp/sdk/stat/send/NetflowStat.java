/*
 * Decides whether statistics may be sent: on Wi-Fi always, otherwise only while today's recorded
 * traffic stays below a fixed limit. Daily totals live in a content provider whose authority is
 * built from the host package on the first canSend call, which the static query, write and reset
 * helpers need, so they must run after it. The overOverThreshold-style flag overThreshold caches
 * per instance that the limit was reached, and refreshDayState clears it once DateUtils reports a
 * new stat day. Each allowed non-Wi-Fi send adds its size to the stored total.
 */
package com.pp.sdk.stat.send;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DateUtils;

import java.util.Date;

public class NetflowStat {

	// 记录在发送阶段网络流量数据的CP操作的授权路径，首次调用canSend时赋值，授权路径为:
	// content://[宿主程序包名].provider/
	private static String authority = null;
	// 记录当天可用流量数值是否大于阈值
	private boolean overThreshold;

	/**
	 * 判断当前的流量状态是否允许发送网络统计信息
	 * @param netflow: size of data to send
	 * @return true:can send; false:can't send
	 */
	public boolean canSend(int netflow) {
		// WIFI情况下直接返回true 不需要任何操作
		if (authority == null)
			authority = "content://" + AppRuntime.getAppContext().getPackageName() + ".provider/";
		// The || short-circuits, so on Wi-Fi the provider is never queried or written; off Wi-Fi
		// sending is allowed only when checkQuota returns false.
		return (NetworkUtils.isWifiConnected(AppRuntime.getAppContext()) ? true : false)
				|| (!checkQuota(netflow));
	}

	private boolean checkQuota(int netflow) {
		boolean result = true;
		// 检查是否跨天，跨天则重置超过阈值标记
		if (refreshDayState()) {
			// A flag already set on the same stat day refuses the send without querying the
			// provider.
			Log.w("PPNetworkflowStat", "today is already readched Threshold!");
			return result;
		} else {
			
			long count = queryNetFlow();
			// A failed query (-1) counts as over limit. Example: stored 1000, netflow 500, which
			// is below 204800, so 1500 is written and false is returned, letting canSend return
			// true.
			if (count != -1 && count < 204800) {
				setOverThreshold(false);
				writeNetFlow(count + netflow);
			} else {
				setOverThreshold(true);
			}
			return isOverThreshold();
		}
	}

	/**
	 * 当跨天的时候，回复超过阈值标记的状态为未超过阈值标记
	 * 
	 * @return 当前状态是否大于阈值 true 大于阈值 false 小于阈值
	 */
	private boolean refreshDayState() {
		// Clearing the flag on a new stat day lets checkQuota query again; the stored total itself
		// is reset in readNetFlow.
		if (!DateUtils.isCurrentStatDay(new Date(System.currentTimeMillis()))) {
			setOverThreshold(false);
		}
		return isOverThreshold();
	}

	/**
	 * 设置今天网络流量是否大于阈值标记
	 * 
	 * @param state
	 */
	private void setOverThreshold(boolean state) {
		this.overThreshold = state;
	}

	/**
	 * 今天网络流量是否大于阈值
	 * 
	 * @return 是否大于阈值 true 大于阈值 false 小于阈值
	 */
	private boolean isOverThreshold() {
		return overThreshold;
	}

	/**
	 * 发送阶段查询ContentProvider表数据，该方法为阻塞操作，请在工作线程操作
	 * 
	 * @return 当前已存储的流量数据
	 */
	private static long queryNetFlow() {
		Cursor cursor;
		cursor = AppRuntime.getAppContext().getContentResolver().query(Uri.parse(authority + "getNetFlow"), null,
				null, null, null);
		return readNetFlow(cursor);
	}

	/**
	 * 统一处理游标的结果集
	 * 
	 * @param cursor
	 */
	public static long readNetFlow(Cursor cursor) {
		long netflow = 0;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// Any parse failure or missing column throws and is reported as -1.
				long time = Long.parseLong(cursor.getString(cursor
						.getColumnIndex("date")));
				if (DateUtils.isCurrentStatDay(new Date(time))) {
					// 时间为同一天，正常更新流量大小
					netflow = Long.parseLong(cursor.getString(cursor
							.getColumnIndex("netflow")));
				} else {
					// 时间不为同一天，先重置netflow数据,然后执行写入新的流量大小
					resetNetFlow();
				}
			} else {
				// 未查询到流量信息，先进行重置，在执行写入新的流量大小
				resetNetFlow();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.w("PPNetworkflowStat", "QUERY FAILURE!!");
			return -1;
		} finally {
			// Runs on every path, including the -1 return.
			if (cursor != null) {
				cursor.close();
			}
		}
		return netflow;
	}

	public static void writeNetFlow(long count) {
		try {
			ContentResolver cr = AppRuntime.getAppContext().getContentResolver();
			ContentValues values = new ContentValues();
			// Overwrites the stored total with the caller's full value.
			values.put("netflow", count);
			cr.update(Uri.parse(authority + "updateNetFlow"), values, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void resetNetFlow() {
		Uri uri = Uri.parse(authority + "resetNetFlow");
		// Reset is requested as an empty insert on the resetNetFlow path.
		AppRuntime.getAppContext().getContentResolver().insert(uri, null);
	}

}
