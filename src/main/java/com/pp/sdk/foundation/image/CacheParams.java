package com.pp.sdk.foundation.image;

/**
 * 图片缓存的配置
 */
public class CacheParams {

	// 图片缓存占用的最大内存比例
	// memCacheSizePercent比例必须在(0-0.8),如果想用这个默认为为5%
	public float memCacheSizePercent;

	// 最大10M空间
	public int maxDiskCacheSize;


}
