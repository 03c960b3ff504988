/*
 * Describes one piece of music, filled either from a MediaStore row by LocalMusicLoader or from a
 * server record by fromJson. For server records, the local file path is built from the title
 * inside MusicRepository's default directory.
 */
package com.uc.vadda.core.ugc;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.ui.ugc.record.config.BannerConfig;

/**
 * 本地、在线两种音乐信息实体
 */
public class MusicItem implements Serializable {

    public String title;
    public String artist;
    public String path;
    public String poster = "";
    public int remoteId;
    public int localId;
    public String displayName;
    public int duration;
    public int flags;
    public String url;
    public BannerConfig category;
    public int recommendLevel;
    public long fileSize;
    public long addedTime;
    public long startPosition;

    public int position;


    /**
     * Missing keys give 0 or "" through the opt methods. duration arrives in seconds and is stored
     * in milliseconds, so 215 becomes 215000.
     */
    public static MusicItem fromJson(JSONObject jsonObject) {
        MusicItem item = new MusicItem();
        item.remoteId = jsonObject.optInt("id");
        item.title = jsonObject.optString("title");
        item.artist = jsonObject.optString("singer");
        item.poster = jsonObject.optString("poster");
        item.url = jsonObject.optString("url");
        item.fileSize = jsonObject.optLong("filesize");
        item.duration = jsonObject.optInt("duration") * 1000;
        item.path = pathInDir(ServiceLocator.get(MusicRepository.class).getDefaultDir(), item.title);
        item.recommendLevel = jsonObject.optInt("recommend");
        item.startPosition = jsonObject.optLong("start_pos");
        return item;
    }

    /**
     * Keeps the result inside dir. When the canonical path of dir/name does not lie under dir's
     * canonical path, or canonicalization throws, only the last component of name is used, so the
     * name "../x.mp3" yields dir/x.mp3.
     */
    private static String pathInDir(String dir, String name) {
        String path = dir + File.separator + name;
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            // fall through to the plain file name
        }
        return dir + File.separator + new File(name).getName();
    }
}
