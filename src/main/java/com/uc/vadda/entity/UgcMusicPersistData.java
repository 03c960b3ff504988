/*
 * Stored music record whose JSON payload becomes one MusicItem; musicType tells online music from
 * music picked from local storage.
 */
package com.uc.vadda.entity;

import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.util.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class UgcMusicPersistData extends AbstractPersistData<MusicItem> {

	
	//1 为在线   2 为用户手机本地选取的音乐
	public static final int MUSIC_TYPE_ONLINE = 1;
	public static final int MUSIC_TYPE_LOCAL = 2;
	
	public int musicType ;
	public int onlineId;
	public int localId;
	
	@Override
	public List<MusicItem> convertToList(JSONObject obj) {
		// Both list conversions return null, so only convertToEntity yields data.
		return null;
	}

	@Override
	public List<MusicItem> convertToList() {
		return null;
	}

	@Override
	public MusicItem convertToEntity() {
		// The record's database id is copied into addedTime on the parsed item.
		MusicItem item = JsonUtils.fromJson(jsonDatas, MusicItem.class);
		item.addedTime = dbId;
		return item;
	}

}
