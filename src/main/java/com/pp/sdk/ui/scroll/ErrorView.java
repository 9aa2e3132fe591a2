/*
 * Builds an error panel in code: an icon, a message, a retry button and a hidden exit button,
 * stacked and centred, each placed below the one before it by generated view ids. showState maps
 * an error code to a message and an icon. It updates the views only when the code differs from the
 * last one shown, then passes the retry button and the code to the ActionListener.
 * setRetryListener must therefore be called before the first showState. hide and showExit only
 * toggle visibility, and click handlers go straight to the buttons.
 */
package com.pp.sdk.ui.scroll;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.foundation.image.BitmapUtils;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.DrawableRes;
import com.pp.sdk.ui.style.Drawables;
import com.pp.sdk.ui.style.ViewIds;

/**
 * 错误情况下的显示面板
 * <p>
 * * 这里只提供面板内的样式和内容填写和显示（非Dialog）
 */
public class ErrorView extends RelativeLayout {

	/**
	 * Last code passed to showState; it starts at -1 so the first call with any other code updates
	 * the panel.
	 */
	protected int currentState = -1;

	private View iconView;

	private TextView messageView;

	protected TextView retryButton;

	private TextView exitButton;

	private ActionListener listener;

	public interface ActionListener {

		void onAction(View view, int state);
	}

	/**
	 * Children are added in this order because each BELOW rule refers to the id of the sibling
	 * created just before it, and those ids come from ViewIds.generateId.
	 */
	public ErrorView(Context context) {
		super(context);

		setGravity(Gravity.CENTER);
		setPadding(0, DimenRes.space3, 0, DimenRes.space3);

		iconView = new ImageView(context);
		iconView.setId(ViewIds.generateId());
		LayoutParams iconViewParams = new LayoutParams(DimenRes.space12, DimenRes.space12);
		iconViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(iconView, iconViewParams);

		messageView = new TextView(context);
		messageView.setId(ViewIds.generateId());
		LayoutParams messageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		messageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		messageViewParams.addRule(RelativeLayout.BELOW, iconView.getId());
		messageViewParams.topMargin = DimenRes.space5;
		messageViewParams.bottomMargin = DimenRes.space5;
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
		messageView.setTextColor(ColorRes.titleXl);
		addView(messageView, messageViewParams);

		retryButton = new TextView(context);
		retryButton.setId(ViewIds.generateId());
		LayoutParams retryButtonParams =
				new LayoutParams(LayoutParams.WRAP_CONTENT, DimenRes.space10);
		retryButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		retryButtonParams.addRule(RelativeLayout.BELOW, messageView.getId());
		retryButtonParams.bottomMargin = DimenRes.space5;
		retryButton.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
		retryButton.setGravity(Gravity.CENTER);
		retryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
		// The retry label goes through Html.fromHtml so it is drawn underlined on the button
		// background.
		retryButton.setText(Html.fromHtml("<u>重新加载</u>"));
		retryButton.setTextColor(ColorRes.textInverse);
		retryButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
		retryButton.setMinWidth(DimenRes.buttonMinWidth);
		addView(retryButton, retryButtonParams);

		exitButton = new TextView(context);
		exitButton.setId(ViewIds.generateId());
		LayoutParams exitButtonParams =
				new LayoutParams(LayoutParams.WRAP_CONTENT, DimenRes.space10);
		exitButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		exitButtonParams.addRule(RelativeLayout.BELOW, retryButton.getId());
		exitButton.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
		exitButton.setGravity(Gravity.CENTER);
		exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
		exitButton.setTextColor(ColorRes.textInverse);
		exitButton.setBackgroundDrawable(Drawables.primaryButtonDrawable());
		exitButton.setText("退出");
		exitButton.setMinWidth(DimenRes.buttonMinWidth);
		addView(exitButton, exitButtonParams);

		// The exit button is laid out but starts GONE; showExit is the only method here that
		// reveals it, and while GONE it takes no space.
		exitButton.setVisibility(View.GONE);
	}

	public void showState(int state) {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}

		// Repeating the same state only makes the panel visible again, so the listener fires once
		// per change of code, not once per call.
		if (currentState != state) {
			String message = messageForError(state);
			int iconId = iconForError(state);

			currentState = state;

			// An empty message collapses the text view, so the retry button moves up under the
			// icon.
			if (TextUtils.isEmpty(message)) {
				messageView.setVisibility(View.GONE);
			} else {
				messageView.setText(message);
				if (messageView.getVisibility() != View.VISIBLE) {
					messageView.setVisibility(View.VISIBLE);
				}
			}

			// A zero id leaves the icon view unchanged, keeping whatever image it last had.
			if (iconId != 0) {
				BitmapUtils.setResourceSafe(iconView, iconId);
			}

			// The listener is called after the views are updated, so it sees the panel already in
			// its new state.
			listener.onAction(retryButton, state);
		}
	}

	/**
	 * 不显示
	 */
	public void hide() {
		if (getVisibility() != View.GONE) {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Only the retry button is exposed; the exit button is reached through showExit and
	 * setExitListener.
	 */
	public View getButton() {
		return retryButton;
	}

	/**
	 * One call stores the listener used by showState and attaches the click handler to the retry
	 * button.
	 */
	public void setRetryListener(ErrorView.ActionListener l, View.OnClickListener clickListener) {
		listener = l;
		retryButton.setOnClickListener(clickListener);
	}

	public void showExit() {
		if (exitButton != null) {
			exitButton.setVisibility(View.VISIBLE);
		}
	}

	public void setExitListener(ErrorView.ActionListener l, View.OnClickListener clickListener) {
		exitButton.setOnClickListener(clickListener);
	}

	// 按错误码选择图标
	private static int iconForError(int error) {
		int icon;
		// Cases fall through in groups: the first code gets iconErrorNoresource, the next two get
		// iconErrorNetwork, and every other value, listed or not, reaches default. For example,
		// 5000010 and 42 both return iconErrorServer.
		switch (error) {
			case -1610612735:
				icon = DrawableRes.iconErrorNoresource;
				break;
			case -1610612734:
			case -1610612733:
				icon = DrawableRes.iconErrorNetwork;
				break;
			case -1610612732:
			case -1610612731:
			case -1610612730:
			case -1610612729:
			case 5000000:
			case 5000001:
			case 5000002:
			case 5000008:
			case 5000010:
			case 5000011:
			case 5000020:
			case 5000090:
			default:
				icon = DrawableRes.iconErrorServer;
				break;
		}
		return icon;
	}

	// 按错误码选择提示文字
	private static String messageForError(int error) {
		String message;
		// The first four codes each have their own message; the other listed codes and any unknown
		// code share the default text. Every input therefore yields a non-empty string, so
		// showState always shows the message view.
		switch (error) {
			case -1610612735:
				message = "暂无下载任务，看看其他应用吧";
				break;
			case -1610612734:
				message = "网络不给力，请稍后再试";
				break;
			case -1610612733:
				message = "请检查网络后点击屏幕重试";
				break;
			case -1610612732:
				message = "未知错误，请稍后再试";
				break;
			case -1610612731:
			case -1610612730:
			case -1610612729:
			case 5000000:
			case 5000001:
			case 5000002:
			case 5000008:
			case 5000010:
			case 5000011:
			case 5000020:
			case 5000090:
			default:
				message = "服务器不给力，请稍后再试";
				break;
		}
		return message;
	}

}
