/*
 * Builds full-screen translucent dialogs in code: a masked container with a rounded card that
 * holds a title, either a message or a custom view, and optional negative and positive buttons,
 * plus a separate loading variant. DialogBuilder collects texts and options, then build()
 * assembles the views and links itself back into the dialog. Dialog state travels in a Bundle:
 * InformDialog writes the dialog type, the delete-local-file flag and the DialogCallback into its
 * args and pushes the whole Bundle to its BundleListener, normally the builder. Button and
 * lifecycle handlers read the callback from that Bundle at event time, so setBuilder must run
 * before setDialogCallback for the builder to see it.
 */
package com.pp.sdk.ui.inform;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pp.sdk.task.TextUtil;
import com.pp.sdk.ui.scroll.LoadingView;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.DimenRes;
import com.pp.sdk.ui.style.Drawables;

public class InformDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives every args update; while it is null, changes stay only in this dialog's Bundle.
	 */
	private BundleListener callback;
	/**
	 * Later toggles update only the Bundle entry and the icon's selected state, not this field.
	 */
	private boolean deleteLocalFile = false;
	/**
	 * Set by DialogBuilder.build(); the delete-file methods and onClick read its icon and message
	 * views.
	 */
	private DialogBuilder builder;
	private int dialogType;
	/**
	 * Handed to the listener by reference, so after the first change the builder and this dialog
	 * read the same Bundle instance.
	 */
	private Bundle args;

	public InformDialog(Context context) {
		// Full-screen translucent theme with no title bar, so the built container and its mask
		// cover the whole screen.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		args = new Bundle();
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception ignored) {
		}
	}

	public void setDialogType(int dialogType) {
		// Stored under key_dialog_args_dialog_type so callbacks that receive the Bundle can branch
		// on it.
		this.dialogType = dialogType;
		args.putInt("key_dialog_args_dialog_type", dialogType);
		if (this.callback != null) {
			this.callback.onArgsChanged(args);
		}
	}

	public void setCallback(BundleListener callback) {
		this.callback = callback;
	}

	public void setBuilder(DialogBuilder builder) {
		setCallback(builder);
	}

	public void setDeleteLocalFile(boolean deleteLocalFile) {
		// Requires a dialog made by build() after inflateLayout, because it uses the builder's
		// iconView and messageView; it also makes a tap on either of those views toggle the flag.
		this.deleteLocalFile = deleteLocalFile;
		builder.iconView.setSelected(deleteLocalFile);
		args.putBoolean("key_dialog_args_delete_local_file", deleteLocalFile);
		if (this.callback != null) {
			this.callback.onArgsChanged(args);
		}
		builder.iconView.setOnClickListener(this);
		builder.messageView.setOnClickListener(this);
	}

	public void setDialogCallback(DialogCallback dialogCallback) {
		// The callback must be Serializable because it lives in the Bundle; every click and
		// lifecycle listener looks it up under key_dialog_callback.
		args.putSerializable("key_dialog_callback", dialogCallback);
		if (this.callback != null) {
			this.callback.onArgsChanged(args);
		}
	}

	@Override
	public void onClick(View v) {
		if (v==builder.iconView||v==builder.messageView){
			toggleDeleteLocalFile(v);
			return;
		}
		DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
		if (dialogCallback != null) {
			dialogCallback.onPositiveClick(this, args);
		} else {
			dismiss();
		}
	}

	private void toggleDeleteLocalFile(View v) {
		// The icon's selected state is the value written back to the Bundle. For example, if the
		// icon is selected, a tap clears it and key_dialog_args_delete_local_file is stored as
		// false.
		builder.iconView.setSelected(!builder.iconView.isSelected());
		args.putBoolean("key_dialog_args_delete_local_file", builder.iconView.isSelected());
		if (callback != null) {
			this.callback.onArgsChanged(args);
		}
	}

	/**
	 * Collects texts and options and builds the dialog. As a BundleListener it receives the
	 * dialog's args, so its button and lifecycle handlers read the latest callback.
	 */
	public static class DialogBuilder implements BundleListener {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		/**
		 * Replaced by the dialog's Bundle through onArgsChanged. The handlers made in build() read
		 * this field at event time rather than at build time, so they see the replacement.
		 */
		private Bundle args;
		/**
		 * No method in this class changes these, so built dialogs can be cancelled and close on a
		 * touch outside.
		 */
		private boolean cancelable = true;
		private boolean canceledOnTouchOutside = true;
		
		private View customView;

		/**
		 * These three exist only after inflateLayout; setTitleText and setMessageText write into
		 * them directly.
		 */
		private TextView titleView;
		private TextView messageView;
		private ImageView iconView;
		
		public DialogBuilder(Context context) {
			this.context = context;
			args = new Bundle();

		}

		public DialogBuilder setTitle(String text) {
			title = text;
			return this;
		}

		/**
		 * When build() runs, a non-null message takes the place of any custom view.
		 */
		public DialogBuilder setMessage(String text) {
			message = text;
			return this;
		}

		public DialogBuilder setCustomView(View view) {
			customView = view;
			return this;
		}
		
		/**
		 * Creates a subtitle line above a row that holds a 20dp checkbox icon and its label, and
		 * installs that as the custom view. Call it before setTitleText, setMessageText and the
		 * dialog's setDeleteLocalFile.
		 */
		public DialogBuilder inflateLayout(Context context){
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			{
				titleView = new TextView(context);
				titleView.setGravity(Gravity.CENTER);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
				titleView.setTextColor(ColorRes.textSubtitle);
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layout.addView(titleView, titleParams);
			}
			{
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setGravity(Gravity.CENTER);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = DimenRes.space4;
				layout.addView(linearLayout, lp);
				
				iconView = new ImageView(context);
				iconView.setClickable(true);
				// The selector draws the checkbox according to the icon's selected state.
				iconView.setImageDrawable(Drawables.checkboxSelector());
				
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(TextUtil.dpToPx(20), TextUtil.dpToPx(20));
				iconParams.gravity = Gravity.CENTER_VERTICAL;
				iconParams.rightMargin = DimenRes.space2;
				linearLayout.addView(iconView, iconParams);
				
				messageView = new TextView(context);
				messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenRes.fontSizeM);
				messageView.setGravity(Gravity.LEFT);
				messageView.setTextColor(ColorRes.textParagraph);
				LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				messageParams.gravity = Gravity.CENTER_VERTICAL;
				linearLayout.addView(messageView, messageParams);
				
			}
			return setCustomView(layout);
		}
		
		public DialogBuilder setTitleText(String string){
			titleView.setText(string);
			return this;
		}
		
		public DialogBuilder setMessageText(String string){
			messageView.setText(string);
			return this;
		}
		
		public DialogBuilder setPositiveText(String text) {
			positiveText = text;
			return this;
		}

		public DialogBuilder setNegativeText(String text) {
			negativeText = text;
			return this;
		}

		/**
		 * Returns null if memory runs out while the view tree is built. The layout is a
		 * full-height mask container holding a fixed-width card, which shows the title, then the
		 * message or custom view, then the buttons.
		 */
		public InformDialog build() {
			InformDialog dialog = null;
			try {
				dialog = new InformDialog(context);
				LinearLayout containerLayout = new LinearLayout(context);
				containerLayout.setGravity(Gravity.CENTER);
				// A minimum height equal to the display height lets CENTER gravity place the card
				// in the vertical middle of the screen.
				containerLayout.setMinimumHeight(context.getResources()
						.getDisplayMetrics().heightPixels);
				containerLayout.setBackgroundColor(ColorRes.dialogMask);
				final LinearLayout dialogLayout = new LinearLayout(context);
				dialogLayout.setPadding(DimenRes.space6, DimenRes.space6,
						DimenRes.space6, DimenRes.space6);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				PaintDrawable dr = new PaintDrawable(Color.WHITE);
				dr.setCornerRadius(DimenRes.radiusM);
				dialogLayout.setBackgroundDrawable(dr);
				LinearLayout.LayoutParams dialogLp = new LinearLayout.LayoutParams(
						DimenRes.space80, LayoutParams.WRAP_CONTENT);
				containerLayout.addView(dialogLayout, dialogLp);

				// A missing title falls back to a fixed default text, so the card always has a
				// title row.
				if (title == null) {
					title = "提示";
				}
				TextView titleTextView = new TextView(context);
				titleTextView.setText(title);
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						DimenRes.fontSizeXl);
				titleTextView.setTextColor(ColorRes.titleXl);
				titleTextView.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				tv_lp.bottomMargin = DimenRes.space6;
				dialogLayout.addView(titleTextView, tv_lp);

				// The message and the custom view exclude each other: if both are set, only the
				// message is shown.
				if (this.message != null) {
					TextView messageTextView = new TextView(context);
					messageTextView.setLineSpacing(TextUtil.dpToPx(9), 0);
					messageTextView.setTextColor(ColorRes.textParagraph);
					messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							DimenRes.fontSizeM);
					messageTextView.setGravity(Gravity.LEFT);
					messageTextView.setText(this.message);
					LinearLayout.LayoutParams messageTextViewParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialogLayout.addView(messageTextView,
							messageTextViewParams);

				} else if (customView != null) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialogLayout.addView(customView, lp);
				}

				// The button row is added only if at least one button text is set.
				if (this.positiveText != null || this.negativeText != null) {

					LinearLayout buttonLayout = new LinearLayout(context);
					buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams bl_lp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					bl_lp.topMargin = DimenRes.space6;
					buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					dialogLayout.addView(buttonLayout, bl_lp);

					if (this.negativeText != null) {
						TextView button = new TextView(context);
						button.setGravity(Gravity.CENTER);
						button.setBackgroundDrawable(Drawables.outlinedButtonDrawable());
						button.setText(this.negativeText);
						final InformDialog d = dialog;
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The callback is looked up at click time, so one set after
								// build() still applies; without one, the button just dismisses
								// the dialog.
								DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
								if (dialogCallback != null) {
									dialogCallback.onNegativeClick(d, args);
								} else {
									d.dismiss();
								}
							}
						});
						button.setTextColor(ColorRes.textSubtitle);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								DimenRes.fontSizeM);
						button.setMinWidth(DimenRes.buttonMinWidth);
						button.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
						LinearLayout.LayoutParams negative_lp = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, DimenRes.space9);
						// The negative button comes first and carries the margin that separates it
						// from the positive one.
						negative_lp.rightMargin = DimenRes.space6;
						buttonLayout.addView(button, negative_lp);
					}

					if (this.positiveText != null) {
						TextView button = new TextView(context);
						button.setGravity(Gravity.CENTER);
						button.setBackgroundDrawable(Drawables.primaryButtonDrawable());
						button.setText(this.positiveText);
						final InformDialog d = dialog;
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
								if (dialogCallback != null) {
									dialogCallback.onPositiveClick(d, args);
								} else {
									d.dismiss();
								}
							}
						});
						button.setTextColor(ColorRes.textInverse);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								DimenRes.fontSizeM);
						button.setMinWidth(DimenRes.buttonMinWidth);
						button.setPadding(DimenRes.space6, 0, DimenRes.space6, 0);
						LinearLayout.LayoutParams positive_lp = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, DimenRes.space9);
						buttonLayout.addView(button, positive_lp);
					}
				}
				dialog.setContentView(containerLayout);
				dialog.setCancelable(cancelable);
				// Lifecycle events are forwarded only when the stored callback also implements
				// DialogLifecycleCallback; a plain DialogCallback receives button clicks only.
				dialog.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
						if (dialogCallback != null && dialogCallback instanceof DialogLifecycleCallback) {
							((DialogLifecycleCallback) dialogCallback).onShow(dialog);
						}
					}
				});
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
						if (dialogCallback != null && dialogCallback instanceof DialogLifecycleCallback) {
							((DialogLifecycleCallback) dialogCallback).onCancel(dialog);
						}
					}
				});
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DialogCallback dialogCallback = (DialogCallback) args.getSerializable("key_dialog_callback");
						if (dialogCallback != null && dialogCallback instanceof DialogLifecycleCallback) {
							((DialogLifecycleCallback) dialogCallback).onDismiss(dialog);
						}
					}
				});
				dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
				// Lets the dialog reach the icon and message views that inflateLayout created.
				dialog.builder = this;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				dialog = null;
			}
			return dialog;
		}
		
		/**
		 * A loading dialog with an animated LoadingView and optional text; here the callback is
		 * used directly rather than through the Bundle.
		 */
		public InformDialog buildLoading(String message,boolean cancelable,final DialogCallback callback) {
			InformDialog dialog = null;
			try {
				dialog = new InformDialog(context);
				LoadingView view = new LoadingView(context);
				view.setBackgroundResource(android.R.color.white);
				view.setMinimumHeight(TextUtil.dpToPx(60));
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				view.resumeAnimation();
				// The text view becomes visible only when the message is not empty.
				if (!TextUtils.isEmpty(message)){
					view.getTextView().setText(message);
					view.getTextView().setVisibility(View.VISIBLE);
				}
				
				dialog.setContentView(view);
				
				dialog.setCancelable(cancelable);
				
				final InformDialog loadingDialog = dialog;
				dialog.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Releasing Back calls onNegativeClick with null args. When the dialog is
						// cancelable the handler returns false, so the key also goes on to the
						// default handling.
						if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
							if (null != callback) {
								callback.onNegativeClick(loadingDialog, null);
							}
						}
						return !cancelable; // 不可取消时拦截所有按键
					}
				});
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				dialog = null;
			}
			return dialog;
		}

		@Override
		public void onArgsChanged(Bundle arguments) {
			this.args = arguments;
		}
	}
}
