/*
 * Builds in code a full-screen masked overlay that holds a rounded white card with a title, a
 * message and a cancel/OK button pair, and is shown through OverlayWindow. The constructor creates
 * every child view once, so the setters only change text or the click listener. One
 * View.OnClickListener from setClickListener is shared by both buttons and the root view, so
 * callers tell clicks apart by comparing the clicked view with getOkButton() or getCancelButton().
 * Back and Menu key events ask the OverlayWindow singleton to remove this view.
 */
package com.pp.sdk.ui.inform;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.Drawables;

public class ConfirmDialogView extends RelativeLayout {
	private TextView titleView;
	private TextView contentView;
	private TextView okButton;
	private TextView cancelButton;
	/**
	 * Stored so bindClickListener can attach the same instance to all three click targets.
	 */
	private View.OnClickListener clickListener;

	public ConfirmDialogView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Children of the card are added in the order title, message, then the button row; cancel is
	 * added before OK, so it sits on the left.
	 */
	private void initViews(Context context) {
		// 最外层
		setBackgroundColor(ColorRes.dialogMask);
		setGravity(Gravity.CENTER);
		{
			// 中间层
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			PaintDrawable dr = new PaintDrawable(Color.WHITE);
			dr.setCornerRadius(DimenRes.radiusM);
			layout.setBackgroundDrawable(dr);
			layout.setPadding(DimenRes.space6, DimenRes.space6, DimenRes.space6, DimenRes.space6);
			// The card has a fixed width of DimenRes.space80, and its height follows its content.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DimenRes.space80,
					LayoutParams.WRAP_CONTENT);
			addView(layout, lp);

			// 1、标题
			titleView = new TextView(context);
			// Default title text, kept until setTvTitle replaces it.
			titleView.setText("提示");
			titleView.setTextColor(ColorRes.titleXl);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeXl);
			titleView.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			laParams.bottomMargin = DimenRes.space6;
			layout.addView(titleView, laParams);

			// 2、内容
			contentView = new TextView(context);
			contentView.setGravity(Gravity.CENTER);
			contentView.setLineSpacing(TextUtil.dpToPx(9), 0);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
			contentView.setTextColor(ColorRes.textParagraph);
			LinearLayout.LayoutParams paramsCV = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.addView(contentView, paramsCV);

			// 按钮容器
			LinearLayout buttonContainer = new LinearLayout(context);
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = DimenRes.space6;
			buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.addView(buttonContainer, params);

			// 3、按钮：取消
			// 取消按钮
			cancelButton = new TextView(context);
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setBackgroundDrawable(Drawables.outlinedButtonDrawable());
			cancelButton.setTextColor(ColorRes.textSubtitle);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
			cancelButton.setMinWidth(DimenRes.buttonMinWidth);
			cancelButton.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
			// Buttons have the fixed height space10; their width wraps the text but never drops
			// below buttonMinWidth.
			LinearLayout.LayoutParams paramsCb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DimenRes.space10);
			// Only cancel gets a right margin, which separates it from OK; OK is last in the row
			// and needs none.
			paramsCb.rightMargin = DimenRes.space6;
			buttonContainer.addView(cancelButton, paramsCb);

			// 4、按钮：确定
			// 确定按钮
			okButton = new TextView(context);
			okButton.setGravity(Gravity.CENTER);
			okButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
			okButton.setTextColor(ColorRes.textInverse);
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
			okButton.setMinWidth(DimenRes.buttonMinWidth);
			okButton.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
			LinearLayout.LayoutParams paramsOb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DimenRes.space10);
			buttonContainer.addView(okButton, paramsOb);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			OverlayWindow.getInstance(AppRuntime.getAppContext()).hide(this);
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
		bindClickListener();
	}

	/**
	 * The root also gets the listener, so a tap on the mask reaches the same callback as the
	 * buttons.
	 */
	private void bindClickListener() {
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		setOnClickListener(clickListener);
	}

	/**
	 * The buttons are exposed so a shared listener can tell which one was clicked.
	 */
	public View getOkButton() {
		return okButton;
	}

	public View getCancelButton() {
		return cancelButton;
	}

	public void setTvTitle(String title) {
		titleView.setText(title);
	}

	public void setTvContent(String msg) {
		contentView.setText(msg);
	}

	public void setTvBtnOk(String msg) {
		if (okButton != null) {
			okButton.setText(msg);
		}
	}

	public void setTvBtnCancel(String msg) {
		if (cancelButton != null) {
			cancelButton.setText(msg);
		}
	}

}
