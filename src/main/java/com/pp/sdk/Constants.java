/*
 * Holds the app ID and ad position IDs as string constants, plus a mutable static banner state
 * flag.
 */
package com.pp.sdk;

public class Constants {

	final public static String APPID = "YOUR_APP_ID";
	final public static String SplashPosID = "YOUR_SPLASH_POS_ID";
	final public static String NativePosID = "YOUR_NATIVE_POS_ID";

	final public static String APPWallPosID = "YOUR_APP_WALL_POS_ID";
    /**
     * Uses the same value as APPWallPosID, so both app wall kinds resolve to one position.
     */
    final public static String GridAppWallPosID = "YOUR_APP_WALL_POS_ID";
    final public static String BannerPosID = "YOUR_BANNER_POS_ID";

    final public static String InterteristalPosID = "YOUR_INTERSTITIAL_POS_ID";
    
    //banner控制信号  0隐藏  1显示 -1不可用
    public static int isShow_banner=-1;
}
