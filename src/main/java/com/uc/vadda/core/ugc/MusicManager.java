/*
 * Serves music for video creation from three sources: tracks on the device, online tabs, searches
 * and banner lists, and a database of music the user has used. Local tracks and tabs are cached in
 * lists locked on themselves and returned as copies. Network results are decrypted with AesCipher
 * and delivered as UgcVideoEvent posts on EventBus, not as return values. Items carry flags 1 for
 * online and 2 for local, which addMusic uses to choose the database key.
 */
package com.uc.vadda.core.ugc;

import android.text.TextUtils;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.database.UgcMusicDao;
import com.uc.vadda.database.UgcMusicDaoImpl;
import com.uc.vadda.database.manager.DbManager;
import com.uc.vadda.entity.UgcMusicPersistData;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicManager implements MusicRepository {
	private LocalMusicLoader musicListLoader;
	/**
	 * Device tracks filtered to existing files; it is also the lock for refreshLocalMusic and the
	 * readers of this list.
	 */
	private List<MusicItem> localMusicList;
	/**
	 * Online tabs, replaced in full by each successful fetchTabs response.
	 */
	private List<TabInfo> onlineCategoryList;
	private File musicDirectory = new File(AppConfig.readValue("gPathUgc") + "music");
	/**
	 * Time of the last local scan, used by getMusicList and searchMusic to decide when to scan
	 * again.
	 */
	private long lastRefreshTime;

	public MusicManager() {
		musicDirectory.mkdirs();
		localMusicList = new ArrayList<>();
		onlineCategoryList = new ArrayList<>();
		musicListLoader = new LocalMusicLoader(BaseApplication.getAppContext(), 5000L);
		refreshAsync();
	}

	/**
	 * Runs in the background: local music is refreshed first, then the tab list is fetched through
	 * fetchTabs.
	 */
	private void refreshAsync() {
		TaskScheduler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				refreshLocalMusic();
				fetchTabs();
			}
		});
	}

	@Override
	public void fetchTabs() {
		RequestParams params = RequestParams.createDefault();
		String url = ApiUrls.buildConfiguredUrl(ApiUrls.MUSIC_TABS);
		HttpManager.getInstance().postAsync(url, params,
				new HttpManager.ResponseHandler() {
					@Override
					public void onError(HttpException e) {
						Logger.logTaggedWithThrowable(this, "error", e);
					}

					@Override
					public boolean onData(String result) {
						try {
							JSONObject rootObject = new JSONObject(result);
							synchronized (onlineCategoryList) {
								int status = rootObject.optInt("status");
								if (status == 1) {
									String jsonData = rootObject.optString("data");
									jsonData = AesCipher.decrypt(jsonData);
									JSONArray array = new JSONArray(jsonData);
									synchronized (onlineCategoryList) {
										onlineCategoryList.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = array.optJSONObject(i);
											TabInfo tabInfo = TabInfo.fromJson(obj);
											onlineCategoryList.add(tabInfo);
										}
									}
								}
							}
						} catch (JSONException e) {
							Logger.logTaggedWithThrowable(this, "error", e);
						}
						return false;
					}
				});
	}

	@Override
	public List<TabInfo> getTabs() {
		List<TabInfo> result = new ArrayList<>();
		synchronized (onlineCategoryList) {
			result.addAll(onlineCategoryList);
		}
		return result;
	}

	@Override
	public List<MusicItem> getMusicList() {
		List<MusicItem> result = new ArrayList<>();
		if (System.currentTimeMillis() - lastRefreshTime > 3 * 60 * 1000) {
			TaskScheduler.getInstance().post(new Runnable() {
				@Override
				public void run() {
					refreshLocalMusic();
				}
			});
		}
		synchronized (localMusicList) {
			result.addAll(localMusicList);
		}
		return result;
	}

	@Override
	public void searchOnlineMusic(String query, int page, int pageSize) {
		RequestParams params = RequestParams.createDefault();
		params.addUrlParam("query", query);
		params.addIntParam("page", page);
		params.addIntParam("pagesize", pageSize);

		String url = ApiUrls.buildConfiguredUrl(ApiUrls.MUSIC_SEARCH);
		HttpManager.getInstance().postAsync(url, params, new HttpManager.ResponseHandler() {
			@Override
			public void onError(HttpException e) {
				Logger.logTaggedWithThrowable(this, "error", e);
				EventBus.getDefault().post(new UgcVideoEvent(11));
			}

			@Override
			public boolean onData(String result) {
				try {
					JSONObject rootObject = new JSONObject(result);
					int status = rootObject.optInt("status");
					int next = rootObject.optInt("next");
					if (status == 1) {
						String jsonData = rootObject.optString("data");
						jsonData = AesCipher.decrypt(jsonData);
						JSONObject musicObject = new JSONObject(jsonData);
						JSONArray searchArray = musicObject.optJSONArray("search");
						JSONArray recommendArray = musicObject.optJSONArray("recommend");
						List<MusicItem> searchList = new ArrayList<>();
						if (searchArray != null && searchArray.length() > 0) {
							for (int i = 0; i < searchArray.length(); i++) {
								JSONObject obj = searchArray.optJSONObject(i);
								MusicItem item = MusicItem.fromJson(obj);
								// Online search results are marked position 0 and flags 1, the
								// same values as recommended items.
								item.position = 0;
								item.flags = 1;
								searchList.add(item);
							}
						}
						List<MusicItem> recommendList = new ArrayList<>();
						if (recommendArray != null && recommendArray.length() > 0) {
							for (int i = 0; i < recommendArray.length(); i++) {
								JSONObject obj = recommendArray.optJSONObject(i);
								MusicItem item = MusicItem.fromJson(obj);
								item.position = 0;
								item.flags = 1;
								recommendList.add(item);
							}
						}
						UgcVideoEvent event = new UgcVideoEvent(12);
						event.setItems(searchList, recommendList, next);
						EventBus.getDefault().post(event);
					}
				} catch (Exception e) {
					Logger.logTaggedWithThrowable(this, "error", e);
					EventBus.getDefault().post(new UgcVideoEvent(11));
				}
				return false;
			}
		});
	}

	@Override
	public List<MusicItem> searchMusic(String query) {
		List<MusicItem> result = new ArrayList<>();
		if (query != null) {
			if (System.currentTimeMillis() - lastRefreshTime > 30 * 1000) {
				refreshLocalMusic();
			}
			if (localMusicList != null) {
				List<MusicItem> snapshot;
				synchronized (localMusicList) {
					snapshot = new ArrayList<>(localMusicList);
				}
				// refreshLocalMusic stores tracks in reverse loader order, so walking backwards
				// gives results in the loader's order.
				for (int i = snapshot.size() - 1; i >= 0; i--) {
					MusicItem item = snapshot.get(i);
					if (item.title != null && item.title.toLowerCase().contains(query.toLowerCase())) {
						result.add(item);
					} else if (item.displayName != null && item.displayName.toLowerCase().contains(query.toLowerCase())) {
						result.add(item);
					} else if (item.artist != null && item.artist.toLowerCase().contains(query.toLowerCase())) {
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	@Override
	public String getDefaultDir() {
		return musicDirectory.getAbsolutePath();
	}

	/**
	 * Scans device music and keeps only tracks whose file exists, marking them position 0 and
	 * flags 2; a null loader result keeps the old list. It returns the shared list itself.
	 */
	public List<MusicItem> refreshLocalMusic() {
		synchronized (localMusicList) {
			lastRefreshTime = System.currentTimeMillis();
			List<MusicItem> result = musicListLoader.queryLocalMusic();
			if (result != null) {
				localMusicList.clear();
				for (int i = result.size() - 1; i >= 0; i--) {
					MusicItem item = result.get(i);
					if (FileUtils.fileExists(item.path)) {
						item.position = 0;
						item.flags = 2;
						localMusicList.add(item);
					}
				}
			}
			return localMusicList;
		}
	}

	@Override
	public boolean addMusic(MusicItem item) {
		UgcMusicPersistData data = new UgcMusicPersistData();
		data.jsonDatas = JsonUtils.toJson(item);
		if (item.flags == 2) {
			getMusicDao().deleteByLocalId(item.localId);
			data.localId = item.localId;
			data.musicType = item.flags;
		} else if (item.flags == 1) {
			getMusicDao().deleteByOnlineId(item.remoteId);
			data.onlineId = item.remoteId;
			data.musicType = item.flags;
		} else {
			return false;
		}
		return getMusicDao().insert(data);
	}

	@Override
	public boolean removeMusic(MusicItem item) {
		// Uses the item's addedTime as the row key for the delete.
		return getMusicDao().deleteByDbId(item.addedTime);
	}

	@Override
	public List<MusicItem> getUsedMusicPage(int offset, int size) {
		List<UgcMusicPersistData> data = getMusicDao().queryPage(offset, size);
		List<MusicItem> result = new ArrayList<>();
		if (!StringUtils.isEmpty(data)) {
			for (UgcMusicPersistData musicData : data) {
				MusicItem item = musicData.convertToEntity();
				if (item.position == 0) {
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public List<MusicItem> searchUsedMusic(String keyword) {
		// Matches the keyword through searchByJson and returns every hit, with no position filter.
		List<UgcMusicPersistData> data = getMusicDao().searchByJson(keyword);
		List<MusicItem> result = new ArrayList<>();
		if (!StringUtils.isEmpty(data)) {
			for (UgcMusicPersistData persistData : data) {
				MusicItem item = persistData.convertToEntity();
				result.add(item);
			}

		}
		return result;
	}

	@Override
	public void fetchBannerMusic(int bannerId, String bannerName, int page, int pageSize) {
		RequestParams params = RequestParams.createDefault();
		params.addIntParam("id", bannerId);
		params.addUrlParam("ac_name", bannerName);
		params.addIntParam("page", page);
		params.addIntParam("pagesize", pageSize);

		String url = ApiUrls.buildConfiguredUrl(ApiUrls.MUSIC_TAB_MUSIC);
		HttpManager.getInstance().postAsync(url, params,
				new HttpManager.ResponseHandler() {
					@Override
					public void onError(HttpException e) {
						Logger.logTaggedWithThrowable(this, "error", e);
						EventBus.getDefault().post(new UgcVideoEvent(14));
					}

					@Override
					public boolean onData(String result) {
						try {
							JSONObject rootObject = new JSONObject(result);
							int status = rootObject.optInt("status");
							int next = rootObject.optInt("next");
							if (status == 1) {
								String jsonData = rootObject.optString("data");
								jsonData = AesCipher.decrypt(jsonData);
								JSONObject musicTabObject = new JSONObject(jsonData);
								String title = musicTabObject.optString("title");
								String tabImg = musicTabObject.optString("img");
								JSONArray musicArray = musicTabObject.optJSONArray("music");
								List<MusicItem> musicTabList = new ArrayList<>();
								if (musicArray != null && musicArray.length() > 0) {
									for (int i = 0; i < musicArray.length(); i++) {
										JSONObject obj = musicArray.optJSONObject(i);
										MusicItem item = MusicItem.fromJson(obj);
										// Banner tracks are marked position 2, so getUsedMusicPage
										// leaves them out if they are stored.
										item.position = 2;
										item.flags = 1;
										musicTabList.add(item);
									}
								}
								UgcVideoEvent event = new UgcVideoEvent(13);
								event.setItems(musicTabList, null, next);
								event.setTag(tabImg);
								event.setSource(title);
								EventBus.getDefault().post(event);
							}
						} catch (Exception e) {
							Logger.logTaggedWithThrowable(this, "error", e);
							EventBus.getDefault().post(new UgcVideoEvent(14));
						}
						return false;
					}
				});
	}

	@Override
	public String toMusicTag(String title) {
		if (TextUtils.isEmpty(title)) {
			return null;
		} else {
			Pattern p = Pattern.compile("[^0-9a-zA-Z\\_]");
			Matcher m = p.matcher(title);
			if (m.find()) {
				title = m.replaceAll("");
			}
			return title;
		}
	}

	private UgcMusicDao getMusicDao() {
		// The DAO is fetched from DbManager on each call and not cached here.
		return (UgcMusicDao) DbManager.getMapper(UgcMusicDaoImpl.class);
	}
}
