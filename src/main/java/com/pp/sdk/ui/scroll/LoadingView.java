/*
 * Builds a centered loading panel with a 36dp icon that spins without end and an optional text
 * label to its right, hidden by default. startLoading and stopLoading switch the panel's
 * visibility, the icon animation and a loading flag together. When the view is reattached,
 * onAttachedToWindow reads that flag to restart the spin. resumeAnimation restarts the spin only
 * if the panel is visible and no animation is set.
 */
package com.pp.sdk.ui.scroll;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.DrawableRes;
import com.pp.sdk.ui.style.ViewIds;

/**
 * 加载中时显示的面板
 */
public class LoadingView extends RelativeLayout {

	protected Animation rotateAnimation;

	protected View iconView;

	private TextView textView;

	private boolean loading;

	public LoadingView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context ctx) {
		// The pivot sits at 50% of the icon's own width and height, so it spins about its center.
		// One turn takes 3000 ms at constant speed and repeats forever.
		rotateAnimation =
				new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(3000);
		rotateAnimation.setStartOffset(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		setGravity(Gravity.CENTER);

		iconView = new View(ctx);

		// The label is placed RIGHT_OF this id, so the icon needs an id before that rule is added.
		iconView.setId(ViewIds.generateId());
		LayoutParams image = new LayoutParams(TextUtil.dpToPx(36.0), TextUtil.dpToPx(36.0));
		image.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		iconView.setBackgroundResource(DrawableRes.iconLoading);
		addView(iconView, image);

		textView = new TextView(ctx);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
		textView.setTextColor(ColorRes.titleXl);
		LayoutParams text = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
		text.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		text.setMargins(TextUtil.dpToPx(13.0), 0, 0, 0);
		addView(textView, text);
		textView.setVisibility(View.GONE);
	}

	/**
	 * 图标右侧的文字，默认不显示
	 */
	public TextView getTextView() {
		return textView;
	}

	/**
	 * This only sets the flag and changes neither visibility nor animation. It decides whether
	 * onAttachedToWindow restarts the spin.
	 */
	public void setLoadingState(boolean state) {
		loading = state;
	}

	/**
	 * 显示加载中画面
	 */
	public void startLoading() {
		loading = true;
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		iconView.startAnimation(rotateAnimation);
	}

	/**
	 * 隐藏加载中画面
	 */
	public void stopLoading() {
		loading = false;
		iconView.clearAnimation();
		// This hides the whole panel, not just the icon, so startLoading has to make it visible
		// again.
		setVisibility(View.GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		// This checks the icon's visibility, not the panel's, so it can start the animation while
		// the panel is GONE if the flag was set through setLoadingState(true).
		if (loading && iconView.getVisibility() == View.VISIBLE) {
			iconView.startAnimation(rotateAnimation);
		}
		super.onAttachedToWindow();
	}

	public void resumeAnimation() {
		// A null animation means nothing is running, so a spin already in progress is not
		// restarted from 0 degrees.
		if (getVisibility() == View.VISIBLE && iconView.getAnimation() == null) {
			iconView.startAnimation(rotateAnimation);
		}
	}
}
