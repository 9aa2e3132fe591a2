/*
 * Defines callbacks a scrolling view uses to report scroll changes and stops per frame.
 */
package com.pp.sdk.ui.scroll;

/**
 * 数据变化的监听
 *
 */
public interface ChangeCallbacks {

	public static interface ChangeListener {

		void onScrollChanged(ChangeCallbacks view, int frameIndex, int scrollY, int dy);

		void onScrollStopped(ChangeCallbacks view, int frameIndex);
	}
}
