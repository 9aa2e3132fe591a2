package com.pp.sdk.ui.scroll;

/**
 * 数据变化的监听
 *
 */
public interface ChangeCallbacks {

	public static interface ChangeListener {

		void onStateRangeChanged(ChangeCallbacks data, int start, int count, int what);

		void onTaskFailed(ChangeCallbacks data, int errCode);
	}
}
