/*
 * Downloads one URL into a sibling ".tmp" file and renames it to the target path when the copy
 * ends without cancellation. run opens a ranged request starting after the bytes already in the
 * temp file, validates the HTTP status and Content-Range, then copies the body in fixed-size
 * chunks, appending to the temp file. Progress, success, cancellation and failure go to one
 * OfflineTaskListener. cancel only sets a flag that the copy loop checks between reads, so the
 * task stops after the current read returns. Failures carry the HTTP status plus an internal error
 * code set by whichever step failed.
 */
package com.uc.vadda.download2;

import android.os.Process;
import android.os.StatFs;

import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class OfflineDownloadTask implements Runnable {
	
	public static interface OfflineTaskListener {
		void onSuccess(OfflineDownloadTask task);

		void onError(OfflineDownloadTask task, DownloadException e);

		void onQuit(OfflineDownloadTask task);

		void onProgress(OfflineDownloadTask task);
	}

	private int taskId;
	private DefaultNetwork.RequestParams requestConfig;
	private File tempFile;
	private File targetFile;
	private File tempDir;
	private String url;
	private long rangeStart=0;
	private long rangeEnd=0;
	private byte[] buffer;

	private DownloadException error;

	private boolean quit;

	private boolean finished;

	private long totalLength;

	private long downloadedLength;

	public long getTotalLength() {
		return totalLength;
	}

	public long getDownloadedLength() {
		return downloadedLength;
	}

	/**
	 * The temp file is created at once if missing; a creation failure is only logged.
	 */
	public OfflineDownloadTask(int id, String url, String filePath, DefaultNetwork.RequestParams requestParams) {
		this.taskId = id;
		this.requestConfig = requestParams;
		this.url = url;
		this.rangeStart=0;
		this.rangeEnd=0;
		this.targetFile = new File(filePath);
		tempFile = new File(filePath + ".tmp");
		if (!tempFile.exists()) {
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				Logger.logThrowable(e, "create temp file error");
			}
		}
		try {
			tempDir = tempFile.getParentFile();
		} catch (Throwable e) {
		}

		// 1024 * 16 * 3 = 49152 bytes per read.
		buffer = new byte[OFFLINE_DOWNLOADER_BUFSIZE];

		finished = false;
		failed = false;
	}

	public void cancel() {
		quit = true;
	}

	public int getTaskId() {
		return taskId;
	}

	private boolean failed;

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return finished;
	}

	private int httpCode;
	private Network.Connection response;
	private InputStream inputStream;
	private RandomAccessFile tempOutput;
	private Network fetcher;
	private DefaultNetwork.Range range;

	@Override
	public void run() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// With rangeEnd and rangeStart both 0, any existing target file skips the network (its
			// length is never below 0) and the task goes straight to success.
			if(!this.targetFile.exists() || this.targetFile.length() < rangeEnd-rangeStart){				
				this.response = openConnection();
				checkResponse();
	
				this.inputStream = response.openStream();
				copyStream(inputStream);
			}
			
			Logger.logInfo("finish copyFromNetwork mQuit:" + quit);
			// Streams are closed before the rename so the temp file is no longer held open.
			closeResources();
			if (listener != null) {
				if (quit) {
					listener.onQuit(this);
				} else {
					// An empty temp file is not renamed over the target.
					if(tempFile.exists()&&tempFile.length()>0){
						tempFile.renameTo(targetFile);
					}
					listener.onSuccess(this);
					tempFile.delete(); 
				}
			}
		} catch (Throwable e) {
			Logger.logThrowable(e, "offline video task failed error, mQuit:"
					+ quit + "， mHttpCode=" + httpCode + ", mRange=" + range);
			closeResources();
			if (listener != null) {
				// A cancellation that surfaces as an exception is reported as a quit, not an
				// error.
				if (quit) {
					listener.onQuit(this);
				} else {
					if (e instanceof DownloadException) {
						this.error = (DownloadException) e;
					} else {
						// Wraps a non-download exception with the last HTTP code and the errorCode
						// set by copyStream or writeToFile, such as -9007 for a read failure.
						this.error = DownloadException
								.createWithCode(httpCode, e);
						this.error.setErrorCode(this.errorCode);
					}
					listener.onError(this, error);
				}
			}
		} 
		
	}

	/**
	 * Resumes after the bytes already downloaded: with rangeStart 1000 and a 500-byte temp file,
	 * the request starts at 1500. An end of -1 asks for the rest of the resource.
	 */
	private Network.Connection openConnection() throws IOException {
		range = new DefaultNetwork.Range();
		range.start = 0;
		range.end = -1;

		long startPos = 0;
		if (tempFile.exists()) {
			startPos = tempFile.length()+rangeStart;
			range.start = startPos;
			if(rangeEnd>0){
				range.end = rangeEnd;
			}
		}

		fetcher = new DefaultNetwork();
		response = fetcher.open(url, requestConfig, range);

		httpCode = response.getResponseCode();
		// Cleared on each open so a code from an earlier attempt does not leak into this one.
		errorCode = 0;
		// For an open-ended request the end is filled from the response, using Content-Length when
		// positive and otherwise the total from the range header.
		if (range.end == -1) {
			long contentLength = response.getContentLength();
			long rangeTotal = response.getRangeTotal();
			if(contentLength>0){
				range.end = contentLength;
			}else{
				range.end = rangeTotal;
			}
		}
		this.downloadedLength = tempFile.length();
		// Total counts bytes already on disk plus what this response will send.
		this.totalLength  = tempFile.length() + response.getContentLength();
		tempOutput = new RandomAccessFile(tempFile, "rw");
		// Appends after existing data rather than overwriting it.
		tempOutput.seek(tempFile.length());

		this.error = DownloadException.EMPTY_EXCEPTION;

		Logger.logInfo("get httpcode:" + httpCode);
		return response;
	}

	private void checkResponse() throws DownloadException {
		// A 200 for a request that starts past 0 means the server sent the whole resource, which
		// would be appended after partial data, so it fails with -2001.
		if (httpCode == 200) {
			long startPos = range.start;
			if (startPos != 0) {

				Map<?, ?> headers = response.getHeaders();
				String requestRange = response.getRequestRange();

				throw DownloadException.createWithCodes(
						httpCode,
						-2001,
						"startPos:startPos!=0 range=" + range
								+ ", requestRange=" + requestRange
								+ ", headers=" + headers + ", url=" + url);
			}
		} else if (httpCode == 206) {
			String requestRange = response.getRequestRange();
			boolean rangeMatch = response.parseContentRange();
			if (!rangeMatch) {
				throw DownloadException.createWithCodes(
						httpCode,
						-2063,
						"Content-Range format error range=" + range
								+ ", requestRange=" + requestRange
								+ ", headers=" + response.getContentRange());
			}
			long startPos = range.start;
			if (response.getRangeStart() != startPos) {
				throw DownloadException.createWithCodes(
						httpCode,
						-2062,
						"[-2062] range=" + range + ", requestRange="
								+ requestRange + ", headers="
								+ response.getContentRange() + ", url=" + url);
			}
		} else if (httpCode == 403) {
			Map<?, ?> headers = response.getHeaders();
			String requestRange = response.getRequestRange();
			throw DownloadException.createWithCodes(
					httpCode,
					-9002,
					"unexpected error code, range=" + range + ", requestRange="
							+ requestRange + ", headers=" + headers + ", url="
							+ url);
		} else {
			Map<?, ?> headers = response.getHeaders();
			String requestRange = response.getRequestRange();
			throw DownloadException
					.createWithCodes(
							httpCode,
							-2100,
							"unexpected error code, range=" + range
									+ ", requestRange=" + requestRange
									+ ", headers=" + headers + ", url=" + url);
		}
	}

	
	private static final long PROGRESS_INTERVAL = 300;

	private static final int OFFLINE_DOWNLOADER_BUFSIZE = 1024 * 16 * 3;
	private static final long NETWORK_TIME_OUT = 30000;

	private int errorCode;
	private OfflineTaskListener listener;

	private void copyStream(InputStream inputStream) throws DownloadException,
			IOException {
		long lastTimeStamp = System.currentTimeMillis();
		long lastStartTime = -1;
		// quit is checked before and after each read, so a cancel during a blocking read stops the
		// loop as soon as the read returns.
		while (true) {
			if (quit) {
				break;
			}

			int readLen = 0;
			try {
				readLen = inputStream.read(buffer, 0, buffer.length);
			} catch (Exception e) {
				errorCode = -9007;
				throw e;
			}

			if (readLen == -1) {
				break;
			}

			downloadedLength = downloadedLength + readLen;

			if (quit) {
				break;
			}

			long now = System.currentTimeMillis();
			// Zero-byte reads start a stall timer; after 30000 ms with no data the copy fails with
			// a connect timeout. Any non-empty read resets the timer.
			if (readLen == 0) {
				// fail if the stream keeps returning no data for too long
				if (lastStartTime > 0) {
					if (System.currentTimeMillis() - lastStartTime > NETWORK_TIME_OUT) {
						throw new ConnectTimeoutException("connection time out.");
					}
				} else {
					lastStartTime = System.currentTimeMillis();
				}
			} else {
				lastStartTime = -1;
				writeToFile(0, readLen);
			}

			// lastTimeStamp is updated only when progress is reported, so onProgress fires at most
			// once per 300 ms of reading.
			if (now - lastTimeStamp >= PROGRESS_INTERVAL && listener != null) {
				listener.onProgress(this);
				lastTimeStamp = now;
			}

			// Checked after every read, so the copy stops once free space drops below the minimum.
			if (tempDir != null) {
				checkAvailableSpace(tempDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Locks on the file handle shared with closeResources so a close cannot happen in the middle
	 * of a write.
	 */
	private void writeToFile(int start, int len) throws IOException {
		if (tempOutput != null) {
			synchronized (tempOutput) {
				try {
					tempOutput.write(buffer, start, len);
				} catch (Exception e) {
					String error = e.toString();
					// A full disk is told apart from other write failures only by the exception's
					// text.
					if (error.indexOf("No space left") >= 0
							|| error.indexOf("No Space Left") >= 0) {
						errorCode = -9011;
					} else {
						errorCode = -9010;
					}
					throw e;
				}
			}
		}
	}

	private void checkAvailableSpace(String path) throws DownloadException {
		final long MIN_AVILABLE_SIZE = 8 * 1024; // 8k左右

		long avilableSize = getAvailableSpace(path);
		if (avilableSize < MIN_AVILABLE_SIZE) {
			throw DownloadException.createWithCodes(this.httpCode,
					-9011, "**[No space left], avilableSize="
							+ avilableSize);
		}
	}

	/**
	 * Free bytes are block size times available blocks. Any failure returns 0, which makes
	 * checkAvailableSpace report no space.
	 */
	public static long getAvailableSpace(String path) {
		long avilableBytes = 0;
		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			avilableBytes = blockSize * availableBlocks;
		} catch (Exception e) {

		}

		return avilableBytes;
	}

	/**
	 * Fields are nulled so a later run opens fresh streams.
	 */
	private void closeResources() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		} catch (Throwable e) {
			Logger.logThrowable(e, "DownloadSlaver closeAndReset error");
		}
		response = null;
		if (tempOutput != null) {
			synchronized (tempOutput) {
				try {
					tempOutput.close();
					tempOutput = null;
				} catch (IOException e) {
				}
			}
		}
	}

	public void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}
	
	public void setRangeEnd(long rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public void setListener(OfflineTaskListener listener) {
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public DownloadException getError() {
		return error;
	}

	public File getTargetFile() {
		return targetFile;
	}
	
	public int getHttpCode(){
		return httpCode;
	}
}
