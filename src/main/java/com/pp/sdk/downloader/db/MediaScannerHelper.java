/*
 * Asks the Android media scanner to index one existing file and optionally forwards the scanner's
 * callbacks. The static entry point checks the file, then builds a helper that opens its own
 * connection. Once connected, the helper requests the scan. When the scan completes, it
 * disconnects and passes the result to the caller's callback.
 */
package com.pp.sdk.downloader.db;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class MediaScannerHelper implements MediaScannerConnectionClient {
	private MediaScannerConnectionClient callback;
	private MediaScannerConnection connection;
	private String filePath;

	private MediaScannerHelper(Context ctx, String filePath, MediaScannerConnectionClient callback) {
		if (!TextUtils.isEmpty(filePath)) {
			this.callback = callback;
			this.filePath = filePath;
			connection = new MediaScannerConnection(ctx, this);
			connection.connect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		if (connection.isConnected()) {
			connection.scanFile(filePath, null);

			if (callback != null) {
				callback.onMediaScannerConnected();
			}
		}
	}

	@Override
	public void onScanCompleted(String path, final Uri uri) {
		// Each helper serves one file, so its connection closes as soon as that scan finishes.
		connection.disconnect();

		if (callback != null) {
			callback.onScanCompleted(path, uri);
		}
	}

	public static boolean scanFile(Context ctx, String filePath) {
		return scanFileWithCallback(ctx, filePath, null);
	}

	public static boolean scanFileWithCallback(Context ctx, String filePath, MediaScannerConnectionClient callback) {
		boolean result = false;

		// True means only that a scan was started, not that it finished.
		if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
			new MediaScannerHelper(ctx, filePath, callback);
			result = true;
		}

		return result;
	}
}
