package com.pp.sdk.downloader.tag;

/**
 * <B>描述: 下载状态</B><BR/><BR/>
 *
 */
public interface RPPDStateTag {
	// 未知.. type:  -1
	public static final int D_STATE_UNKNWON = -1;
	// 等待中, 如无网络模式, type:  1
	public static final int D_STATE_WAITING = 1;
	// 正在下载, type: 2
	public static final int D_STATE_DOWNLOADING = 2;
	// 暂停, type: 3
	public static final int D_STATE_STOP = 3;
	// 完全下载, type: 4
	public static final int D_STATE_COMPLETED = 4;
	// 下载错误, type: 5
	public static final int D_STATE_ERROR = 5;
	// 删除, type: 6;
	public static final int D_STATE_DELETED = 6;
}
