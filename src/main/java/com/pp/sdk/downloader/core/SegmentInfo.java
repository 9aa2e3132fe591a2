package com.pp.sdk.downloader.core;

/**
 * 下载任务信息
 */
public class SegmentInfo {

	/** 任务ID */
	public int segId;
	/** 任务唯一ID */
	public long uniqueId;
	/** 偏移量 */
	public long offset;
	/** 全部大小 */
	public long segSize;
	/** 已下载大小 */
	public long downloadedSize;
	/** 重试次数 */
	public int retries;
	/** 状态 */
	public int state;

	/**
	 * 创建新的下载任务信息
	 *
	 * @param uniqueId
	 *            任务唯一ID
	 * @param offset
	 *            任务偏移量
	 * @param segSize
	 *            任务片段大小
	 * @param state
	 *            任务状态
	 * @return 新的下载任务信息
	 */
	public static SegmentInfo create(long uniqueId, long offset, long segSize, int state) {
		SegmentInfo info = new SegmentInfo();
		info.uniqueId = uniqueId;
		info.offset = offset;
		info.segSize = segSize;
		info.retries = 0;
		info.state = state;

		return info;
	}

	/**
	 * 创建新的下载任务信息
	 *
	 * @param uniqueId
	 *            任务唯一ID
	 * @param offset
	 *            任务偏移量
	 * @return 新的下载任务信息
	 */
	public static SegmentInfo create(long uniqueId, long offset) {
		SegmentInfo info = create(uniqueId, offset, -1, 0);

		return info;
	}

	/**
	 * 任务是否完成
	 *
	 * @return 任务是否完成
	 */
	public boolean isComplete() {
		return segSize != -1 && downloadedSize >= segSize;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SegmentInfo) {
			SegmentInfo i = (SegmentInfo) o;
			return i.segId == segId;
		}

		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return segId;
	}

	@Override
	public String toString() {
		return "RPPDTaskSegInfo [segId=" + segId + ", uniqueId=" + uniqueId + ", offset=" + offset
				+ ", segSize=" + segSize + ", dSize=" + downloadedSize + ", state=" + state + "]";
	}
}
