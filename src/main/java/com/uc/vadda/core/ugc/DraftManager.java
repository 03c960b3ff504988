/*
 * Keeps the list of saved video drafts for the app, backed by a JSON config file and a folder of
 * draft media files. At first use the singleton reads the config, trying the DraftVideoInfo0205,
 * 0226, 0305 and 0312 layouts before plain DraftVideoInfo, keeps only entries whose video file
 * still exists, and then rebuilds drafts from unclaimed files in the draft folder. getDrafts,
 * deleteDraft and saveDraftsToStorage lock on draftVideos, and each change through deleteDraft or
 * saveDraft rewrites the whole config file.
 */
package com.uc.vadda.core.ugc;

import android.text.TextUtils;

import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DraftManager {
	/**
	 * In-memory draft list; it also serves as the lock object for the methods that read, prune or
	 * persist it.
	 */
	private final List<DraftVideoInfo> draftVideos;
	/**
	 * JSON array of every draft, rewritten in full by saveDraftsToStorage.
	 */
	private File draftConfigFile = new File(AppConfig.readValue("gPathUgc") + "draft_config");
	/**
	 * Holds draft media files named "<flag>.<ext>", where ext is vdraft, icache or acc.
	 */
	private File draftDirectory= new File(AppConfig.readValue("gPathUgc") + "draft");
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private volatile static DraftManager instance = null;

	private DraftManager() {
		// Created before loading, because loadDraftsFromStorage lists this folder to find
		// unclaimed files.
		this.draftDirectory.mkdirs();
		this.draftVideos = new ArrayList<>();
		this.loadDraftsFromStorage();
	}

	public static DraftManager getInstance() {
		if (instance == null) {
			synchronized (DraftManager.class) {
				// Checked again inside the lock so two threads racing past the first check build
				// only one instance.
				if (instance == null) {
					instance = new DraftManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Fills draftVideos from the config file plus any unclaimed media files; an error at any step
	 * is logged, and drafts added before it stay loaded.
	 */
	private void loadDraftsFromStorage() {
		List<DraftVideoInfo> recoveryDraftList = null;
		FileInputStream inputStream = null;

		try {
			String cacheStr = "";
			if (this.draftConfigFile.exists()) {
				inputStream = new FileInputStream(this.draftConfigFile);
				// Reads the whole file in a single read sized by available(); a missing file
				// leaves cacheStr empty, so every parser below gets an empty string.
				byte[] configContent = new byte[inputStream.available()];
				inputStream.read(configContent);
				cacheStr = new String(configContent);
			}
			// Each recoverDraftsFor method returns null on a parse failure or an empty result, so
			// the next layout is tried only when the one before yields nothing.
			recoveryDraftList = this.recoverDraftsFor0205(cacheStr);

			if (recoveryDraftList == null || recoveryDraftList.size() == 0) {
				recoveryDraftList = this.recoverDraftsFor0226(cacheStr);
			}

			if (recoveryDraftList == null || recoveryDraftList.size() == 0) {
				recoveryDraftList = this.recoverDraftsFor0305(cacheStr);
			}

			if (recoveryDraftList == null || recoveryDraftList.size() == 0) {
				recoveryDraftList = this.recoverDraftsFor0312(cacheStr);
			}

			if (recoveryDraftList == null || recoveryDraftList.size() == 0) {
				try {
					recoveryDraftList = JsonUtils.fromJsonArray(cacheStr, DraftVideoInfo.class);
				} catch (Exception e) {
					Logger.logTaggedWithThrowable(this, "readDraftInfoFromStorage parse error", e);
				}
			}

			if (recoveryDraftList == null) {
				recoveryDraftList = new ArrayList<>();
			}

			// Begins as every file in the draft folder; the files that drafts or uploads claim are
			// removed, and what is left is rebuilt into drafts.
			File[] serializedFiles = this.draftDirectory.listFiles();
			Set<String> draftFileList = new HashSet<>();
			if (serializedFiles != null && serializedFiles.length > 0) {
				for (File f : serializedFiles) {
					draftFileList.add(f.getAbsolutePath());
				}
			}

			// The base for new cover names; adding 1 per draft keeps names unique, e.g. now=1000
			// gives 1001.icache and then 1002.icache.
			long now = System.currentTimeMillis();
			for (DraftVideoInfo info : recoveryDraftList) {
				if (TextUtils.isEmpty(info.path)) {
					continue;
				}
				File file = new File(info.path);
				// Drafts whose video is missing or 1024 bytes or smaller are dropped and not saved
				// back.
				if (!file.exists() || file.length() <= 1024) continue;

				if (info.imagePath == null) {
					now += 1;
					info.imagePath = this.draftDirectory.getAbsolutePath() + File.separator + String.valueOf(now) + ".icache";
				}

				this.draftVideos.add(info);
				// Removing the video, cover and audio paths stops buildDraftsFromFiles from
				// creating a second draft for the same files.
				draftFileList.remove(file.getAbsolutePath());
				draftFileList.remove(info.imagePath);
				draftFileList.remove(info.aacFilePath);
			}

			// Cover images of this user's uploads that have not reached STATE_SUCCESS are kept out
			// of rebuilding, so they do not show up as drafts.
			List<UgcVideoInfo> list = UgcVideoInfoCache.getInstance().getCachedForCurrentUser();
			for (UgcVideoInfo info : list) {
				if (info.state == UgcVideoInfo.STATE_SUCCESS) continue;
				draftFileList.remove(info.coverImagePath);
			}

			List<DraftVideoInfo> missedInfoList = buildDraftsFromFiles(draftFileList);
			if (missedInfoList != null && missedInfoList.size() > 0) {
				this.draftVideos.addAll(missedInfoList);
			}

			Logger.logTagged(this,"readDraftInfoFromStorage mDraftVideos.size=" + this.draftVideos.size());
		} catch (Exception e) {
			Logger.logTaggedWithThrowable(this, "readDraftInfoFromStorage error", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Groups files by the name part before the first dot and makes one draft per group, e.g.
	 * 123.vdraft and 123.icache become one draft with path and imagePath set.
	 */
	private List<DraftVideoInfo> buildDraftsFromFiles(Set<String> files) {
		List<DraftVideoInfo> recoveryList = new ArrayList<>();
		Map<String, DraftVideoInfo> filesInfoMap = new HashMap<>();

		for (String filePath : files) {
			if (TextUtils.isEmpty(filePath)) continue;

			File file = new File(filePath);
			// Files under 1024 bytes are skipped; a path that no longer exists has length 0, so it
			// is skipped too.
			if (file.length() < 1024) continue;

			// A name with no dot makes substring throw, which ends the caller's loading in its
			// catch block.
			String flag = file.getName().substring(0, file.getName().indexOf("."));
			DraftVideoInfo info = filesInfoMap.get(flag);
			if (info == null) {
				info = new DraftVideoInfo();
			}

			if (file.getName().contains(".icache")) {
				info.imagePath = filePath;
			}

			if (file.getName().contains(".acc")) {
				info.aacFilePath = filePath;
			}

			// Only a .vdraft file sets path, duration and source; a group with no .vdraft file
			// gets a draft with a null path.
			if (file.getName().contains(".vdraft")) {
				info.path = filePath;
				try {
					// The duration is read from the file itself, and any failure leaves the field
					// at its default.
					info.duration = new VideoDurationReader(filePath).getDuration();
				} catch (Throwable e) {
					// no duration info
				}
				info.source = "record";
			}
			filesInfoMap.put(flag, info);
		}
		if (filesInfoMap.size() > 0) {
			recoveryList.addAll(filesInfoMap.values());
		}
		return recoveryList;
	}

	/**
	 * Parses the string as DraftVideoInfo0205 entries and converts each one to DraftVideoInfo; it
	 * returns null on an exception or an empty list, which tells the caller to try the next
	 * layout.
	 */
	private List<DraftVideoInfo> recoverDraftsFor0205(String cacheStr) {
		try {
			List<DraftVideoInfo0205> toRecoverList = JsonUtils.fromJsonArray(cacheStr, DraftVideoInfo0205.class);
			if (toRecoverList != null && toRecoverList.size() > 0) {
				List<DraftVideoInfo> recoveryList = new ArrayList<>();
				for (int i = 0; i < toRecoverList.size(); i++) {
					recoveryList.add(toRecoverList.get(i).toDraftVideoInfo(toRecoverList.get(i)));
				}
				return recoveryList;
			}
		} catch (Exception e) {
			Logger.logTaggedWithThrowable(this, "recoverFor0205 error", e);
		}
		return null;
	}

	/**
	 * Does the same as recoverDraftsFor0205, using the DraftVideoInfo0226 layout.
	 */
	private List<DraftVideoInfo> recoverDraftsFor0226(String cacheStr) {
		try {
			List<DraftVideoInfo0226> toRecoverList = JsonUtils.fromJsonArray(cacheStr, DraftVideoInfo0226.class);
			if (toRecoverList != null && toRecoverList.size() > 0) {
				List<DraftVideoInfo> recoveryList = new ArrayList<>();
				for (int i = 0; i < toRecoverList.size(); i++) {
					recoveryList.add(toRecoverList.get(i).toDraftVideoInfo(toRecoverList.get(i)));
				}
				return recoveryList;
			}
		} catch (Exception e) {
			Logger.logTaggedWithThrowable(this, "recoverFor0226 error", e);
		}
		return null;
	}

	/**
	 * Does the same as recoverDraftsFor0205, using the DraftVideoInfo0305 layout.
	 */
	private List<DraftVideoInfo> recoverDraftsFor0305(String cacheStr) {
		try {
			List<DraftVideoInfo0305> toRecoverList = JsonUtils.fromJsonArray(cacheStr, DraftVideoInfo0305.class);
			if (toRecoverList != null && toRecoverList.size() > 0) {
				List<DraftVideoInfo> recoveryList = new ArrayList<>();
				for (int i = 0; i < toRecoverList.size(); i++) {
					recoveryList.add(toRecoverList.get(i).toDraftVideoInfo(toRecoverList.get(i)));
				}
				return recoveryList;
			}
		} catch (Exception e) {
			Logger.logTaggedWithThrowable(this, "recoverFor0305 error", e);
		}
		return null;
	}

	/**
	 * Does the same as recoverDraftsFor0205, using the DraftVideoInfo0312 layout.
	 */
	private List<DraftVideoInfo> recoverDraftsFor0312(String cacheStr) {
		try {
			List<DraftVideoInfo0312> toRecoverList = JsonUtils.fromJsonArray(cacheStr, DraftVideoInfo0312.class);
			if (toRecoverList != null && toRecoverList.size() > 0) {
				List<DraftVideoInfo> recoveryList = new ArrayList<>();
				for (int i = 0; i < toRecoverList.size(); i++) {
					recoveryList.add(toRecoverList.get(i).toDraftVideoInfo(toRecoverList.get(i)));
				}
				return recoveryList;
			}
		} catch (Exception e) {
			Logger.logTaggedWithThrowable(this, "recoverFor0312 error", e);
		}
		return null;
	}

	/**
	 * Writes the whole draft list as one JSON array under the list lock, so no other locked change
	 * can happen in the middle of the write.
	 */
	private void saveDraftsToStorage() {
		synchronized (this.draftVideos) {
			FileOutputStream outputStream = null;
			try {
				// Deleting and recreating the file means the new JSON replaces the old content
				// entirely.
				this.draftConfigFile.delete();
				this.draftConfigFile.createNewFile();
				byte[] buffer = JsonUtils.toJson(this.draftVideos).getBytes();
				outputStream = new FileOutputStream(this.draftConfigFile);
				outputStream.write(buffer);
				outputStream.flush();
			} catch (Exception e) {
				Logger.logTaggedWithThrowable(this, "saveDraftInfoToStorage error", e);
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}
	}

	/**
	 * Returns a copy, so callers can change the result without touching draftVideos.
	 */
	public List<DraftVideoInfo> getDrafts() {
		List<DraftVideoInfo> drafts = new ArrayList<>();

		synchronized (this.draftVideos) {
			// 如果草稿列表中的草稿对应文件被删了，就把草稿从列表中移除
			if (this.draftVideos.size() > 0) {
				// Walks backwards so that removing index i does not shift the entries still to be
				// checked.
				for (int i = this.draftVideos.size() - 1; i >= 0; i--) {
					String videoPath = this.draftVideos.get(i).path;
					if (!FileUtils.hasContent(videoPath)) {
						this.draftVideos.remove(i);
					}
				}
			}
			// 取草稿列表
			drafts.addAll(this.draftVideos);
		}

		return drafts;
	}

	/**
	 * Matches on the video path and removes the first match only; the config is saved only when
	 * something was removed.
	 */
	public boolean deleteDraft(DraftVideoInfo info) {
		boolean deleted = false;

		if (info == null) return false;

		synchronized (this.draftVideos) {
			int idx = 0;
			while (idx < this.draftVideos.size()) {
				if (info.path != null && info.path.equals(this.draftVideos.get(idx).path)) {
					// The files deleted are the ones named by the passed info, not those of the
					// stored entry.
					FileUtils.deleteFile(info.path);
					FileUtils.deleteFile(info.imagePath);
					FileUtils.deleteFile(info.aacFilePath);
					this.draftVideos.remove(idx);
					deleted = true;
					break;
				}
				idx++;
			}
		}

		if (deleted) {
			this.saveDraftsToStorage();
		}

		return deleted;
	}

	public String getDraftDirectory() {
		return this.draftDirectory.getAbsolutePath();
	}

	/**
	 * Adds a new draft or updates an existing one, then saves the full list.
	 */
	public void saveDraft(DraftVideoInfo info) {
		if (info == null || info.path == null) return;
		info.createTime = System.currentTimeMillis();
		// The id comes from the path's hash, so a second save of the same path updates that entry
		// and does not add a duplicate.
		info.id = info.path.hashCode();

		DraftVideoInfo tempInfo = null;
		for (int i = 0; i < this.draftVideos.size(); ++i) {
			if (info.id == this.draftVideos.get(i).id) {
				tempInfo = this.draftVideos.get(i);
				break;
			}
		}

		if (tempInfo == null) {
			this.draftVideos.add(info);
		} else {
			// The stored object is updated in place, so lists already returned by getDrafts also
			// see the change.
			tempInfo.copyFrom(info);
		}

		this.saveDraftsToStorage();
	}
}
