/*
 * Draws a progress indicator behind a TextView's text, either as a rounded bar filling from the
 * left or as a ring whose arc starts at the top. Drawing happens only in background mode, which
 * the setProgressBG methods turn on and the setBG methods turn off while resetting progress to
 * zero. setProgress stores the value, derives the secondary progress from randomRatio, notifies
 * the ProgressListener and invalidates. setProgressAnimated drives setProgress through a
 * ProgressAnimation while the view is visible. Progress is a percentage: onDraw scales it by
 * width/100 or 360/100.
 */
package com.pp.sdk.ui.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.pp.sdk.main.AppRuntime;

/**
 * 实现了进度展示的TextView
 */
public class ProgressTextView extends TextView {

	protected ProgressListener progressListener;

	protected boolean showSecondary;

	/**
	 * false不绘制进度.
	 * <p>
	 * true在onDraw中绘制进度.
	 */
	protected boolean backgroundMode;

	/**
	 * 当前进度
	 */
	protected float progress;

	/**
	 * Length of the secondary bar, computed from progress at the last setProgress call.
	 */
	protected float randomProgress;

	/**
	 * Multiplier for the secondary progress; a new ratio takes effect only on the next
	 * setProgress.
	 */
	protected float randomRatio;

	/**
	 * 次进度颜色
	 */
	protected int lowColor;

	/**
	 * 当前进度颜色
	 */
	protected int highColor;

	/**
	 * 进度样式：1 矩形，2 圆环
	 */
	protected int progressType;

	/**
	 * 圆形底色
	 */
	protected int insideColor;

	/**
	 * 圆形底圈颜色
	 */
	protected int circleColor;

	/**
	 * 圆形底圈线宽
	 */
	protected int circleStrokeWidth;

	/**
	 * Used as the bar's corner radius in pixels, which gives corners of about one dp.
	 */
	protected float density;

	protected RectF rectF;

	/**
	 * A single Paint shared by all instances for the ring style; because other views may have
	 * changed it, onDraw sets color and style before each use.
	 */
	protected static Paint sharedPaint = new Paint();

	/**
	 * False while the view is not VISIBLE, so setProgressAnimated jumps straight to the target
	 * instead of starting an animation.
	 */
	protected boolean animationEnabled;

	public ProgressTextView(Context context) {
		this(context, null);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		animationEnabled = true;
		randomRatio = 1;
		// Density is read from the application context, not from the passed context.
		density = AppRuntime.getAppContext().getResources().getDisplayMetrics().density;
		rectF = new RectF();
		progressType = 1;
	}

	public int getInsideColor() {
		return insideColor;
	}

	public void setInsideColor(int color) {
		insideColor = color;
	}

	public void setOnProgressTextViewListener(ProgressTextView.ProgressListener l) {
		progressListener = l;
	}

	/**
	 * 实时更新进度
	 */
	public void setProgressBGDrawable(Drawable drawable) {
		backgroundMode = true;

		clearAnimation();

		// Re-applies the stored progress, so the listener is notified and a redraw shows it under
		// the new background.
		setProgress(progress);
		setBackgroundDrawable(drawable);
	}

	/**
	 * 实时更新进度
	 */
	public void setProgressBGResource(int id) {
		backgroundMode = true;

		clearAnimation();

		setProgress(progress);
		setBackgroundResource(id);
	}

	/**
	 * 停止更新进度
	 */
	public void setBGDrawable(Drawable drawable) {
		backgroundMode = false;
		// Progress resets to zero, so a later switch back to background mode starts from an empty
		// bar.
		progress = 0;

		clearAnimation();
		setBackgroundDrawable(drawable);
	}

	/**
	 * 停止更新进度
	 */
	public void setBGDrawableResource(int id) {
		backgroundMode = false;
		progress = 0;

		clearAnimation();
		setBackgroundResource(id);
	}

	public void setProgressType(int type) {
		progressType = type;
	}

	public void setShowSecondary(boolean show) {
		showSecondary = show;
	}

	public void setRandomRatio(float ratio) {
		randomRatio = ratio;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		// Recomputed on each call; for example, ratio 1.5 and progress 40 give 60.
		this.randomProgress = this.randomRatio * this.progress;

		if (progressListener != null) {
			progressListener.onProgressChanged(this, progress);
		}

		invalidate();
	}

