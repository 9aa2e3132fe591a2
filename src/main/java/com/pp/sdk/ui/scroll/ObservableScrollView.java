/*
 * Extends ScrollView to report scroll changes with a frame index and to detect when scrolling
 * comes to rest after a finger lifts. On ACTION_UP it records getScrollY, then polls every 50 ms
 * through AppRuntime until two samples match, and then calls onScrollStopped. An optional
 * InterceptListener can stop this view from intercepting its children's touches.
 */
package com.pp.sdk.ui.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.pp.sdk.main.AppRuntime;

public class ObservableScrollView extends ScrollView implements
		ChangeCallbacks {
	protected ChangeListener scrollListener;
	protected InterceptListener interceptListener;
	/**
	 * Stays -1 until setFrameIndex is called; it is passed unchanged to each listener call, so one
	 * listener can serve several views.
	 */
	private int frameIndex = -1;
	protected int lastScrollY;
	protected Runnable scrollStopTask;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public int getScrollTotal() {
		return getScrollY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stop detection starts only when a finger lifts and a listener is set; polling waits out
		// any scrolling that goes on after the lift.
		if (scrollListener != null) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				scheduleScrollCheck();
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the touch to the children.
		if (interceptListener != null && interceptListener.intercept()) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void scheduleScrollCheck() {
		// A second lift cancels the pending check and restarts it from the current position, so at
		// most one task is queued at a time.
		if (scrollStopTask != null) {
			AppRuntime.removeCallbacks(scrollStopTask);
		} else {
			scrollStopTask = new ScrollStopTask();
		}
		lastScrollY = getScrollY();
		AppRuntime.postDelayed(scrollStopTask, 50);
	}

	/**
	 * Polls the scroll position until it stops changing, then notifies the listener.
	 */
	class ScrollStopTask implements Runnable {
		@Override
		public void run() {
			int scrollY = getScrollY();
			// Example: samples of 300 then 420 reschedule the check, and 420 then 420 report a
			// stop. After a stop the task is cleared and is created again on the next lift.
			if (scrollListener != null && lastScrollY == scrollY) {
				scrollStopTask = null;
				scrollListener.onScrollStopped(ObservableScrollView.this,
						frameIndex);
			} else {
				lastScrollY = scrollY;
				AppRuntime.postDelayed(scrollStopTask, 50);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// Passes the vertical change t - oldt; for example, moving from 120 to 150 gives 30.
			scrollListener.onScrollChanged(this, frameIndex,
					getScrollTotal(), t - oldt);
		}
	}

	public void setOnScrollChangedListener(ChangeListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setOnInterceptListener(InterceptListener interceptListener) {
		this.interceptListener = interceptListener;
	}

	public static interface InterceptListener {
		boolean intercept();
	}
}
