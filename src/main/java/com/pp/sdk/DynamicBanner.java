/*
 * Adds a banner strip to a host Activity and shows or hides it. InitBanner wraps a view from the
 * inflated banner layout in a new RelativeLayout laid over the activity content, sets fixed title
 * and description texts, and in landscape narrows the strip to two thirds of the screen width.
 * HidBanner toggles that wrapper by Constants.isShow_banner, where -1 blocks toggling, 0 means
 * hidden and 1 shown. A tap on the strip or its button hides it and passes the stored activity to
 * DaTingUtil.pshow and WindPPUtil.openBn. All state is static, so the latest InitBanner call owns
 * the views.
 */
package com.pp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.u.R;
import com.umeng.comm.DaTingUtil;

public class DynamicBanner {
	/**
	 * Set by InitBanner and used by both click handlers, so clicks act on the most recently
	 * initialised activity.
	 */
	private static Activity act=null;
	private static LinearLayout layout_2 = null;
	private static ImageView ad_icon = null;
	private static TextView title = null;
	private static TextView describe = null;
	private static Bitmap adBitmap = null;
	private static RelativeLayout rlMain0 = null;

	/**
	 * When true the wrapper is aligned to the parent's top, otherwise to its bottom; shown code
	 * never changes it from true.
	 */
	private static boolean istop = true;

	private static Button btndetail;

	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that loads the
	 * class; message 1 puts adBitmap into the icon, so adBitmap must be set before sending.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ad_icon.setImageBitmap(adBitmap);
				break;
			}
		};
	};

	/**
	 * Expects InitBanner to have created rlMain0 before it is called in state 0 or 1.
	 */
	public static void HidBanner(boolean hide) {

		PPLogUtil.i("hb...isShow_banner="+Constants.isShow_banner+",hide="+hide);
		
		// In state -1 the banner is left as it is whatever hide says.
		if (Constants.isShow_banner==-1)
		{
			return;
		}
		else
		{
			// Only real changes act: state 0 with hide false shows the wrapper and moves to 1;
			// state 1 with hide true hides it and moves to 0; state 0 with hide true and state 1
			// with hide false do nothing.
			if (Constants.isShow_banner==0)
			{
				if (!hide)
				{
					Constants.isShow_banner=1;
					rlMain0.setVisibility(View.VISIBLE);
				}
			}
			else if (Constants.isShow_banner==1)
			{
				if (hide){
					Constants.isShow_banner=0;
					rlMain0.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public static void goDetail(Activity act_) {

		// The banner is hidden before pshow and openBn run, leaving state 0 after a tap.
		HidBanner(true);
		
		DaTingUtil.pshow(act_,"ppshow_banner");

		WindPPUtil.openBn(act_);

	}

	public static void InitBanner(Activity act_) {
		
		act=act_;
		
		PPLogUtil.i("InitBanner....");
		
		// Set to 1 because the wrapper is added visible; this also lets a later HidBanner(true)
		// hide it.
		Constants.isShow_banner=1;
		
		String dc="海量应用和游戏";
		String ctitle = "星辰应用中心";
		rlMain0 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (istop) {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// addContentView adds the wrapper on top of the activity's existing content instead of
		// replacing it.
		act.addContentView(rlMain0, lp1);

		LayoutInflater mInflater = act_.getLayoutInflater();
		View contentView = mInflater.inflate(R.layout.banner, null);

		// Only the lin_all view is taken from the inflated tree and placed in the wrapper; the
		// other widgets are looked up through contentView.
		layout_2 = (LinearLayout) contentView.findViewById(R.id.lin_all);

		PPLogUtil.i("InitBanner. layout=" + layout_2);

		LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		rlMain0.addView(layout_2, lp11);

		// The whole strip and the install button both lead to goDetail with the stored activity.
		layout_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goDetail(act);
			}
		});
		
		//下载
		btndetail=(Button)contentView.findViewById(R.id.ad_install);
		btndetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goDetail(act);
			}
		});
		
		title = (TextView) contentView.findViewById(R.id.ad_title);
		describe = (TextView) contentView.findViewById(R.id.ad_description);
		ad_icon = (ImageView) contentView.findViewById(R.id.ad_icon);



		title.setText(ctitle);
		describe.setText(dc);

		Configuration mConfiguration = act.getResources().getConfiguration();
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager wm = (WindowManager) act
					.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			// Integer arithmetic: a landscape width of 1920 gives diffwidth 640 and newwidth 1280,
			// and the left margin of 320 centres the 1280-wide strip.
			int diffwidth = width * 1 / 3;
			int newwidth = width - diffwidth;

			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
					newwidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			parm.setMargins(diffwidth / 2, 0, 0, 0);
			// These parameters replace the lp11 ones set when the strip was added.
			layout_2.setLayoutParams(parm);
		}

		PPLogUtil.i("InitBanner....end");
	}
}
