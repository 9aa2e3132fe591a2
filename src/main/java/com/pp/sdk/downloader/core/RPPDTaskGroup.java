/*
 * Drives one download task as a group of segment workers that write into a single temporary file,
 * and records progress, state and segment layout in the task database. start() registers a
 * progress provider with ProgressTicker and then either builds one segment for a fresh download or
 * resumes the stored unfinished segments, after choosing and creating the file location. Worker
 * callbacks (response, start, done, error, redirect) and writer callbacks defer their work through
 * AppRuntime.post, then split, merge or add segments and update the shared byte total. Stopping
 * bumps startedCount for a queued close, and the final state is persisted and reported only once
 * finishedCount catches up with startedCount.
 */
package com.pp.sdk.downloader.core;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writer callbacks come in through the write-listener side and worker callbacks through the
 * segment-listener side; both funnel into the same state, totalSize and segment list.
 */
public class RPPDTaskGroup implements TaskFileWriter.WriteListener,
		SegmentWorker.SegmentListener, RPPDErrTag, RPPDStateTag {

	private static final String TAG = "RPPDTaskGroup";

	public interface Callback {
		public void onSegmentStateChanged(SegmentWorker worker);

		public void onGroupStateChanged(RPPDTaskGroup group);
	}

	/**
	 * Shared with workers through getTaskInfo(); its local and temporary paths may be rewritten
	 * while a location is chosen or a lost temporary file is found.
	 */
	private final RPPDTaskInfo taskInfo;
	private final DTaskManager dbManager;
	private final TaskFileWriter fileWriter;
	/**
	 * Blocks counted through countQueuedBlock(), which stopWithState also calls before queueing
	 * the file close; finishedCount is compared against it to know when every queued write has
	 * reported back.
	 */
	private final AtomicInteger startedCount = new AtomicInteger(0);
	private final List<SegmentWorker> segments;
	/**
	 * Speeds reported by onDownloaded, averaged by getAverageSpeed to size extra segments.
	 */
	private List<Long> speedSamples = new ArrayList<Long>();
	private final Callback callback;

	/**
	 * One of the D_STATE_* values; it moves only through updateState, which never goes back to an
	 * earlier state in its list.
	 */
	private int state;
	private int finishedCount = 0;

	/**
	 * Bytes downloaded across the group's segments, seeded from stored segments or the task's
	 * downloaded size and grown by written blocks.
	 */
	private long totalSize;

	public RPPDTaskGroup(RPPDTaskInfo taskInfo, RPPDTaskGroup.Callback callback) {
		this.segments = new ArrayList<SegmentWorker>();
		this.dbManager = DTaskManager.getInstance();
		this.fileWriter = new TaskFileWriter();
		this.callback = callback;
		this.taskInfo = taskInfo;
	}

	public final long getUniqueId() {
		return taskInfo.getUniqueId();
	}

	/**
	 * The provider is registered before any segment exists, so ticks that arrive while segments is
	 * empty just return null.
	 */
	public final void start() {
		ProgressTicker.register(segmentProvider);
		startDownload();
	}

	private void startDownload() {
		state = D_STATE_DOWNLOADING;

		boolean allDone = true;
		// A null result means no stored segment layout for this id, so the task starts as a single
		// segment; otherwise the stored layout is resumed.
		List<SegmentInfo> segments = dbManager.getGroup(getUniqueId());

		totalSize = 0;

		if (segments == null) {
			long downloadedBytes = 0;
			// Without range support an earlier partial download cannot be continued, so the
			// segment restarts from byte 0.
			if (this.taskInfo.isBpSupport()) {
				downloadedBytes = this.taskInfo.getDSize();
			}

			totalSize = downloadedBytes;
			SegmentInfo segment = SegmentInfo.create(taskInfo.getUniqueId(), downloadedBytes);

			// Only a download starting from byte 0 may pick a new storage location; a partial one
			// keeps or moves its existing file.
			if (prepareTaskFile(downloadedBytes == 0)) {
				this.taskInfo.setStartTime(System.currentTimeMillis());
				addSegment(segment, this.taskInfo.getDUrl(),
						downloadedBytes == 0);
			}

		} else if (prepareTaskFile(false)) {
			this.taskInfo.setStartTime(System.currentTimeMillis());

			for (int i = 0; i < segments.size(); i++) {
				SegmentInfo segment = segments.get(i);
				totalSize += segment.downloadedSize;

				// Finished segments still count toward totalSize but get no worker.
				if (segment.isComplete())
					continue;

				allDone = false;
				segment.index = i;

				this.addSegment(segment, this.taskInfo.getDUrl(), false);
			}

			// Every stored segment was already complete, e.g. after a restart, so the group
			// finishes without starting any worker.
			if (allDone) {
				complete();
			}
		}
	}

	/**
	 * Fresh downloads try, in order, the primary SD card (with a system-path retry when file
	 * creation fails), the other SD card, and the data download directory; any failure restores
	 * the original path and fails the task with the last error.
	 */
	private boolean prepareTaskFile(boolean allowSecondarySD) {
		if (allowSecondarySD) {
			String sdPath = RPPDPathTag.getSDPath();
			// the original local path, restored when no location works
			String lpath = this.taskInfo.getLocalPath();

			int errno = D_ERR_NONE;

			if (!TextUtils.isEmpty(sdPath)) {
				// The path was built while no SD path was known, so the literal prefix is swapped
				// for the current SD path.
				if (lpath.startsWith("null")) {
					this.taskInfo.setLocalPath(lpath.replace("null", RPPDPathTag.getSDPath()));
					this.taskInfo.setTmpDPath();
				}

				if (isLowSpace(sdPath)) {
					errno = D_ERR_NO_SPACE;
				} else {
					errno = tryCreateFile(this.taskInfo.getTmpDPath());

					if (errno == D_ERR_FILE_CREATE) {
						this.taskInfo.setLocalPath(RPPDPathTag.getSystemDPath(lpath));
						this.taskInfo.setTmpDPath();
						errno = tryCreateFile(this.taskInfo.getTmpDPath());
					}
				}

				// Both low space and a failed create on the primary card fall through to the other
				// card.
				if (errno != D_ERR_NONE) {
					sdPath = RPPDPathTag.getOtherSDPath();

					if (!TextUtils.isEmpty(sdPath)
							&& !isLowSpace(sdPath)) {
						this.taskInfo.setLocalPath(RPPDPathTag.getOtherSDDataPath(lpath));
						this.taskInfo.setTmpDPath();
						errno = tryCreateFile(this.taskInfo.getTmpDPath());
					}

				}
				if (errno != D_ERR_NONE) {
					String dataPath = RPPDPathTag.getDataDownloadDPath(lpath);
					if (this.shouldUseDataDownload()) {
						this.taskInfo.setLocalPath(dataPath);
						this.taskInfo.setTmpDPath();
						errno = tryCreateFile(this.taskInfo.getTmpDPath());
					}
				}

			} else {
				// With no SD card the only option is the data directory, and the error stays
				// D_ERR_NO_SDCARD if that is not allowed.
				String dataPath = RPPDPathTag.getDataDownloadDPath(lpath);
				errno = D_ERR_NO_SDCARD;

				if (this.shouldUseDataDownload()) {
					this.taskInfo.setLocalPath(dataPath);
					this.taskInfo.setTmpDPath();
					errno = tryCreateFile(this.taskInfo.getTmpDPath());
				}
			}

			if (errno != D_ERR_NONE) {
				this.taskInfo.setLocalPath(lpath);
				this.taskInfo.setTmpDPath();
				this.failWithCode(errno);
				return false;
			}
			// The new location is persisted only when it differs, so a restart resumes from the
			// file actually in use.
			if (!lpath.equals(this.taskInfo.getLocalPath())) {
				this.dbManager.updateLocalPath(this.taskInfo,
						this.taskInfo.getLocalPath());
			}
		} else {
			// For a resumed file the data directory is tried only when staying on or moving to an
			// SD card fails.
			if (!moveToOtherSd(this.taskInfo))
				moveToDataDownload(this.taskInfo);
		}

		// A failed open fails the task as D_ERR_FILE_LOST even when a location was found above.
		if (!this.fileWriter.open(this.taskInfo.getTmpDPath(), this)) {
			this.failWithCode(D_ERR_FILE_LOST);
			return false;
		}

		return true;
	}

	private boolean isLowSpace(String path) {
		long bytes[] = StorageUtils.getStorageSpaceInfo(path);
		// Treats less than 5 MiB (5 × 1024 × 1024 bytes) free as too little; index 0 of the
		// storage info is the value compared.
		return bytes[0] < 5242880L;
	}

	private int tryCreateFile(String filePath) {
		// Any earlier file or directory at the path is removed first, so creation always starts
		// from an empty file.
		FileUtils.deleteRecursively(filePath);
		try {

			FileUtils.createParentDirs(filePath);
			new File(filePath).createNewFile();
			return D_ERR_NONE;
		} catch (IOException e) {
			e.printStackTrace();
			String message = e.getMessage();
			// An IOException whose message reports ENOSPC or no space is mapped to a space error
			// so the caller can try another location; other failures count as create errors.
			if (message != null && (message.contains("ENOSPC") || message.contains("No space"))) {
				return D_ERR_NO_SPACE;
			} else {
				return D_ERR_FILE_CREATE;
			}
		}
	}

	/**
	 * The data directory is allowed unless the task is both a Wi-Fi update and silent, and only
	 * for non-APK files with room for getRequiredSpace().
	 */
	private boolean shouldUseDataDownload() {
		return (!this.taskInfo.isWifiUpdated() || !this.taskInfo.isSilentTask())
				&& hasDataSpace(this.getRequiredSpace()) && !this.taskInfo.isApkFile();
	}

	/**
	 * Smaller files get a larger safety factor: 15 MiB needs 15 × 1.9 = 28.5 MiB, and an unknown
	 * size (50 MiB from getExpectedSize) needs 50 × 1.6 = 80 MiB.
	 */
	private long getRequiredSpace() {
		long expected = getExpectedSize();
		float multi = 1.6F;
		if (expected < 10485760L){
			multi = 2.0F;
		} else if (expected < 20971520L) {
			multi = 1.9F;
		} else if (expected < 31457280L) {
			multi = 1.8F;
		} else if (expected < 41943040L) {
			multi = 1.7F;
		}
		return (long) (expected * multi);
	}

	/**
	 * Prefers the check size, then the file size, and falls back to 50 MiB when neither is
	 * positive.
	 */
	private long getExpectedSize() {
		long expected = 0;
		expected = this.taskInfo.getCheckSize();
		if (expected <= 0L) {
			expected = this.taskInfo.getFileSize();
		}

		if (expected <= 0L) {
			expected = 52428800L;
		}
		return expected;
	}

	public static boolean hasDataSpace(long bytes) {
		long[] size = StorageUtils.getStorageSpaceInfo(Environment
				.getDataDirectory().getAbsolutePath());
		return size[0] >= bytes;
	}

	public final void pause() {
		this.stopWithState(D_STATE_STOP);
	}
	public final void cancel() {
		this.stopWithState(D_STATE_DELETED);
	}

	/**
	 * The error code is set before stopping so handleFinalState can persist it.
	 */
	private void failWithCode(int ec) {
		this.taskInfo.setErrCode(ec);
		this.stopWithState(D_STATE_ERROR);
	}

	private void complete() {
		this.stopWithState(D_STATE_COMPLETED);
	}

	/**
	 * Workers are stopped and the file close is queued only while downloading, so a second stop
	 * does not queue another close.
	 */
	private void stopWithState(int state) {
		ProgressTicker.unregister(segmentProvider);

		if (this.state == D_STATE_DOWNLOADING) {
			for (SegmentWorker worker : segments) {
				worker.stop();
			}

			// When no block was ever counted there is nothing to close, and the final state is
			// handled right away because both counters are 0.
			if (startedCount.get() > 0) {
				DownloadWriter writer = DownloadWriter.getInstance();
				if (writer != null) {
					this.countQueuedBlock();
					writer.enqueueClose(this.fileWriter);
				}
			}
		}

		updateState(state);

		// Otherwise the final state waits for onWriteBlock or onWriteResult to bring finishedCount
		// up to startedCount.
		if (finishedCount == startedCount.get()) {
			this.handleFinalState();
		}
	}

	// keeps whichever of the current and the requested state comes later in the list
	private void updateState(int nextState) {
		final int states[] = new int[] { D_STATE_DOWNLOADING, D_STATE_COMPLETED, D_STATE_ERROR, D_STATE_STOP, D_STATE_DELETED };

		// Scanning from the end picks the later of the two: after an error a pause gives
		// D_STATE_STOP, while a group already deleted stays deleted when complete() follows.
		for (int i = states.length - 1; i >= 0; i--) {
			int tmp = states[i];

			if (tmp != this.state && tmp != nextState) {
				continue;
			}

			this.state = tmp;
			break;
		}
	}

	/**
	 * D_STATE_DOWNLOADING falls to default, so a group still downloading is neither persisted nor
	 * reported.
	 */
	private void handleFinalState() {
		switch (this.state) {
		case D_STATE_COMPLETED:
			dbManager.updateTotalSize(taskInfo, totalSize);
			dbManager.setTaskState(this.taskInfo, D_STATE_COMPLETED);

			finishAndNotify();
			break;

		case D_STATE_ERROR:
			dbManager.setTaskError(this.taskInfo, this.taskInfo.getErrCode());

			finishAndNotify();
			break;

		case D_STATE_STOP:
			finishAndNotify();
			break;

		case D_STATE_DELETED:
			// Deleting removes the task's files before listeners hear of it.
			this.taskInfo.deleteFiles(true);

			finishAndNotify();
			break;

		default:
			break;
		}

	}


	/**
	 * Copies the temporary file into the data download directory; the old copy is deleted only
	 * when the database accepts the new path, and a failed copy removes the partial target and
	 * restores both paths.
	 */
	public boolean moveToDataDownload(RPPDTaskInfo info) {
		// This move is tried only when an SD path exists.
		if (TextUtils.isEmpty(RPPDPathTag.getSDPath()))
			return false;


		if (info.isRomFile()) return false;

		if (!shouldUseDataDownload()) {
			return false;
		}
		String oldLpath = info.getLocalPath();
		String oldTmpPath = info.getTmpDPath();

		info.setLocalPath(RPPDPathTag.getDataDownloadDPath(oldLpath));
		info.setTmpDPath();

		boolean isok = FileUtils.copyFileOrDirectory(oldTmpPath,
				info.getTmpDPath());

		if (isok) {
			if (dbManager.updateLocalPath(info, info.getLocalPath()))
				FileUtils.deleteRecursively(oldTmpPath);
		} else {
			FileUtils.deleteRecursively(info.getTmpDPath());
			info.setLocalPath(oldLpath);
			info.setTmpDPath();
		}

		return isok;
	}

	/**
	 * Returns true without moving when the file is already on the primary card with at least 5 MiB
	 * free, or when it is not on the primary card at all.
	 */
	private boolean moveToOtherSd(RPPDTaskInfo info) {
		String sdPath = RPPDPathTag.getSDPath();
		if (TextUtils.isEmpty(sdPath))
			return false;

		if (info.isRomFile()) {
			return false;
		}

		String oldLpath = info.getLocalPath();
		String oldTmpPath = info.getTmpDPath();

		// already on the primary SD card with enough free space
		if (oldLpath.startsWith(sdPath) && !isLowSpace(sdPath)) {
			return true;
		}

		String otherSdPath = RPPDPathTag.getOtherSDPath();
		if (TextUtils.isEmpty(otherSdPath))
			return false;

		if (isLowSpace(otherSdPath)) {
			return false;
		}

		// Only a file on a low-space primary card is copied to the other card, with the same copy,
		// persist and rollback steps as moveToDataDownload.
		if (oldLpath.startsWith(sdPath)) {
			info.setLocalPath(RPPDPathTag.getOtherSDDataPath(oldLpath));
			info.setTmpDPath();

			boolean isok = FileUtils.copyFileOrDirectory(oldTmpPath,
					info.getTmpDPath());

			if (isok) {
				if (dbManager.updateLocalPath(info, info.getLocalPath()))
					FileUtils.deleteRecursively(oldTmpPath);
			} else {
				FileUtils.deleteRecursively(info.getTmpDPath());
				info.setLocalPath(oldLpath);
				info.setTmpDPath();
			}
			return isok;
		} else {
			return true;
		}
	}

	/**
	 * Each new worker is handed to the callback right away, which is how it gets started or
	 * scheduled outside this class.
	 */
	private void addSegment(SegmentInfo segment, String url, boolean isFirstAdded) {
		SegmentWorker worker = new SegmentWorker(segment, this, url, isFirstAdded);
		this.segments.add(worker);

		callback.onSegmentStateChanged(worker);
	}

	/**
	 * The first piece reuses the passed segment and its running worker; only pieces 1 onward get
	 * new workers, and only while still downloading.
	 */
	private void splitSegment(SegmentInfo seg, String url, long offset,
			long endOffset) {
		long totalSize = endOffset - offset;
		int numSegments = calcThreadCount(totalSize);
		// The last piece takes whatever remains: 1,000,000 bytes over 3 threads gives pieces of
		// 333,333, 333,333 and 1,000,000 − 666,666 = 333,334.
		long chunkSize = (long) Math.ceil(totalSize / numSegments);

		List<SegmentInfo> segments = new ArrayList<SegmentInfo>();
		seg.segSize = chunkSize;
		segments.add(seg);

		for (int i = 1; i < numSegments; i++) {
			offset += chunkSize;

			long segmentTotalBytes = chunkSize;
			if (i == numSegments - 1)
				segmentTotalBytes = endOffset - offset;

			segments.add(SegmentInfo.create(this.getUniqueId(), offset, segmentTotalBytes, i));
		}

		// The new layout is stored even when the group has stopped, so a later resume starts from
		// these pieces.
		dbManager.updateGroup(this.getUniqueId(), segments);

		if (this.state == D_STATE_DOWNLOADING) {
			for (int i = 1; i < numSegments; i++) {
				seg = segments.get(i);
				this.addSegment(seg, url, false);
			}
		}
	}

	/**
	 * ROM files and ranges over 100 MiB keep SINGLE_TASK_THREAD_CNT; otherwise up to 256 KiB stays
	 * single, over 256 KiB up to 512 KiB uses the double count and above that the group count.
	 */
	private int calcThreadCount(long totalSize) {
		int threadCnt = RPPConfigTag.SINGLE_TASK_THREAD_CNT;

		if (!this.taskInfo.isRomFile() && totalSize <= 104857600L) {
			if (totalSize > 262144L && totalSize <= 524288L)
				threadCnt = RPPConfigTag.DOUBLE_TASK_THREAD_CNT;
			else if (totalSize > 524288L)
				threadCnt = RPPConfigTag.GROUP_TASK_THREAD_CNT;

			int max = this.taskInfo.getThreadCnt();

			// A non-zero per-task thread count can only lower the count chosen above, never raise
			// it.
			if (max != 0 && max < threadCnt)
				threadCnt = max;

		}

		return threadCnt;
	}

	/**
	 * Returns 0 as soon as a running worker has no retries; otherwise the highest retry count
	 * among workers.
	 */
	private int getMaxRetryCount() {
		int retries = 0;

		for (int i = 0; i < this.segments.size(); ++i) {
			SegmentWorker segment = this.segments.get(i);

			int segmentRetries = segment.getRetryCount();

			if (segmentRetries == 0) {
				if (segment.isRunning())
					return 0;
			} else if (segmentRetries > retries) {
				retries = segmentRetries;
			}
		}

		// When the highest count is exactly 1, every worker is set to 1 so they report the same
		// retry level.
		if (retries == 1) {
			for (int i = 0; i < this.segments.size(); ++i) {
				this.segments.get(i).setRetryCount(1);
			}
		}

		return retries;
	}

	/**
	 * True while any worker still has progress not yet written, which makes the ticker persist
	 * progress.
	 */
	@Override
	public boolean shouldWait() {
		for (int i = 0; i < this.segments.size(); ++i) {
			SegmentWorker worker = this.segments.get(i);

			if (worker.isProgressPending())
				return true;
		}

		return false;
	}

	/**
	 * Returns null for tasks without range support or marked single, whose layout is not stored
	 * per segment.
	 */
	private List<SegmentInfo> collectUnfinishedSegments() {
		if (!supportsSegments())
			return null;

		List<SegmentInfo> result = new ArrayList<SegmentInfo>(segments.size());
		Iterator<SegmentWorker> iter = segments.iterator();

		while (iter.hasNext()) {
			SegmentWorker segment = iter.next();
			// Only workers with new data since the last call are returned, and completed ones are
			// also dropped from the worker list after being returned.
			if (!segment.consumeDataUpdate())
				continue;

			result.add(segment.getSegment());

			if (segment.isSegmentComplete()) {
				iter.remove();
			}
		}

		return result;

	}

	private boolean supportsSegments() {
		return this.taskInfo.isBpSupport() && !this.taskInfo.isSingleTask();
	}

	/**
	 * Entries for the segments gathered here are deleted from the group table before the callback
	 * hears of the final state.
	 */
	private void finishAndNotify() {
		List<SegmentInfo> segments = collectUnfinishedSegments();

		if (segments != null && !segments.isEmpty()) {
			dbManager.deleteGroupEntries(segments);
		}

		this.callback.onGroupStateChanged(this);
	}

	/**
	 * Another group matches by unique id; any other object is compared by the task info's own
	 * equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RPPDTaskGroup)
			return this.getUniqueId() == ((RPPDTaskGroup) obj).getUniqueId();

		return this.taskInfo.equals(obj);
	}

	/**
	 * Called by ProgressTicker; a non-null list returned here is the set of segments to save.
	 */
	private ProgressTicker.TaskListProvider segmentProvider = new ProgressTicker.TaskListProvider() {

		@Override
		public List<SegmentInfo> getTasks() {
			List<SegmentInfo> toSave = null;

			if (!segments.isEmpty()) {
				if (state != D_STATE_DOWNLOADING)
					return null;


				// A lost temporary file fails the task unless the writer is already using a
				// different path, in which case the task adopts the writer's path.
				if (taskInfo.isDTmpFileLost()) {
					if (!isTmpPathChanged()) {
						failWithCode(D_ERR_FILE_LOST);
						return null;
					}
					String localPath = RPPDTaskTools.removeTmpDPathTp(fileWriter.getPath());
					taskInfo.setLocalPath(localPath);
					taskInfo.setTmpDPath();
				}


				int maxRetries = getMaxRetryCount();

				boolean retriesUpdated = maxRetries != taskInfo.getCurRetryCnt();
				if (retriesUpdated)
					taskInfo.setCurRetryCnt(maxRetries);

				// Compared before totalSize is written back, so it is true whenever bytes arrived
				// since the last stored progress.
				boolean speedUpdated = taskInfo.getDSize() != totalSize;

				// Progress is stored with the bytes gained since the last stored size, e.g. stored
				// 4,000 and totalSize 6,500 gives a delta of 2,500.
				if (RPPDTaskGroup.this.shouldWait() || retriesUpdated) {
					dbManager.updateProgress(taskInfo, totalSize,
							totalSize - taskInfo.getDSize());

					boolean isRomFile = taskInfo.isRomFile();
					// ROM files need free data space of the required minus the expected size, e.g.
					// 28.5 − 15 = 13.5 MiB for a 15 MiB file.
					if (isRomFile
							&& !RPPDTaskGroup.hasDataSpace(RPPDTaskGroup.this
									.getRequiredSpace()
									- RPPDTaskGroup.this
											.getExpectedSize())) {

						RPPDTaskGroup.this.failWithCode(D_ERR_NO_SPACE);
						return null;
					}
				}

				if (speedUpdated) {
					toSave = collectUnfinishedSegments();
				}

			}

			return toSave;
		}
	};

	/**
	 * Once the server reports size and range support, a segmentable task splits the rest of the
	 * file, from the downloaded size up to fileSize, into pieces.
	 */
	@Override
	public final void onSegmentResponse(final SegmentWorker worker,
			final boolean bpSupported, final long fileSize) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				SegmentInfo segment = worker.getSegment();

				dbManager.updateFileSizeAndBp(taskInfo, fileSize, bpSupported);

				if (supportsSegments()) {
					long startPosition = taskInfo.getDSize();
					splitSegment(segment, worker.getUrl(), startPosition,
							fileSize);
				} else if (fileSize > 0) {
					segment.segSize = fileSize;
				}
			}
		});

	}

	/**
	 * Speeds are added inside a posted runnable, like the other callbacks' state changes, instead
	 * of in the calling code.
	 */
	@Override
	public void onDownloaded(final long speed) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				speedSamples.add(speed);
			}
		});
	}
	/**
	 * Integer mean of all samples, e.g. 100, 200 and 400 give 233; 0 when nothing was sampled.
	 */
	public long getAverageSpeed() {
		long result = 0;
		if (!speedSamples.isEmpty()) {
			long sum = 0;
			for (Long s : speedSamples)
				sum += s;
			result = sum / speedSamples.size();
		}
		return result;
	}

	@Override
	public final int countQueuedBlock() {
		return startedCount.incrementAndGet();
	}

	/**
	 * Every written block raises finishedCount; a block that reports the file closed forces both
	 * counters equal and settles the final state.
	 */
	@Override
	public final void onWriteBlock(final SegmentWorker worker,
			final int byteCount, final boolean closed) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				finishedCount++;

				if (byteCount > 0) {
					long before = worker.getDownloaded();
					worker.addDownloaded(byteCount);
					// 只计入分段收下的字节，且只计还在组里的分段，与开始时按分段累计的总量一致
					if (segments.contains(worker)) {
						totalSize += worker.getDownloaded() - before;
					}
				}

				// Setting finishedCount to startedCount lets handleFinalState run even if some
				// counted blocks never reported back.
				if (closed) {
					finishedCount = startedCount.get();
					handleFinalState();
				}
			}
		});

	}

	/**
	 * A write failure counts as one finished block and fails the task with the writer's error
	 * code.
	 */
	@Override
	public final void onWriteResult(final int errorCode, final boolean closed) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				finishedCount++;

				if (closed) {
					finishedCount = startedCount.get();
				}

				failWithCode(errorCode);
			}
		});
	}

	@Override
	public final DataBlock.BlockWriter getFileWriter() {
		return fileWriter;
	}

	@Override
	public final RPPDTaskInfo getTaskInfo() {
		return this.taskInfo;
	}

	/**
	 * The pause flag is cleared in finally so the worker goes on even when the merge check throws.
	 */
	@Override
	public void onSegmentStart(final SegmentWorker worker) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (state == D_STATE_DOWNLOADING) {
						trySegmentAssist(worker);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					worker.clearPause();
				}
			}

		});

	}

	/**
	 * Merges the next segment into this worker's one when the next has not started: its stored
	 * entry is not complete, its worker is idle with no bytes, and the database accepts the merged
	 * size.
	 */
	private void trySegmentAssist(SegmentWorker worker) {
		if (!ServerUrls.isSegAssistEnabled()) {
			Log.w(TAG, "check seg_assist enable -> false, need not doSegmentAssist!");
			return;
		}

		// A single stored segment has no neighbour to absorb.
		List<SegmentInfo> currList = dbManager.getGroup(getUniqueId());
		if (currList == null || currList.size() == 1) {
			return;
		}

		SegmentInfo workerSeg = worker.getSegment();
		if (workerSeg.nextSegId == 0) {
			return;
		}

		for (int i = 0; i < currList.size(); i++) {
			SegmentInfo seg = currList.get(i);
			if (seg.segId == workerSeg.nextSegId) {
				if (seg.isComplete()) return;
				break;
			}
		}

		SegmentWorker removedSW = null;

		// The merged length is this segment's size plus the next one's, e.g. 300,000 + 300,000 =
		// 600,000 bytes.
		long removeSize = workerSeg.segSize;
		for (int i = 0; i < segments.size(); i++) {
			SegmentWorker sw = segments.get(i);
			SegmentInfo si = sw.getSegment();
			if (si.segId == workerSeg.nextSegId) {

				if (sw.isFinished() || sw.isProgressPending() || sw.getDownloaded() != 0) return;
				removedSW = sw;
				removeSize += sw.getSegment().segSize;
				break;
			}
		}
		// The worker is removed and stopped only after the database change succeeds, so the stored
		// layout and the worker list stay in step.
		if (removedSW != null) {
			if (dbManager
					.removeGroupEntry(getUniqueId(), workerSeg, removeSize, removedSW.getSegment())) {
				taskInfo.setHandledDoSegAssist();
				segments.remove(removedSW);
				removedSW.stop();
			}
		}

	}

	/**
	 * The group completes only when all workers are finished; otherwise, while downloading, the
	 * largest remaining segment may be split again.
	 */
	@Override
	public final void onSegmentDone(final SegmentWorker segment) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				boolean complete = true;
				for (SegmentWorker seg : segments) {
					if (!seg.isFinished()) {
						complete = false;
						break;
					}
				}
				if (!complete) {
					if (state == D_STATE_DOWNLOADING) trySegmentAgain(segment);
				} else {
					complete();
				}
			}
		});

	}

	private void trySegmentAgain(SegmentWorker worker) {
		if (!ServerUrls.isSegAgainEnabled()) {
			Log.w(TAG, "check seg_again enable -> false, need not doSegmentAgain!");
			return;
		}

		if (taskInfo.isSelfUpdateDTask()) {
			Log.w(TAG, "check self update task -> true, need not doSegmentAgain!");
			return;
		}

		// the unfinished segment with the most bytes left
		SegmentInfo maxInfo = null;
		for (int i = segments.size() -1; i >= 0; i--) {
			SegmentWorker seg = segments.get(i);
			if (seg.isFinished()) continue;

			SegmentInfo currInfo = seg.getSegment();
			if (maxInfo == null || currInfo.segSize - currInfo.downloadedSize > maxInfo.segSize - maxInfo.downloadedSize) {
				maxInfo = currInfo;
			}
		}
		if (maxInfo == null)
			return;

		long distance = maxInfo.segSize - maxInfo.downloadedSize;
		// Segments with less than 1 MiB left are not split.
		if (distance < 1048576L) return;

		// Example: average speed 100,000 and speed value 1,000 give aheadCap 100,000; a split
		// needs more than 105,000 bytes left.
		long aheadCap = (long)(getAverageSpeed() / 1000.0f * taskInfo.getSpeedValue());
		if (distance > aheadCap + 5L * taskInfo.getSpeedValue()) {
			long okTime = distance - aheadCap;
			// With 10,000,000 bytes in the segment, 2,000,000 downloaded and aheadCap 100,000:
			// newAdd = 100,000 + 2,000,000 + 3,950,000 = 6,050,000, so the new segment covers the
			// last 3,950,000 bytes.
			long newAdd = aheadCap + maxInfo.downloadedSize + (long)Math.ceil(okTime / 2l);
			long newOffset = maxInfo.offset + newAdd;
			long newSegSize = maxInfo.segSize - newAdd;

			List<SegmentInfo> currList = dbManager.getGroup(getUniqueId());
			if (currList == null) {
				return;
			}
			// The new id is one past the index of the last stored entry.
			int segId = currList.get(currList.size() - 1).index + 1;
			SegmentInfo newInfo = SegmentInfo.create(getUniqueId(), newOffset, newSegSize, segId);

			// A worker is started for the new segment only when the database accepts both the
			// trimmed segment and the new entry.
			if (dbManager.addGroupEntry(getUniqueId(), maxInfo, newAdd, newInfo)) {
				taskInfo.setHandledDoSegAgain();
				addSegment(newInfo, worker.getUrl(), false);
			}
		}

	}

	/**
	 * Only a task of unknown resource type, with the feature enabled, is renamed: the type comes
	 * from the redirect URL's extension, and the file name from that URL, moved into the current
	 * parent directory.
	 */
	@Override
	public void onRedirect(final String url) {
		AppRuntime.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(url) && taskInfo.getResType() == RPPDResTypeTag.D_RES_TYPE_UNKNOWN && ServerUrls.isLocationUrlParseAgain()) {

					int resType = RPPDTaskTools.getResType(FileUtils.getExtension(url));
					if (resType != RPPDResTypeTag.D_RES_TYPE_UNKNOWN) {
						String rename = RPPDTaskTools.removeUrlMark(FileUtils.getFileName(url));
						String newLocalPath =
								FileUtils.getParentPath(taskInfo.getLocalPath()) + File.separator + rename;
						dbManager.updateResType(taskInfo, resType, rename, newLocalPath);
					}
				}
			}
		});
	}

	/**
	 * True when the writer's open file no longer matches the path the task expects.
	 */
	private boolean isTmpPathChanged() {
		return !taskInfo.getTmpDPath().equals(fileWriter.getPath());
	}

	/**
	 * Any segment error fails the whole group with that segment's error code.
	 */
	@Override
	public final void onSegmentError(final SegmentWorker segment) {
		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				failWithCode(segment.getErrorCode());
			}
		});
	}

}
