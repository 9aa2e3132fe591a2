/*
 * Downloads one byte range of a task over HTTP on its own thread, resuming from the segment's
 * offset plus its downloaded size. run loops over connect(): each pass opens a connection, sends a
 * Range request, interprets the status code and, on 200 or 206, streams chunks into the shared
 * DownloadWriter queue. A failed pass leaves an error code that handleError maps to reconnect,
 * wait, switch URL or give up. Results reach the owner through SegmentListener callbacks, while
 * the owner steers the worker with stop, clearPause and addDownloaded. Volatile flags carry the
 * state shared with those callers.
 */
package com.pp.sdk.downloader.core;

import android.text.TextUtils;

import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * 分段下载任务执行器
 */
public final class SegmentWorker implements RPPDErrTag, RPPDStateTag, Runnable {

	/** 随机数生成器 */
	private static final Random random = new Random(System.currentTimeMillis());

	/** 缓存的cookie */
	private static String cookie = "";

	/** 任务信息 */
	private final SegmentInfo segment;
	/** 任务信息入口 */
	private final RPPDTaskInfo taskInfo;
	/** 文件写入器 */
	private final DataBlock.BlockWriter writer;
	/** 下载任务监听器 */
	private final SegmentListener listener;
	/** 下载写入器 */
	private final DownloadWriter downloadWriter;
	/** 下载HTTP链接 */
	private HttpURLConnection connection;
	/** 响应输入流 */
	private InputStream inputStream;
	/** 错误码 */
	private int errorCode = D_ERR_NONE;
	/** 数据是否更新 */
	private volatile boolean dataUpdated = false;
	/** 进度是否改变 */
	private volatile boolean progressFlag = false;
	/** 线程是否运行 */
	private volatile boolean running = true;
	/** 线程是否运行成功 */
	private volatile boolean succeeded = false;
	/** 任务是否已暂停 */
	private volatile boolean paused = false;
	/** 重试次数 */
	private int retryCount = 0;
	/** 重新连接次数 */
	private int reconnectsLeft = 2;
	/** 最大重定向次数 */
	private int redirectLimit = 10;
	/** 下载链接 */
	private String url = "";
	/** 是否需要响应 */
	private boolean needsCallback = true;

	/**
	 * 构造器
	 *
	 * @param info
	 *            分段任务信息
	 * @param listener
	 *            分段任务监听器
	 * @param needsCallback
	 *            是否需要回调
	 */
	public SegmentWorker(SegmentInfo info, SegmentListener listener, String url, boolean needsCallback) {
		// Task info and the file writer come from the listener, so the listener must be ready
		// before workers are built. The cookie is loaded from shared preferences only while the
		// static cache is empty, and all workers then share it.
		this.segment = info;
		this.listener = listener;
		this.taskInfo = this.listener.getTaskInfo();
		this.writer = this.listener.getFileWriter();
		this.needsCallback = needsCallback;
		this.downloadWriter = DownloadWriter.getInstance();
		this.url = url;
		if (TextUtils.isEmpty(cookie)) {
			cookie = RPPSharedPref.getInstance(AppRuntime.getAppContext()).getCookie();
		}
	}

