/*
 * Shows a full-screen overlay in a host Activity, using a landscape or portrait detail layout, and
 * closes it again. InitCha builds the overlay only when isShow_cha is false and sets that flag, so
 * calls while it is shown only update the stored activity. The install button starts a download of
 * a fixed address through DownUtil, guarded by DownUtil.downIng so a tap while it is set shows a
 * toast instead. The close icon, or a caller's back handling through btnClickBack, hides the
 * overlay and clears the flag. All fields are static and shared.
 */
package com.pp.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pp.sdk.u.R;

public class DynamicCha {
	private static Activity act=null;
	private static LinearLayout layout_2 = null;
	private static ImageView ad_icon = null;
	private static TextView title = null;
	private static TextView describe = null;
	private static Bitmap adBitmap = null;
	private static RelativeLayout rlMain0 = null;

	private static Button ad_install = null;
	private static TextView title_sub = null;
	private static ImageView imgclose = null;
	private static ImageView ad_bg = null;
	/**
	 * True from a completed InitCha until btnClickBack hides the overlay; it gates both building
	 * and closing.
	 */
	private static boolean isShow_cha = false;
	private static Bitmap adBackgroundBitmap = null;

	/**
	 * Fixed address handed to DownUtil.Down on an install tap.
	 */
	private static final String str_urlString = "http://apk.example/release.apk";

	/**
	 * Message 1 sets the icon from adBitmap, message 2 the background from adBackgroundBitmap;
	 * each bitmap must be set before its message is sent.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ad_icon.setImageBitmap(adBitmap);
				break;
			case 2:
				ad_bg.setImageBitmap(adBackgroundBitmap);
				break;

			}
		};
	};

	/**
	 * Returns true only when a shown overlay was just hidden, so a Back handler can treat the key
	 * press as consumed; otherwise it changes nothing and returns false.
	 */
	public static boolean btnClickBack(Activity act_) {
		boolean f = false;
		PPLogUtil.i("cha.btnClickBack");
		if (isShow_cha) {
			PPLogUtil.i("cha.close");
			// The views are hidden, not removed, and the next InitCha adds a fresh wrapper on top.
			rlMain0.setVisibility(View.GONE);
			layout_2.setVisibility(View.GONE);
			isShow_cha = false;
			f = true;
		}
		return f;
	}
	

	public static void InitCha(Activity act_) {
		
		// Stored even on the early-return path, so goTarget and the close handler use the latest
		// activity.
		act=act_;
		
		if (isShow_cha) {
			PPLogUtil.i("InitCha....isshow return");
		} else {
			PPLogUtil.i("InitCha....");
			isShow_cha = true;
			rlMain0 = new RelativeLayout(act);
			// MATCH_PARENT in both directions, so the wrapper covers the whole content area.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

			act.addContentView(rlMain0, lp1);

			LayoutInflater mInflater = act_.getLayoutInflater();

			View contentView = null;
			// The layout is chosen once from the orientation at build time.
			if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				contentView = mInflater.inflate(R.layout.app_detail_land, null);
			} else {
				contentView = mInflater.inflate(R.layout.app_detail, null);
			}

			layout_2 = (LinearLayout) contentView.findViewById(R.id.lin_all);

			PPLogUtil.i("InitCha. layout=" + layout_2);

			LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			rlMain0.addView(layout_2, lp11);

			title = (TextView) contentView.findViewById(R.id.ad_title);
			title_sub = (TextView) contentView.findViewById(R.id.ad_sub_title);
			describe = (TextView) contentView.findViewById(R.id.ad_description);
			ad_icon = (ImageView) contentView.findViewById(R.id.ad_icon);
			ad_bg = (ImageView) contentView.findViewById(R.id.hb);

			ad_install = (Button) contentView.findViewById(R.id.ad_install);
			ad_install.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goTarget();
				}
			});

			imgclose = (ImageView) contentView.findViewById(R.id.img_close);
			imgclose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnClickBack(act);
				}
			});

			PPLogUtil.i("InitCha....end");
		}

	}
	

	private static void goTarget() {
		try {
			// downIng is set before Down is called, so a second tap during the download reaches
			// the toast branch; nothing here clears it.
			if (!DownUtil.downIng) {
				DownUtil.downIng = true;
				DownUtil.Down(act, str_urlString);
			} else {
				Toast.makeText(act, "正在下载，请稍候...", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