	public void setLowProgressColor(int color) {
		lowColor = color;
	}

	public void setHighProgressColor(int color) {
		highColor = color;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	public void setCircleStrokeWidth(int width) {
		circleStrokeWidth = width;
	}

	/**
	 * In background mode, only increasing progress animates, and only while visible; equal or
	 * lower targets jump directly. Outside background mode the value is stored without a listener
	 * call or redraw, and it appears once a setProgressBG method turns drawing on.
	 */
	public void setProgressAnimated(float fromProgress, float toProgress, int animationDuration) {
		if (backgroundMode) {
			if (toProgress > fromProgress && animationEnabled) {
				Animation anim = new ProgressAnimation(fromProgress, toProgress, animationDuration);
				startAnimation(anim);
			} else {
				clearAnimation();
				setProgress(toProgress);
			}
		} else {
			progress = toProgress;
		}
	}

	public class ProgressAnimation extends Animation {

		private float fromProgress;

		private float toProgress;

		public ProgressAnimation(float from, float to, int duration) {
			setDuration(duration);
			// 从当前进度开始动画
			fromProgress = progress;
			toProgress = to;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// Subclasses get a hook on every frame before the progress value changes.
			applyProgressStep(interpolatedTime);

			// Linear interpolation; for example, from 20 to 80 at time 0.5 sets 50.
			setProgress(fromProgress + (toProgress - fromProgress) * interpolatedTime);
		}

	}

	@Override
	public void clearAnimation() {
		if (getAnimation() != null) {
			super.clearAnimation();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		animationEnabled = (visibility == View.VISIBLE);
	}

	/**
	 * Empty hook called on each animation frame with the interpolated time.
	 */
	protected void applyProgressStep(float interpolatedTime) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Progress is painted before super.onDraw draws the text, so the text stays on top.
		if (backgroundMode) {
			switch (progressType) {
				case 1:
					getRectPaint().setColor(highColor);
					rectF.left = 0;
					rectF.top = 0;
					// Bar width is progress as a percentage of the view width; for example, 25 on
					// a 200 px view gives 50 px.
					rectF.right = progress * getWidth() / 100;
					rectF.bottom = getHeight();
					canvas.drawRoundRect(rectF, density, density, getRectPaint());

					// Drawn after the primary bar from the same left edge, so it covers the
					// primary bar up to randomProgress; with randomRatio 1 the two coincide.
					if (showSecondary) {
						getRectPaint().setColor(lowColor);
						rectF.right = randomProgress * getWidth() / 100;
						canvas.drawRoundRect(rectF, density, density, getRectPaint());
					}

					break;
				case 2:
					sharedPaint.setAntiAlias(true);

					if (insideColor != 0) {
						sharedPaint.setColor(insideColor);
						sharedPaint.setStyle(Paint.Style.FILL);
						// The radius subtracts the stroke width so the centred stroke fits inside
						// the view; using width alone assumes a square view.
						canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - circleStrokeWidth) / 2, sharedPaint);
					}

					sharedPaint.setColor(circleColor);
					sharedPaint.setStrokeWidth(circleStrokeWidth);
					sharedPaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - circleStrokeWidth) / 2, sharedPaint);

					// The bounds are inset by half the stroke so the arc lies on the same circle
					// as the base ring.
					rectF.left = circleStrokeWidth / 2;
					rectF.top = circleStrokeWidth / 2;
					rectF.right = getWidth() - circleStrokeWidth / 2;
					rectF.bottom = getHeight() - circleStrokeWidth / 2;

					sharedPaint.setColor(highColor);
					float sweep = progress * 360 / 100;
					// Starts at -90 degrees, the top, and sweeps clockwise; progress 50 gives 180
					// degrees.
					canvas.drawArc(rectF, -90, sweep, false, sharedPaint);
					break;
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * Overridable so a subclass can draw the bar with a Paint other than the text Paint.
	 */
	protected Paint getRectPaint() {
		return getPaint();
	}

	public interface ProgressListener {
		void onProgressChanged(ProgressTextView view, float progress);
	}
}
