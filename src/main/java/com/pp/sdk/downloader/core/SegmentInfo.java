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
	/** 相邻下一分段的ID */
	public int nextSegId;
	/** 分段序号 */
	public int index;

	/**
	 * 创建新的下载任务信息
	 *
	 * @param uniqueId
	 *            任务唯一ID
	 * @param offset
	 *            任务偏移量
	 * @param segSize
	 *            任务片段大小
	 * @param index
	 *            分段序号
	 * @return 新的下载任务信息
	 */
	public static SegmentInfo create(long uniqueId, long offset, long segSize, int index) {
		SegmentInfo info = new SegmentInfo();
		info.uniqueId = uniqueId;
		info.offset = offset;
		info.segSize = segSize;
		info.nextSegId = 0;
		info.index = index;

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
		// A segSize of -1 means the size is unknown, and isComplete stays false until it is set.
		return create(uniqueId, offset, -1, 0);
	}

	/**
	 * 任务是否完成
	 *
	 * @return 任务是否完成
	 */
	public boolean isComplete() {
		// With segSize 1000, the segment is complete once downloadedSize reaches 1000. With
		// segSize -1 it never is.
		return segSize != -1 && downloadedSize >= segSize;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SegmentInfo) {
			SegmentInfo i = (SegmentInfo) o;
			// Equality and hashCode use only segId. Segments with the same segId count as one in
			// lists and sets, whatever their offsets.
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
				+ ", segSize=" + segSize + ", dSize=" + downloadedSize + ", state=" + index + "]";
	}
}
