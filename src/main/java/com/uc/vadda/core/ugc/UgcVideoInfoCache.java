/*
 * Keeps a single file-backed store of unfinished video infos in two lists. Entries with cacheFlag
 * 0 go in one list and are looked up by numeric id; entries with any other cacheFlag go in the
 * other and are looked up by video path. The single instance loads the file once when created.
 * saveToStorage writes both lists back as one JSON array, so on the next load cacheFlag decides
 * which list each entry joins. The add, remove, find and per-user getter methods synchronize on
 * the instance, and both file operations take an exclusive lock on the storage file.
 */
package com.uc.vadda.core.ugc;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.util.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class UgcVideoInfoCache {

    private List<UgcVideoInfo> cachedVideoInfos;
    private List<UgcVideoInfo> tempVideoInfos;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built cache.
     */
    private static volatile UgcVideoInfoCache instance = null;

    private File storageFile;

    private UgcVideoInfoCache() {

        // The path is the configured value with "selfie" appended directly; this code adds no
        // separator.
        storageFile = new File(AppConfig.readValue("gPathUgc") + "selfie");

        cachedVideoInfos = new ArrayList<>();
        tempVideoInfos = new ArrayList<>();

        loadFromStorage();
    }

    public static UgcVideoInfoCache getInstance() {
        if (instance == null) {
            synchronized (UgcVideoInfoCache.class) {
                if (instance == null) {
                    instance = new UgcVideoInfoCache();
                }
            }
        }

        return instance;
    }

    private void loadFromStorage() {
        FileLock lock = null;
        RandomAccessFile file = null;
        byte[] data = new byte[0];
        try {
            // Mode "rw" creates an empty file when none exists, so a first run reads zero bytes.
            file = new RandomAccessFile(storageFile, "rw");
            FileChannel fc = file.getChannel();
            // Blocks until it holds an exclusive lock on the file, so a writer that also takes the
            // lock cannot interleave with this read.
            lock = fc.lock();
            // Reads the whole file at once; the length is cast to int.
            data = new byte[(int) file.length()];
            file.read(data);

            List<UgcVideoInfo> list = JsonUtils.fromJsonArray(new String(data), UgcVideoInfo.class);
            cachedVideoInfos.clear();
            for (UgcVideoInfo ugcVideoInfo : list) {
                // Entries are dropped when the path is null, the file is missing or no larger than
                // 1024 bytes, or the state is STATE_SUCCESS; saveToStorage writes only the lists,
                // so the next save removes those entries from the file.
                if (ugcVideoInfo.videoPath == null) {
                    continue;
                }
                File fileVideo = new File(ugcVideoInfo.videoPath);
                if(fileVideo.exists() && fileVideo.length() > 1024) {
                    // For the logged-in user's own entries, the ticket and nickname are refreshed
                    // from the current login.
                    if (LoginManager.isLoggedIn() && TextUtils.equals(LoginManager.getCurrentUser().getUid(), ugcVideoInfo.uid)) {
                        ugcVideoInfo.ticket = LoginManager.getCurrentUser().getTicket();
                        ugcVideoInfo.nickName = LoginManager.getCurrentUser().getNickname();
                    }

                    if (ugcVideoInfo.state != UgcVideoInfo.STATE_SUCCESS) {
                        // Every kept entry is set to STATE_FAILED on load.
                        ugcVideoInfo.state = UgcVideoInfo.STATE_FAILED;
                        // A nonzero cacheFlag sends the entry to the temp list and zero sends it
                        // to the cached list, matching the values addTemp and addCached set.
                        if (ugcVideoInfo.cacheFlag != 0) {
                            tempVideoInfos.add(ugcVideoInfo);
                        } else {
                            cachedVideoInfos.add(ugcVideoInfo);
                        }
                    }
                }
            }
            Logger.logTagged(this, "readFromStorage mUgcVideoInfos.size=" + cachedVideoInfos.size());
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "readFromStorage error", e);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ignored) {}
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {}
            }
        }
    }

    public void saveToStorage() {
        FileOutputStream out = null;
        FileLock lock = null;
        try {
            // Opening the stream replaces the file's contents; the new array holds the cached
            // entries followed by the temp entries.
            out = new FileOutputStream(storageFile);
            FileChannel fc = out.getChannel();
            lock = fc.lock();

            List<UgcVideoInfo> list = new ArrayList<>();
            list.addAll(cachedVideoInfos);
            list.addAll(tempVideoInfos);
            out.write(JsonUtils.toJson(list).getBytes());
            out.flush();
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "saveToStorage error", e);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ignored) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {}
            }
        }
    }

    public synchronized boolean containsId(UgcVideoInfo ugcVideoInfo) {
        // Ids of 0 or below never count as present, matching addCached, which refuses them.
        return ugcVideoInfo != null && ugcVideoInfo.id > 0 && findById(ugcVideoInfo.id) != null;
    }

    public synchronized boolean containsPath(UgcVideoInfo ugcVideoInfo) {
        return ugcVideoInfo != null && findByPath(ugcVideoInfo.videoPath) != null;
    }

    public synchronized boolean addCached(UgcVideoInfo ugcVideoInfo) {
        boolean result = false;
        // Example: adding an info with id 5 when id 5 is already cached leaves the list unchanged,
        // resets that entry's cacheFlag to 0 and returns false.
        if (ugcVideoInfo != null && ugcVideoInfo.id > 0) {
            UgcVideoInfo temp = findById(ugcVideoInfo.id);
            if (temp == null) {
                ugcVideoInfo.cacheFlag = 0;
                result = cachedVideoInfos.add(ugcVideoInfo);
            } else {
                temp.cacheFlag = 0;
            }
        }
        return result;
    }

    public synchronized boolean addTemp(UgcVideoInfo ugcVideoInfo) {
        boolean result = false;
        if (ugcVideoInfo != null) {
            // Duplicates are judged by video path within the temp list only; a null or empty path
            // never matches, so such an info is always added.
            UgcVideoInfo temp = findByPath(ugcVideoInfo.videoPath);
            if (temp == null) {
                ugcVideoInfo.cacheFlag = 1;
                result = tempVideoInfos.add(ugcVideoInfo);
            } else {
                temp.cacheFlag = 1;
            }
        }
        return result;
    }

    public synchronized void removeTemp(UgcVideoInfo ugcVideoInfo) {
        if (ugcVideoInfo != null) {
            // The flag is set to the other list's value (0 here, 1 in removeCached); List.remove
            // finds the entry by equals.
            ugcVideoInfo.cacheFlag = 0;
            tempVideoInfos.remove(ugcVideoInfo);
        }
    }

    public synchronized void removeCached(UgcVideoInfo ugcVideoInfo) {
        if (ugcVideoInfo != null) {
            ugcVideoInfo.cacheFlag = 1;
            cachedVideoInfos.remove(ugcVideoInfo);
        }
    }

    /**
     * Returns a new list of the cached entries whose uid equals the current user's; it is empty
     * when no user is logged in.
     */
    public synchronized List<UgcVideoInfo> getCachedForCurrentUser() {
        List<UgcVideoInfo> list = new ArrayList<>();
        if (LoginManager.isLoggedIn()) {
            for (int i = 0; i < cachedVideoInfos.size(); i++) {
                if (cachedVideoInfos.get(i).uid.equals(LoginManager.getCurrentUser().getUid())) {
                    list.add(cachedVideoInfos.get(i));
                }
            }
        }
        return list;
    }

    public synchronized List<UgcVideoInfo> getTempForCurrentUser() {
        List<UgcVideoInfo> list = new ArrayList<>();
        if (LoginManager.isLoggedIn()) {
            for (int i = 0; i < tempVideoInfos.size(); i++) {
                if (tempVideoInfos.get(i).uid.equals(LoginManager.getCurrentUser().getUid())) {
                    list.add(tempVideoInfos.get(i));
                }
            }
        }
        return list;
    }

    /**
     * Searches only the cached list, while findByPath searches only the temp list.
     */
    public synchronized UgcVideoInfo findById(int id) {
        for (int i = 0; i < cachedVideoInfos.size(); i++) {
            UgcVideoInfo item = cachedVideoInfos.get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public synchronized UgcVideoInfo findByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        for (int i = 0; i < tempVideoInfos.size(); i++) {
            UgcVideoInfo item = tempVideoInfos.get(i);
            if (path.equals(item.videoPath)) {
                return item;
            }
        }
        return null;
    }
}
