/*
 * Hosts a Cocos2d-x game from the native cocos2dcpp library. onCreate sets up analytics and the ad
 * SDK, and stores the activity in a static field that the static helpers need. Back presses open
 * the SDK dialog on the UI thread. info() sends codes through a static handler that calls the
 * SDK's banner methods. Pause and resume tell the native side to toggle sound.
 */
package com.calraria.babyshuzi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.pp.sdk.WindPPUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BabyShuzi extends Cocos2dxActivity {
	public static Activity _activity;

	public static WebView _webView;

	private final String qid_appid = "YOUR_AD_APP_ID";
	
	private final String qid_chaping = "YOUR_INTERSTITIAL_ID";
	private final String qid_banner = "YOUR_BANNER_ID";

	static {
		System.loadLibrary("cocos2dcpp");
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView cocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		// BabyShuzi should create stencil buffer
		cocos2dxGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return cocos2dxGLSurfaceView;
	}

	@Override
	public void onBackPressed() {
		BabyShuzi.backButtonClicked();
	}
	public native static void ControlSound(int resume);
	private static int icount=0;
	/**
	 * Uses the static _activity field, so it needs onCreate to have run first.
	 */
	public static void backButtonClicked() {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				WindPPUtil.dialog(_activity,R.drawable.icon);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_activity = this;

		_webView = new WebView(_activity);
		
        com.umeng.analytics.MobclickAgent.UMAnalyticsConfig config = new com.umeng.analytics.MobclickAgent.UMAnalyticsConfig(_activity,"YOUR_UMENG_APP_KEY", WindPPUtil.getUMengName(this));
        com.umeng.analytics.MobclickAgent.startWithConfigure(config);
        com.umeng.analytics.MobclickAgent.onResume(_activity);
        
        int version = 20181025;
        WindPPUtil.LogOnOff(false);
        WindPPUtil.BannerFull(false);
        WindPPUtil.Init(this, qid_appid, qid_banner, version);
        

	}
	/**
	 * Code 1001 passes true to HidBanner, while 1000 and 1002 pass false. Only 1000 also calls
	 * ProcessAd. Other codes do nothing.
	 */
	private static Handler aHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002:
				WindPPUtil.HidBanner(false);
				break;
				
			case 1000:
				WindPPUtil.ProcessAd(_activity);//如果需要小广告，放在该消息进行处理
				WindPPUtil.HidBanner(false);
				break;
				case 1001:
					WindPPUtil.HidBanner(true);
				break;

			}
		}
	};
	public static void info(int parm){
		LogUtil.i(">>>>>>>>>>>>>info>>>>>>>>>>>>>>>>>>>>>>");
		
		// values below 1000 fall back to the default ad message
		Message msg =aHandler.obtainMessage();
		// Values up to 1000 become 1000. For example, 999 becomes 1000 and 1001 stays 1001.
		msg.what = parm>1000?parm:1000;
		msg.sendToTarget();
	}
    @Override
    protected void onPause() {
        super.onPause();
        // Both callbacks share icount. The first call after launch (the initial onResume) only
        // bumps it from 0. Later calls pass 0 on pause and 1 on resume.
        if(icount++>0)
        ControlSound(0);
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(icount++>0)
        ControlSound(1);
    }
}
