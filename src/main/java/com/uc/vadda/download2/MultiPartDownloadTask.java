/*
 * Downloads one URL to filePath by probing its length and splitting it into byte ranges: four when
 * the server honours a ranged request, otherwise one. Each range gets an OfflineDownloadTask slave
 * on the shared executor, and the part files are joined at the end. run does the probes, returns
 * early if a file of the probed length exists, starts the slaves and then polls in monitorProgress
 * every 300 ms. Slave callbacks run on slave threads and update slaves, completed and error under
 * the slaves lock. Clearing the map or setting completed ends the poll, and run's thread then
 * calls onCancel, onSuccess or onFailed.
 */
package com.uc.vadda.download2;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class MultiPartDownloadTask implements Runnable {

	public interface Listener {
		void onStart(MultiPartDownloadTask task);

		void onProgress(MultiPartDownloadTask task,long totalLength, long totalFinished);

		void onFailed(MultiPartDownloadTask task,DownloadException error);

		void onSuccess(MultiPartDownloadTask task);

		void onCancel(MultiPartDownloadTask task);
	}

	/**
	 * Runs the slaves, including retried ones.
	 */
	private ExecutorService executor;
	private SlaverRetryStrategy retryPolicy;
	private Listener listener;

	/**
	 * size holds the last known total length and state holds the part count. requestFileLength
	 * compares both with the new probe, sets lengthChanged, then overwrites them.
	 */
	private DownloadManager.DownloadMeta fileInfo;
	/**
	 * Starts as EMPTY_EXCEPTION. Slave failures replace it, and merge errors wrap the previous
	 * value as their cause.
	 */
	private DownloadException error;
	private String url;
	private String statusMessage;
	private boolean completed;
	/**
	 * Status of the length probe, attached to errors raised inside run.
	 */
	private int responseCode;
	private boolean cancelled;
	private String filePath;
	/**
	 * Parallel arrays indexed by part: slave id, range start, range end and part file path.
	 * splitIntoParts and run fill them.
	 */
	private int[] slaveIds;
	private long[] starts;
	private long[] ends;
	private String[] partPaths;
	/**
	 * Live slaves by id. The map also serves as the lock for slave flags, completed and error.
	 */
	private ArrayMap<Integer, OfflineDownloadTask> slaves;
	private long totalLength;
	/**
	 * Set when the probed length or part count differs from fileInfo; splitIntoParts then deletes
	 * old part files.
	 */
	private boolean lengthChanged;

	/**
	 * Last id issued by nextSlaveId; startSlave raises it to any larger id it starts.
	 */
	private int slaveCounter = 0;

	public MultiPartDownloadTask(ExecutorService executorService,
			DownloadManager.DownloadMeta fileInfo, String url, String filePath) {
		this.executor = executorService;
		this.fileInfo = fileInfo;
		this.retryPolicy = new SlaverRetryStrategy();
		this.slaves = new ArrayMap<Integer, OfflineDownloadTask>();
		this.url = url;
		this.filePath = filePath;
		this.error = DownloadException.EMPTY_EXCEPTION;
	}

	// 1.预请求文件信息
	// 2.如果下载过就偷偷返回成功就好了
	// 3.分片信息
	// 4.启动分线程
	// 5.循环检查分线程状态
	@Override
	public void run() {
		try {
			Logger.logInfo("performDownload path=" + this.filePath + ", url=" + this.url);
            requestFileLength();
			if (isAlreadyDownloaded()) {
				return;
			}
			
			this.splitIntoParts();
			if (listener != null) {
				listener.onStart(this);
			}
			// A previous run of this object may have left slaves, so they are cancelled and
			// dropped first.
			synchronized (this.slaves) {
				if (this.slaves.size() > 0) {
					Iterator<OfflineDownloadTask> slaverIterator = this.slaves
							.values().iterator();
					while (slaverIterator.hasNext()) {
						OfflineDownloadTask slaver = slaverIterator.next();
						slaver.cancel();
					}
				}
				this.slaves.clear();

				for (int i = 0; !this.cancelled && i < this.partPaths.length; i++) {
					OfflineDownloadTask task = createSlave(this.url,
							this.partPaths[i], this.starts[i], this.ends[i]);
					// Slaves start while this thread holds the slaves lock. A fast slave's
					// onSlaveSuccess therefore waits until this loop ends, rather than seeing a
					// partly filled map and merging too early.
					startSlave(task);
					// slaveIds lets notifyProgress look up slaves by part.
					this.slaveIds[i] = task.getTaskId();
					this.slaves.put(this.slaveIds[i], task);
				}
			}
			this.monitorProgress();
		} catch (Exception e) {
			// Probe and setup failures carry the length probe's code. Without a listener they are
			// only logged.
			if(this.listener != null){
			    this.error = DownloadException.createWithCode(responseCode, e);
				this.listener.onFailed(this, error);
			}
			Logger.logThrowable(e, "run master error");
		}
	}

	/**
	 * 预请求，请求文件的总长度，并确定分片数
	 * 
	 * @throws IOException
	 */
	private void requestFileLength() throws IOException {
		Logger.logInfo("requestFileLength start");
		DefaultNetwork.RequestParams metaInfo = createRequestInfo();
		DefaultNetwork.Range range = createRangeInfo();
		Network fetcher = createFetcher();

		Network.Connection connection = fetcher.open(this.url, metaInfo, range);

		// A positive content length wins, otherwise the range total is used. For example, a
		// content length of 1000 gives 1000, while -1 falls back to getRangeTotal.
		long rangeLength = connection.getContentLength();
		long totalLength = connection.getRangeTotal();

		range.end = rangeLength > 0 ? rangeLength : totalLength;
		this.totalLength = range.end;

		this.responseCode = connection.getResponseCode();

		connection.openStream().close();

		// Compared with the stored size before that value is overwritten below.
		if (this.totalLength != this.fileInfo.size) {
			this.lengthChanged = true;
		}

		boolean partSupport = supportsPartialRequests();
		// 支持分片请求时分4片下载，否则只用1片
		int partCount = 4;
		if (this.totalLength <= 0 || !partSupport) {
			partCount = 1;
		}

		// fileInfo.state holds the previous part count, so switching between 1 and 4 parts also
		// marks old parts as stale.
		if (partCount != this.fileInfo.state) {
			this.lengthChanged = true;
		}

		this.fileInfo.state = partCount;
		this.fileInfo.size = this.totalLength;
		Logger.logInfo("requestFileLengthIfNeed success length="
				+ this.totalLength);
	}

	/**
	 * 请求文件中间的一段，判断服务器是否支持分片请求
	 * 
	 * @return 支持返回true，否则返回false。
	 * @throws IOException
	 */
	private boolean supportsPartialRequests() throws IOException {
		boolean isSupport = false;
		Logger.logInfo("requestPartFileLength start mLength:" + this.totalLength);
		// Only a known positive length is probed; otherwise the result is false.
		if (this.totalLength > 0) {
			DefaultNetwork.RequestParams headers = createRequestInfo();
			DefaultNetwork.Range probeRange = createRangeInfo();
			Network fetcher = createFetcher();

			// Probes the second quarter of the file; for a length of 1000 that is start 250 and
			// end 500.
			int length = (int) (this.totalLength / 4);
			probeRange.start = length;
			probeRange.end = length + length;

			Network.Connection connection = fetcher.open(url, headers,
					probeRange);
			long rangeLen = connection.getContentLength();
			int responseCode = connection.getResponseCode();
			connection.openStream().close();

			// A 206 whose length still equals the whole file counts as no range support.
			isSupport = responseCode == 206 && rangeLen != this.totalLength;
		}

		return isSupport;
	}

	private DefaultNetwork.RequestParams createRequestInfo() {
		return new DefaultNetwork.RequestParams();
	}

	private DefaultNetwork.Range createRangeInfo() {
		DefaultNetwork.Range range = new DefaultNetwork.Range();
		range.start = 0;
		range.end = -1;
		return range;
	}

	private Network createFetcher() {
		return new DefaultNetwork();

	}

	/**
	 * 如果文件已经下载过，返回true，否则返回false。
	 */
	private boolean isAlreadyDownloaded() {
        // A non-empty file at filePath of exactly the probed length counts as done and fires
        // onSuccess. Anything else there is deleted, so a partial single-part download starts
        // over.
        boolean result = true;
        File file = new File(this.filePath);
	    if (file.exists() && file.length() > 0 && file.length() == this.totalLength) {
            this.completed = true;
            this.statusMessage = "download file exists, it has already success before.";
            if(this.listener != null){
                this.listener.onSuccess(this);
            }
        } else{
            file.delete();
            result = false;
        }
	    
	    return result;
	}

	private void splitIntoParts() {
		// Example with totalLength 1000 and 4 parts: avg is 250, starts are {0,250,500,750} and
		// ends are {250,500,750,1000}. Neighbouring ranges share a boundary value. With 1003, the
		// remainder goes to the last part, whose end is 1003.
		if (this.fileInfo.state > 1) {
			long avg = this.totalLength / this.fileInfo.state;
			this.slaveIds = new int[this.fileInfo.state];
			this.partPaths = new String[this.fileInfo.state];
			this.starts = new long[this.fileInfo.state];
			this.ends = new long[this.fileInfo.state];

			this.partPaths[0] = this.filePath + ".part0";
			if (this.lengthChanged) {
				FileUtils.deleteFile(new File(this.partPaths[0]));
			}
			this.starts[0] = 0;
			this.ends[0] = avg;

			for (int i = 1; i < this.fileInfo.state; i++) {
				this.partPaths[i] = this.filePath + ".part" + i;
				if (this.lengthChanged) {
					FileUtils.deleteFile(new File(this.partPaths[i]));
				}
				this.starts[i] = this.ends[i - 1];
				if (i == this.fileInfo.state - 1) {
					this.ends[i] = this.totalLength;
				} else {
					this.ends[i] = this.starts[i] + avg;
				}
			}

		} else {
			this.slaveIds = new int[1];
			this.partPaths = new String[1];
			this.starts = new long[1];
			this.ends = new long[1];

			// A single part downloads straight into filePath, with end -1, the same open value
			// createRangeInfo uses.
			this.partPaths[0] = this.filePath;
			if (this.lengthChanged) {
				FileUtils.deleteFile(new File(this.partPaths[0]));
			}
			this.starts[0] = 0;
			this.ends[0] = -1;
		}
		Logger.logInfo("seperateDownloadFile success starts=" + Arrays.toString(starts) + ", ends=" + Arrays.toString(ends));
	}

	private OfflineDownloadTask createSlave(String url, String partFilePath,
			long start, long end) {
		DefaultNetwork.RequestParams metaInfo = createRequestInfo();

		OfflineDownloadTask slave = new OfflineDownloadTask(nextSlaveId(),
				url, partFilePath, metaInfo);
		// These callbacks run on slave threads.
		slave.setListener(new OfflineDownloadTask.OfflineTaskListener() {

			@Override
			public void onSuccess(OfflineDownloadTask offlineDownloadTask) {
				Logger.logInfo("onSuccess slaver id="
						+ offlineDownloadTask.getTaskId() + ", path="
						+ offlineDownloadTask.getTargetFile().getAbsolutePath());
				onSlaveSuccess(offlineDownloadTask);
			}

			@Override
			public void onQuit(OfflineDownloadTask offlineDownloadTask) {
				Logger.logInfo("onQuitslaver id="
						+ offlineDownloadTask.getTaskId() + ", path="
						+ offlineDownloadTask.getTargetFile().getAbsolutePath());
			}

			@Override
			public void onProgress(
					OfflineDownloadTask offlineDownloadTask) {
			}

			@Override
			public void onError(OfflineDownloadTask offlineDownloadTask,
					DownloadException error) {
				Logger.logThrowable(error, "onFailed response code="
						+ offlineDownloadTask.getHttpCode() + ", slaver id="
						+ offlineDownloadTask.getTaskId() + ", path="
						+ offlineDownloadTask.getTargetFile().getAbsolutePath());
				// A retried slave keeps its object and id, so its map entry stays valid.
				if (retryPolicy.shouldRetry(offlineDownloadTask)) {
					startSlave(offlineDownloadTask);
				} else {
					onSlaveFailed(offlineDownloadTask);
				}
			}
		});
		slave.setRangeStart(start);
		slave.setRangeEnd(end);
		return slave;
	}

	private int nextSlaveId() {
		this.slaveCounter += 1;
		return this.slaveCounter;
	}

	/**
	 * Runs on the slave's thread under the slaves lock. The slave whose success leaves every
	 * mapped slave finished does the merge.
	 */
	private void onSlaveSuccess(OfflineDownloadTask offlineDownloadTask) {
		synchronized (this.slaves) {
			// Files are merged only once every slave has finished.
			offlineDownloadTask.setFinished(true);
			// With one part the slave wrote filePath directly, so success only needs a non-empty
			// file. If the file is empty, completed stays false and the finished slave is no
			// longer active, so monitorProgress stops and reports onFailed.
			if(this.partPaths.length == 1){
				File file = new File(this.filePath);
				if(file.exists() && file.length() > 0){
					 this.slaves.clear();
					 this.completed = true;
					 this.statusMessage = "no need combined for one part";
					 Logger.logInfo("combineFileIfSuccess end width on part");
				} else {
					this.completed = false;
					this.error = DownloadException.createWithMessage("one part error", this.error);
                    Logger.logFormat("combineFileIfSuccess end width on part error");
				}
			   return;
			}
			
			boolean success = true;
			Iterator<OfflineDownloadTask> iterator = this.slaves.values()
					.iterator();
			while (iterator.hasNext()) {
				OfflineDownloadTask next = iterator.next();
				if (!next.isFinished()) {
					success = false;
					break;
				}
			}
			if (success) {
				// Clearing slaves and setting completed both end monitorProgress's loop.
				boolean combinedResult = combineFiles(this.filePath,
						this.partPaths);
				this.slaves.clear();
				this.completed = combinedResult;
				if (!combinedResult) {
					this.error = DownloadException.createWithMessage("combine error", this.error);
				}
				this.statusMessage = "combined with result=" + combinedResult;
				Logger.logInfo("combineFileIfSuccess end, result="
						+ combinedResult);
			}
		}
	}

	/**
	 * An existing non-empty destPath is taken as already merged. Otherwise part0 becomes destPath
	 * and the write position moves onto its last byte. Middle parts add all but their last byte
	 * and the last part is copied whole, dropping one byte at each join. For example, parts of
	 * 251, 251, 251 and 250 bytes give 250+250+250+250 = 1000 bytes.
	 */
	private boolean combineFiles(String destPath, String[] srcPaths) {
		boolean result = false;
		if (!StringUtils.isEmpty(destPath) && !StringUtils.isEmpty(srcPaths)) {
			final File destFile = new File(destPath);

			try {
				if (destFile.exists() && destFile.length() > 0) {
					result = true;
				} else {
					new File(srcPaths[0]).renameTo(destFile);
					RandomAccessFile raf = new RandomAccessFile(destFile, "rw");
					final long sourceLength = destFile.length();
					if (sourceLength > 0) {
						// A FileChannel from a RandomAccessFile shares its position, so the
						// transfers below start at this offset.
						raf.seek(sourceLength - 1);
					}

					final FileChannel fileChannel = raf.getChannel();

					for (int loop = 1; loop < srcPaths.length; loop++) {

						final File sourceFile = new File(srcPaths[loop]);
						final FileInputStream fis = new FileInputStream(sourceFile);
						final FileChannel inChannel = fis.getChannel();

						if (loop == srcPaths.length - 1) {
							inChannel.transferTo(0, inChannel.size(),
									fileChannel);
						} else {
							inChannel.transferTo(0, inChannel.size() - 1,
									fileChannel);
						}

						fis.close();
						inChannel.close();
						FileUtils.deleteFile(sourceFile);
					}

					raf.close();
					fileChannel.close();

					// Part 0 was renamed and the others were deleted in the loop, so this removes
					// only leftovers.
					deleteParts(srcPaths);
					result = true;
				}
			} catch (Exception e) {
				Logger.logThrowable(e, "combineFile error");
			}
		}
		return result;
	}

	private void deleteParts(String[] partPaths) {
		if (partPaths != null) {
			for (int i = 0; i < partPaths.length; i++) {
				FileUtils.deleteFile(new File(partPaths[i]));
			}
		}
	}

	/**
	 * Runs on the slave's thread once the retry policy gives up on it.
	 */
	private void onSlaveFailed(OfflineDownloadTask offlineDownloadTask) {
		boolean allFailed = true;
		String message = "";
		synchronized (this.slaves) {
			// The failure is total only when every slave has failed for good; the loop stops at
			// the first slave that has not, so message collects errors only up to that slave.
			offlineDownloadTask.setFailed(true);
			Iterator<OfflineDownloadTask> iterator = this.slaves.values()
					.iterator();
			while (iterator.hasNext()) {
				OfflineDownloadTask next = iterator.next();
				if(next.getError() != null){
				    message += next.getError().describe() + ";\n";
				}
				
				if (!next.isFailed()) {
					allFailed = false;
					break;
				}
			}
			
			// The error carries the codes of the slave that just failed. If other slaves remain,
			// this one counts as inactive but not finished, so no merge happens and
			// monitorProgress ends with onFailed once the rest stop.
			this.error = DownloadException.createWithCodes(offlineDownloadTask.getHttpCode(), 
			        offlineDownloadTask.getError().getErrorCode(), message);
			if (allFailed) {
				this.slaves.clear();
				this.completed = false;
				Logger.logFormat("all slaver failed, error message=" + message);
			}
		}
	}

	private void startSlave(OfflineDownloadTask task) {
		// Keeps nextSlaveId above ids of slaves it starts; a retried slave also passes here and
		// keeps its id.
		if(task.getTaskId() > this.slaveCounter){
			this.slaveCounter = task.getTaskId();
		}
		this.executor.execute(task);
	}

	// 循环检查分片状态并通知下载进度，结束后回调取消、成功或失败
	private void monitorProgress() {
		Logger.logInfo("start sampling.");
        // Polls every 300 ms until completion, cancellation, or no slave that is neither finished
        // nor failed. Clearing slaves on success, total failure or cancel also ends the loop.
        // Cancel is reported before success.
        while (!this.completed && !this.cancelled && hasActiveSlave()) {
			notifyProgress();
            SystemClock.sleep(300L);
		}
		Logger.logInfo("end sampling finished="
				+ this.completed);

		// If the loop ended with no active slave and nothing set completed, onFailed gets the last
		// stored error. That is EMPTY_EXCEPTION when nothing replaced it.
		if (this.cancelled) {
			if(this.listener != null){
				this.listener.onCancel(this);
			}
		} else if(this.completed){
			if(this.listener != null){
				this.listener.onSuccess(this);
			}
		} else {
			if(this.listener != null){
				this.listener.onFailed(this, this.error);
			}
		}
	}

	private boolean hasActiveSlave() {
		synchronized (this.slaves) {
			boolean has = false;
			// An empty map, as left by clear(), means no active slave and stops the poll.
			if (this.slaves.size() > 0) {
				Iterator<OfflineDownloadTask> iterator = this.slaves.values()
						.iterator();
				while (iterator.hasNext()) {
					OfflineDownloadTask next = iterator.next();
					if (!(next.isFinished() || next.isFailed())) {
						has = true;
						break;
					}
				}
			}

			return has;
		}
	}

	private void notifyProgress() {
		float progressPercent;
		long progress;
		long total;
		synchronized (this.slaves) {
			progress = 0;
			total = 0;
			// Sums only parts whose slave is still mapped, so after a clear both sums are 0. The
			// percentage is used only for the log.
			for (int i = 0; i < this.slaveIds.length; i++) {
				OfflineDownloadTask slave = this.slaves.get(this.slaveIds[i]);
				if (slave != null) {
					total += slave.getTotalLength();
					progress += slave.getDownloadedLength();
				}
			}

			progressPercent = total > 0 ? (float) progress / total : 0;
		}

		if (this.listener != null) {
			this.listener.onProgress(this, total, progress);
		}

		Logger.logValue("notifyProgress" + " progressPercent="
				+ progressPercent + ", progress=" + progress + ", total="
				+ total);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Flags the master and cancels slaves under the lock. run's start loop then stops adding
	 * slaves, and monitorProgress ends with onCancel.
	 */
	public void cancel() {
		synchronized(this.slaves){
			this.cancelled = true;
			Iterator<OfflineDownloadTask> iterator = this.slaves.values()
					.iterator();
			while (iterator.hasNext()) {
				OfflineDownloadTask next = iterator.next();
				if (next != null) {
					next.cancel();
				}
			}
			this.slaves.clear();
		}
	}
	
	public Listener getListener(){
		return this.listener;
	}

	
	public String getFilePath(){
		return this.filePath;
	}
	
	public DownloadManager.DownloadMeta getFileInfo(){
		return this.fileInfo;
	}
	
	public String getUrl(){
		return this.url;
	}
	
	public String getStatusMessage(){
		return this.statusMessage;
	}
	
	public DownloadException getError(){
	    return this.error;
	}
}
