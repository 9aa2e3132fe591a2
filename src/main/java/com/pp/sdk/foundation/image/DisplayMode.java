package com.pp.sdk.foundation.image;

// 图片加载显示模式
public enum DisplayMode {

	// 渐显
	FADEIN,

	// 无
	NONE,
}