	@Override
	public void run() {
		// Each pass is one request. The loop ends on success, on an error handleError refuses, or
		// when a pass fails with no error code, which is how a stop() during a request ends the
		// thread.
		while (running) {
			try {
				boolean success = connect();

				progressFlag = false;
				if (success) {
					succeeded = true;
					listener.onSegmentDone(this);
					running = false;
					break;
				}

				if (errorCode != D_ERR_NONE) {
					if (handleError()) {
						errorCode = D_ERR_NONE;
					} else {
						listener.onSegmentError(this);
						running = false;
						break;
					}
				} else {
					running = false;
				}
			} finally {
				// Runs after every pass, retries included, so each reconnect starts with a fresh
				// connection and stream.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						inputStream = null;
					}
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
	}

	/**
	 * 处理错误
	 *
	 * @return 是否重连
	 */
	private boolean handleError() {
		// Redirects reconnect at once to the Location already stored in url; URL and protocol
		// errors end the segment.
		switch (errorCode) {
		case D_ERR_HTTP_REDIRECTS:
			return true;
		case D_ERR_URL_ERR:
		case D_ERR_PROTOCOL_ERR:
			return false;
		case D_ERR_OUT_OF_DATE:
		case D_ERR_HTTP_HIJACK:
		case D_ERR_HTTP_FORBIDDEN:
			// 重连次数未用尽时按普通重试处理
			if (reconnectsLeft < 0) {
				return handleCheckMd5();
			}
		default:
			return retryOrSkip();
		}
	}

	/**
	 * 切换下载链接或等待重试
	 *
	 * @return 是否需要重新连接
	 */
	private boolean handleCheckMd5() {
		// With no MD5 to check, or when already on the secure host, there is no other URL to try,
		// so it can only wait. Otherwise the URL is replaced and the reconnect happens without
		// delay.
		if (TextUtils.isEmpty(taskInfo.getCheckMD5())) {
			return waitRetry();
		}

		if (url.startsWith("https://secure-dl.example")) {
			return waitRetry();
		}

		url = resolveDownloadUrl();
		return true;
	}

	/**
	 * 等待重试
	 *
	 * @return 是否重试
	 */
	private boolean waitRetry() {
		// Returns true after a fixed two-second sleep only while the listener asks to wait. An
		// interrupt cuts the sleep short but still reports a retry.
		if (listener.shouldWait()) {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * 处理任务是否重试或者跳过
	 *
	 * @return 是否重试
	 */
	private boolean retryOrSkip() {
		boolean needRetry = false;

		// A segment that already holds bytes cannot resume without range support, so it fails with
		// D_ERR_NO_BP_SUPPORT instead of retrying. Otherwise, with getRetryCnt() of 5, retries go
		// on while retryCount is below 4. Each retry sleeps 3 s, or 6 s once retryCount exceeds 2.
		if (!taskInfo.isBpSupport() && segment.downloadedSize > 0) {
			errorCode = D_ERR_NO_BP_SUPPORT;
		} else if (retryCount < taskInfo.getRetryCnt() - 1) {
			updateRetry();
			try {
				int limit = taskInfo.getRetryCnt() / 2;
				Thread.sleep(retryCount > limit ? 6 * 1000 : 3 * 1000);
				needRetry = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return needRetry;
	}

	/**
	 * 更新重试次数
	 */
	private void updateRetry() {

		// While offline both counters reset, so waiting for the network uses up no retries.
		if (!NetworkUtils.isConnected(AppRuntime.getAppContext())) {
			reconnectsLeft = 2;
			retryCount = 0;
		} else {
			// Post-decrement from 2: the first three calls only lower reconnectsLeft to 1, 0 and
			// -1, and only from the fourth call on does retryCount rise. A negative reconnectsLeft
			// also lets handleError switch URLs. If the listener wants to wait, retryCount goes
			// back to 0.
			if (reconnectsLeft-- < 0) {
				retryCount++;

				// 等待重新连接
				if (listener.shouldWait()) {
					retryCount = 0;
				}
			}
		}
	}

	/**
	 * 连接网络
	 *
	 * @return 是否成功连接
	 */
	private boolean connect() {
		int statusCode = -1;

		// A segment that is already complete returns true without any request, so run reports it
		// done at once.
		if (!this.segment.isComplete()) {

			try {
				// 替换链接
				url = resolveUrl(url);

				// 添加seq
				url = appendSeq(url);

				if (url.startsWith("https://secure-dl.example")) {
					taskInfo.setHandledDoSegHijack();
				}

				// Records the URL about to be requested with status -1 before anything is sent.
				taskInfo.addHttpRespErrMsg(getSegmentId(), -1, url);

				if (taskInfo.isFreeFlowDTask()) {
					// Set process-wide, before the custom headers below are applied.
					System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
				}

				URLConnection connection = new URL(url).openConnection();
				if (!(connection instanceof HttpURLConnection)) {
					errorCode = D_ERR_PROTOCOL_ERR;
					return false;
				}

				this.connection = (HttpURLConnection) connection;
				this.connection.setConnectTimeout(taskInfo.getRequestTimeout());
				this.connection.setReadTimeout(taskInfo.getRequestTimeout());
				// Redirects are followed by hand in the 301/302 case, so each hop counts against
				// redirectLimit and is reported through onRedirect.
				this.connection.setInstanceFollowRedirects(false);
				this.connection.setRequestMethod(taskInfo.getRequestMethod());
				this.connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg application/x-ms-application, */*");
				this.connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				this.connection.setRequestProperty("Accept-Language", "zh-CN");
				this.connection.setRequestProperty("Charset", "UTF-8");
				this.connection.setRequestProperty("Accept-Encoding", "identity");

				// Each of these headers gets a new random value on every request.
				this.connection.setRequestProperty("p", "" + random.nextInt());
				this.connection.setRequestProperty("u", "" + random.nextInt());

				// 免流任务附加自定义请求头
				if (taskInfo.isFreeFlowDTask()) {
					applyRequestHeaders(connection);
				}

				// startTime stays 0 when the task is marked as having no range support. Otherwise
				// it is the absolute byte to resume from: offset 1000 with downloadedSize 200
				// sends Range: bytes=1200-.
				long startTime = 0;
				if (!taskInfo.isNotBpSupport()) {
					startTime = this.segment.offset + this.segment.downloadedSize;
					this.connection.setRequestProperty("Range", "bytes=" + startTime + "-");
				}

				applyCookie(this.connection);

				// 写入POST内容会发出请求，须在设置Range和Cookie之后
				if (taskInfo.isFreeFlowDTask()) {
					writePostBody(connection);
				}

				// The measured time covers connecting and waiting for the status line, and
				// onDownloaded receives it even for error statuses.
				long requestStartTime = System.currentTimeMillis();
				this.connection.connect();
				statusCode = this.connection.getResponseCode();
				long time = System.currentTimeMillis() - requestStartTime;
				listener.onDownloaded(time);

				// stop() may have been called during the request. Returning with no error code
				// makes run end without retrying.
				if (!running) {
					return false;
				}

				long respTotalSize = -1;
				switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
					respTotalSize = getTotalSize(this.connection);
					// A total that differs from the expected check size is treated as a hijacked
					// response.
					if (isSizeMismatch(respTotalSize)) {
						errorCode = D_ERR_HTTP_HIJACK;
						return false;
					}

					if (statusCode == HttpURLConnection.HTTP_OK) {
						// A 200 means the server sent the whole file, so the segment restarts at
						// byte 0 and writing starts at the beginning.
						this.segment.offset = this.segment.downloadedSize = startTime = 0;
						notifyResponse(false, respTotalSize);
					} else {
						notifyResponse(true, respTotalSize);
					}

					// The stream is kept in the field so that the finally block in run closes it.
					this.inputStream = this.connection.getInputStream();
					return readStream(startTime, this.inputStream);
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					// Post-decrement: with the limit at 10, ten redirects are followed and the
					// eleventh fails. resetRetry restores the limit once data arrives.
					if (redirectLimit-- <= 0) {
						errorCode = D_ERR_RES_SERVER_ERR;
						return false;
					}

					// The new Location replaces url, and D_ERR_HTTP_REDIRECTS makes handleError
					// reconnect to it on the next pass.
					url = this.connection.getHeaderField("Location");
					errorCode = D_ERR_HTTP_REDIRECTS;
					listener.onRedirect(url);
					return false;
				case HttpURLConnection.HTTP_FORBIDDEN:
					errorCode = D_ERR_HTTP_FORBIDDEN;
					return false;
				case HttpURLConnection.HTTP_NOT_FOUND:
					errorCode = D_ERR_FILE_NOT_FOUND;
					return false;
				// For 416 the error is D_ERR_OUT_OF_DATE when the response callback was already
				// used. On the worker's first response the callback fires and the case falls
				// through to the generic HTTP error.
				case 416:
					respTotalSize = getTotalSize(this.connection);
					if (!notifyResponse(false, respTotalSize)) {
						errorCode = D_ERR_OUT_OF_DATE;
						return false;
					}
				default:
					errorCode = D_ERR_HTTP_ERR;
					taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, "");
					return false;
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();

				errorCode = D_ERR_HTTP_HIJACK;
				taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, ex.toString());
				return false;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();

				errorCode = D_ERR_FILE_NOT_FOUND;
				taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, ex.toString());
				return false;
			} catch (SocketTimeoutException ex) {
				ex.printStackTrace();

				// Timeouts, socket failures and unknown hosts share D_ERR_HTTP_TIME_OUT, which
				// handleError treats as an ordinary retry.
				errorCode = D_ERR_HTTP_TIME_OUT;
				return false;
			} catch (SocketException ex) {
				ex.printStackTrace();

				errorCode = D_ERR_HTTP_TIME_OUT;
				return false;
			} catch (UnknownHostException ex) {
				ex.printStackTrace();

				errorCode = D_ERR_HTTP_TIME_OUT;
				taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, ex.toString());
				return false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				running = false;
				return false;
			} catch (SSLHandshakeException e) {
				e.printStackTrace();
				// A handshake failure on the secure host gets its own code; on any other host it
				// counts as a server error.
				if (url.startsWith("https://secure-dl.example")) {
					errorCode = D_ERR_SSL_INVALID;
				} else {
					errorCode = D_ERR_RES_SERVER_ERR;
				}

				taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, e.toString());
				return false;
			} catch (Exception ex) {
				ex.printStackTrace();

				errorCode = D_ERR_RES_SERVER_ERR;
				taskInfo.addHttpRespErrMsg(getSegmentId(), statusCode, ex.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * 使用请求头
	 *
	 * @param connection
	 */
	private void applyRequestHeaders(URLConnection connection) {
		// The header string holds pairs written as key==value and separated by @@, so a==1@@b==2
		// sets headers a and b. An item that does not split into exactly two parts, or that has an
		// empty key or value, is skipped.
		String requestHeaders = taskInfo.getRequestHeaders();
		if (!TextUtils.isEmpty(requestHeaders)) {
			String[] items = requestHeaders.split("@@");
			if (items.length > 0) {
				for (String item : items) {
					String[] arr = item.split("==");
					if (arr.length == 2) {
						String key = arr[0];
						String value = arr[1];
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) )
						connection.setRequestProperty(key, value);
					}
				}
			}
		}
	}

	/**
	 * 写入Post消息体
	 *
	 * @param connection
	 * @throws IOException
	 */
	private void writePostBody(URLConnection connection) throws IOException {
		String postBody = taskInfo.getPostContent();
		// Only POST tasks with a non-empty body send one, encoded with the platform default
		// charset.
		if (taskInfo.isPostRequest() && !TextUtils.isEmpty(postBody)) {
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			OutputStream outputStream;
			outputStream = connection.getOutputStream();
			outputStream.write(postBody.getBytes());
			outputStream.flush();
			outputStream.close();
		}
	}

	/**
	 * 判断大小是否不匹配
	 *
	 * @param respTotalSize  任务总长度
	 * @return           是否不匹配
 	 */
	private boolean isSizeMismatch(long respTotalSize) {

		// 判断大小
		boolean isSizeMismatch = false;
		// Checked only when an expected size is known. With check size 1000, a reported 1015 gives
		// a ratio of 0.015, above the 1% tolerance, so it counts as a mismatch. A total of -1
		// always mismatches.
		if (taskInfo.getCheckSize() > 0) {
			float ratio = Math.abs(taskInfo.getCheckSize() - respTotalSize) / (float) taskInfo.getCheckSize();
			isSizeMismatch = (respTotalSize == -1 || ratio > 0.01f);
		}

		return isSizeMismatch;
	}

	/**
	 * 解析URL
	 *
	 * @param url  下载链接
	 * @return     解析过的链接
	 */
	private String resolveUrl(String url) {
		String finalUrl = url;

		// The URL changes only after a failed MD5 check, to the secure form of the task's download
		// URL. Self-update tasks use the URL embedded after targetUrl= and are marked as handled.
		if (taskInfo.isCheckedMD5Failed()) {
			if (taskInfo.isSelfUpdateDTask()) {
				taskInfo.setHandledSelfUpdate();
				finalUrl = toSecureUrl(extractTargetUrl(taskInfo.getDUrl()));
			} else {
				finalUrl = toSecureUrl(taskInfo.getDUrl());
			}
		}

		return finalUrl;
	}

	/**
	 * 设置任务seq
	 *
	 * @param url   任务链接
	 * @return      新的链接
	 */
	private String appendSeq(String url) {
		// Appends the task time as seq, joined with & when a query string exists and with ?
		// otherwise.
		if (taskInfo.isPPResApkOrPPK() && !url.contains("seq=")) {
            if (url.contains("?")) {
            	url += "&seq=" + taskInfo.getTime();
            } else {
                url += "?seq=" + taskInfo.getTime();
            }
        }

		return url;
	}

	/**
	 * 解析下载链接
	 *
	 * @return 下载链接
	 */
	private String resolveDownloadUrl() {
		String url;

		// For self-update tasks the first switch goes to the plain embedded target URL and later
		// switches go to its secure form. Other tasks go straight to the secure form.
		if (taskInfo.isSelfUpdateDTask()) {
			if (!taskInfo.handledSelfUpdate()) {
				url = extractTargetUrl(taskInfo.getDUrl());
				taskInfo.setHandledSelfUpdate();
			} else {
				url = toSecureUrl(extractTargetUrl(taskInfo.getDUrl()));
			}
		} else {
			url = toSecureUrl(taskInfo.getDUrl());
		}

		return url;
	}

	/**
	 * 将url转成https前缀访问
	 *
	 * @param url
	 * @return
	 */
	private String toSecureUrl(String url) {
		if (!TextUtils.isEmpty(taskInfo.getCheckMD5())) {
			try {
				String pattern = "(http://)([^/]+)(.+)";
				url = url.replaceAll(Pattern.compile(pattern).pattern(), "https://secure-dl.example$3");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return url;
	}

	/**
	 * 提取目标链接
	 *
	 * @param dUrl
	 * @return
	 */
	private String extractTargetUrl(String dUrl) {
		String targetUrl = dUrl;

		// Takes everything after the last targetUrl= and URL-decodes it as UTF-8. Without the
		// marker, or if decoding fails, the input comes back unchanged.
		int pos = dUrl.lastIndexOf("targetUrl=");
		if (pos != -1) {
			try {
				targetUrl = URLDecoder.decode(dUrl.substring(pos + "targetUrl=".length()), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return targetUrl;
	}

	/**
	 * 应用cookie
	 *
	 * @param conn
	 */
	private void applyCookie(HttpURLConnection conn) {
		// Only for tasks where isPPResApkOrPPK is true. The cached cookie is sent when present;
		// otherwise a Set-Cookie value containing ssid is cached in the static field and persisted
		// through a posted job.
		if (taskInfo.isPPResApkOrPPK()) {
			if (!TextUtils.isEmpty(cookie)) {
				this.connection.setRequestProperty("Cookie", cookie);
			} else {
				final String setCookie = conn.getHeaderField("Set-Cookie");
				if (!TextUtils.isEmpty(setCookie) && setCookie.contains("ssid")) {
					cookie = setCookie;
					AppRuntime.post(new Runnable() {
						@Override
						public void run() {
							RPPSharedPref.getInstance(AppRuntime.getAppContext()).setCookie(setCookie);
							RPPSharedPref.getInstance(AppRuntime.getAppContext()).commit();
						}
					});
				} else {
					cookieMissing = true;
				}
			}
		}
	}

	boolean cookieMissing = false;

	/**
	 * 获取总数据
	 *
	 * @param conn
	 * @return
	 */
	private long getTotalSize(HttpURLConnection conn) {
		// Prefers the total after the slash in Content-Range, so bytes 200-999/1000 gives 1000.
		// Without that header the total is the resume position plus Content-Length: offset 0, 200
		// downloaded and length 800 give 1000.
		long size = getContentRangeTotal(conn);
		if (size == -1) {
			size = segment.offset + segment.downloadedSize + getContentLength(conn);
		}
		return size;
	}

	/**
	 * 获取Range总数量
	 *
	 * @param conn
	 * @return
	 */
	private long getContentRangeTotal(HttpURLConnection conn) {

		long total = -1;

		try {
			String contentRange = conn.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(contentRange)) {
				// A missing header, no slash, or a non-numeric total such as * leaves the result
				// at -1.
				int separator = contentRange.indexOf("/");
				if (separator >= 0) {
					String totalLen = contentRange.substring(separator + 1);
					total = Long.parseLong(totalLen);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * 获取响应长度
	 *
	 * @param conn
	 * @return
	 */
	private long getContentLength(HttpURLConnection conn) {

		long contentLength = -1;

		try {
			String lengthHeader = conn.getHeaderField("Content-Length");
			if (!TextUtils.isEmpty(lengthHeader)) {
				contentLength = Long.parseLong(lengthHeader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contentLength;
	}

	/**
	 * 回应
	 *
	 * @param isRange
	 * @param respTotalSize
	 */
	private boolean notifyResponse(boolean isRange, long respTotalSize) {
		boolean flag = false;
		// Only a worker's first response reaches onSegmentResponse; later reconnects return false,
		// and the 416 case depends on that.
		if (needsCallback) {
			listener.onSegmentResponse(this, isRange, respTotalSize);
			needsCallback = false;
			flag = true;
		}

		return flag;
	}

	/**
	 * 重置重试次数
	 */
	private void resetRetry() {
		// Called for every chunk read, so a connection that delivers data regains its full retry,
		// reconnect and redirect budgets. run clears progressFlag again after each pass.
		progressFlag = true;
		reconnectsLeft = 2;
		retryCount = 0;
		redirectLimit = 10;
	}

	/**
	 * 以输入流的形式读取
	 *
	 * @param startCursor  开始读取的位置
	 * @param input        输入流
	 * @return             是否读取完毕
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private boolean readStream(long startCursor, InputStream input) throws IOException, InterruptedException {
		long downloaded = segment.downloadedSize;
		// A new buffer is taken from the writer after every enqueue instead of reusing the one
		// just handed over, and clampBuffer limits each read.
		byte[] buffer = downloadWriter.getBuffer();
		int fixedBufferSize =  clampBuffer(buffer.length, downloaded);
		int len = 0;

		// The read happens before running is tested, so after stop() one more chunk may be read
		// but is not queued, and the method returns false.
		while((len = input.read(buffer, 0, fixedBufferSize)) != -1 && running) {
			listener.countQueuedBlock();
			downloadWriter.enqueueWrite(this, writer, buffer, len, startCursor);

			startCursor += len;
			downloaded += len;
			resetRetry();
			if (segment.segSize == -1 || downloaded < segment.segSize) {
				buffer = downloadWriter.getBuffer();
				fixedBufferSize =  clampBuffer(buffer.length, downloaded);
			} else {
				// The end of the segment is reached here. With no adjacent next segment the
				// segment is done. Otherwise the worker parks, tells the listener through
				// onSegmentStart and sleeps in 10 ms steps until clearPause. It then keeps reading
				// on the same connection only if downloaded is now below segSize.
				if (segment.nextSegId == 0) {
					return true;
				} else {
					paused = true;
					listener.onSegmentStart(this);

					while (paused) {
						Thread.sleep(10);
					}

					if (downloaded >= segment.segSize) {
						return true;
					} else {
						buffer = downloadWriter.getBuffer();
						fixedBufferSize =  clampBuffer(buffer.length, downloaded);
					}
				}
			}
		}

		// At end of stream the segment size becomes what was actually received, which also settles
		// an unknown size of -1.
		if(len == -1){
			segment.segSize = downloaded;//以实际下载为准
			return true;

		}

		return false;
	}

	/**
	 * 限制缓存大小的最大值
	 *
	 * @param source
	 * @param downloaded
	 * @return
	 */
	private int clampBuffer(int source, long downloaded) {
		// Shrinks the read so it cannot go past segSize: with source 4096, segSize 1000 and 900
		// downloaded, it returns 100. An unknown size of -1 keeps the full buffer.
		return segment.segSize != -1 && segment.segSize < source + downloaded ? (int) (segment.segSize - downloaded) : source;
	}

	/**
	 * 清除暂停标签
	 */
	void clearPause() {
		paused = false;
	}

	/**
	 * 获取任务ID
	 *
	 * @return
	 */
	int getSegmentId() {
		return segment.index;
	}

	/**
	 * 获取链接
	 *
	 * @return
	 */
	String getUrl() {
		return url;
	}

	/**
	 * 获取分段信息
	 *
	 * @return
	 */
	SegmentInfo getSegment() {
		return segment;
	}

	/**
	 * 停止任务
	 */
	void stop() {
		running = false;
	}

	/**
	 * 获取错误码
	 *
	 * @return
	 */
	int getErrorCode() {
		return errorCode;
	}

	/**
	 * 添加下载总数量
	 *
	 * @param delta
	 */
	void addDownloaded(long delta) {
		// Caps the total at segSize when the size is known, so 950 plus 100 against 1000 stores
		// 1000. It then raises dataUpdated for consumeDataUpdate.
		long sized = delta + segment.downloadedSize;

		if(segment.segSize != -1 && sized > segment.segSize)
			sized = segment.segSize;
		segment.downloadedSize = sized;

		dataUpdated = true;
	}

	/**
	 * 获取下载总量
	 *
	 * @return
	 */
	long getDownloaded() {
		return segment.downloadedSize;
	}

	/**
	 * 获取是否已完成
	 *
	 * @return
	 */
	boolean isSegmentComplete() {
		return segment.isComplete();
	}

	/**
	 * 是否完成
	 *
	 * @return
	 */
	boolean isFinished() {
		return succeeded;
	}

	/**
	 * 获取是否正在运行
	 *
	 * @return
	 */
	boolean isRunning() {
		return running;
	}

	/**
	 * 获取数据是否更新
	 * 并设置数据为已处理
	 *
	 * @return
	 */
	boolean consumeDataUpdate() {
		// Test-and-clear: returns true only if addDownloaded has run since the previous call.
		if (dataUpdated) {
			dataUpdated = false;
			return true;
		}

		return false;
	}

	/**
	 * 获取进度是否改变
	 *
	 * @return
	 */
	boolean isProgressPending() {
		return progressFlag;
	}

	/**
	 * 重新设置重试次数
	 *
	 * @param retryCnt
	 */
	void setRetryCount(int retryCnt) {
		this.retryCount = retryCnt;
	}

	/**
	 * 获取重试次数
	 *
	 * @return
	 */
	int getRetryCount() {
		return retryCount;
	}

	/**
	 * 分段任务监听器
	 */
	interface SegmentListener {

		/**
		 * 分段数据已读满，等待处理
		 *
		 * @param worker
		 */
		void onSegmentStart(SegmentWorker worker);

		/**
		 * 分段回应
		 *
		 * @param worker
		 * @param isRange
		 * @param totalSizeIfRange
		 */
		void onSegmentResponse(SegmentWorker worker, boolean isRange, long totalSizeIfRange);

		/**
		 * 重定向链接
		 *
		 * @param url
		 */
		void onRedirect(String url);

		/**
		 * 连接耗时
		 *
		 * @param time
		 */
		void onDownloaded(long time);

		/**
		 * 分段错误
		 *
		 * @param worker
		 */
		void onSegmentError(SegmentWorker worker);

		/**
		 * 分段下载完成
		 *
		 * @param worker
		 */
		void onSegmentDone(SegmentWorker worker);

		/**
		 * 是否等待重试
		 *
		 * @return
		 */
		boolean shouldWait();

		/**
		 * 记下一个排队待写入的数据块
		 *
		 * @return 已排队的数据块数
		 */
		int countQueuedBlock();

		/**
		 * 获取文件写入器
		 *
		 * @return
		 */
		DataBlock.BlockWriter getFileWriter();

		/**
		 * 获取下载信息
		 *
		 * @return
		 */
		RPPDTaskInfo getTaskInfo();
	}
}
