/*
 * Builds the network request for one page of the discover feed and turns its response into a
 * UgcPageResult of FeedState rows. parseFeed decrypts the data field and maps each section: a
 * "latest" section becomes one row holding its videos, an "activity" section becomes an optional
 * header row plus one row per activity. parse runs parseFeed and, when the page has status 1, next
 * equal to 2 and at least one row, replaces the locally cached discover feed with the raw response
 * text.
 */
package com.uc.vadda.ui.ugc.discover;

import android.text.TextUtils;

import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.db.dao.FeedCacheManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcTextInfo;
import com.uc.vadda.ui.ugc.UgcPageResult;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.AesCipher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFeedRequest extends RequestTask {
    public static DiscoverFeedRequest createRequest(int loadType, int page, ResultListener listener) {
        // page is sent as a parameter with apiver fixed at 4, and loadType goes into the config
        // through setCacheHours; the request is only built here, and the caller must call execute
        // on it.
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("apiver", 4);
        params.addIntParam("page", page);
        final RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcDiscoverV2Path))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(loadType)
                .setMethod(2)
                .setListener(listener);

        return new DiscoverFeedRequest(config);
    }

    public DiscoverFeedRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseJson) throws JSONException {
        ParsedResult result = parseFeed(responseJson);
        // An empty or failed page never replaces the cache, so the previously cached copy survives
        // it.
        if (result.status == 1 && result.next == 2) {
            if (result.data != null && ((UgcPageResult) result.data).items != null && !((UgcPageResult) result.data).items.isEmpty()) {
                FeedCacheManager.getInstance().replaceFeed(PageRoutes.PageName.UGCVideoDiscover.toString(),
                        1, responseJson);                  // 替换本地缓存
            }
        }
        return result;
    }

    public static ParsedResult<UgcPageResult> parseFeed(String responseJson) throws JSONException {
        ParsedResult<UgcPageResult> parseResult = new ParsedResult<>();
        UgcPageResult result = new UgcPageResult();
        List<FeedState> feedList = new ArrayList<>();
        List<UgcTextInfo> hashTagList = new ArrayList<UgcTextInfo>();
        JSONObject response = new JSONObject(responseJson);
        String abtag = "";
        // Any status other than the string "1", including a missing one, yields status 0 with next
        // and data left unset.
        if (!"1".equals(response.optString("status"))) {
            parseResult.status = 0;
        } else {
            parseResult.status = 1;
            if (response.has("abtag")) {
                abtag = response.optString("abtag");
            }
            parseResult.next = response.optInt("next");
            String data = response.optString("data");
            if (!TextUtils.isEmpty(data)) {
                // data arrives encrypted and is decrypted before JSON parsing; if the text is
                // empty before or after decryption, no sections are parsed and items ends up an
                // empty list.
                data = AesCipher.decrypt(data);
            }
            if (!TextUtils.isEmpty(data)) {
                // Malformed JSON or a non-object element throws JSONException, which propagates
                // out of parseFeed and parse.
                JSONArray responseArrary = new JSONArray(data);
                for (int i = 0; i < responseArrary.length(); ++i) {
                    JSONObject hashtagObject = responseArrary.getJSONObject(i);
                    String type = hashtagObject.optString("type");
                    String title = hashtagObject.optString("title");
                    int showHeader = hashtagObject.optInt("show_header");
                    String moreParam = hashtagObject.optString("more_param");
                    if ("latest".equals(type)) {
                        // FeedState fields carry section data: pageSize holds next, sessionId the
                        // title, errorCode the show_header flag, errorMsg more_param, and
                        // totalPages the row kind that DiscoverAdapter uses as view type.
                        FeedState state = new FeedState();
                        state.setPageSize(parseResult.next);
                        state.setSessionId(title);
                        state.errorCode = showHeader;
                        state.errorMsg = moreParam;
                        state.setTotalPages(0);
                        JSONArray array = hashtagObject.optJSONArray("list");
                        if (array != null) {
                            List<UgcVideo> videos = new ArrayList<>();
                            for (int j = 0; j < array.length(); ++j) {
                                UgcVideo item = UgcUtils.parseFeedItem(abtag, array.optJSONObject(j));
                                if (item != null) {
                                    videos.add(item);
                                }
                            }
                            // A latest section whose list parses to no videos adds no row at all.
                            if (videos.size() > 0) {
                                state.setVideos(videos);
                                feedList.add(state);
                            }
                        }
                    } else if ("activity".equals(type)) {
                        // A kind-3 header row is placed ahead of the section's activity rows only
                        // when show_header is 1; it is given no videos.
                        if (showHeader == 1) {
                            FeedState dummy = new FeedState();
                            dummy.setPageSize(parseResult.next);
                            dummy.setTotalPages(3);
                            dummy.setSessionId(title);
                            dummy.errorCode = showHeader;
                            dummy.errorMsg = moreParam;
                            feedList.add(dummy);
                        }
                        JSONArray arrays = hashtagObject.optJSONArray("list");
                        if (arrays != null) {
                            for (int j = 0; j < arrays.length(); ++j) {
                                JSONObject activityObject = arrays.getJSONObject(j);
                                if (activityObject != null) {
                                    // Each activity object becomes its own kind-1 row; rows from
                                    // one section share the title, flag and more_param.
                                    FeedState state = new FeedState();
                                    List<UgcVideo> videos = new ArrayList<>();
                                    state.setVideos(videos);
                                    state.setPageSize(parseResult.next);
                                    state.setSessionId(title);
                                    state.errorCode = showHeader;
                                    state.errorMsg = moreParam;
                                    state.setTotalPages(1);
                                    // offset holds videos_total and the public total field holds
                                    // users_total; each keeps FeedState's default when its key is
                                    // absent.
                                    if (activityObject.has("videos_total")) {
                                        int totalNum = activityObject.optInt("videos_total");
                                        state.setOffset(totalNum);
                                    }
                                    if (activityObject.has("users_total")) {
                                        int users = activityObject.optInt("users_total");
                                        state.total = users;
                                    }
                                    if (activityObject.has("videos_list")) {
                                        JSONArray videos_array = activityObject.optJSONArray("videos_list");
                                        if (videos_array != null) {
                                            // At most the first three entries of videos_list are
                                            // parsed: a list of five yields indexes 0, 1 and 2,
                                            // and entries that parse to null are skipped, so fewer
                                            // than three may remain.
                                            for (int k = 0; k < videos_array.length() && k < 3; ++k) {
                                                UgcVideo subVideo = UgcUtils.parseFeedItem(abtag, videos_array.optJSONObject(k));
                                                if (subVideo != null) {
                                                    videos.add(subVideo);
                                                }
                                            }
                                        }
                                    }
                                    // The activity object itself is parsed as a video, appended
                                    // after the sub-videos and also stored as lastVideo; if it
                                    // does not parse, the row is still added without it.
                                    UgcVideo parent = UgcUtils.parseFeedItem(abtag, activityObject);
                                    if (parent != null) {
                                        state.setLastVideo(parent);
                                        videos.add(parent);
                                    }
                                    feedList.add(state);
                                }
                            }
                        }
                    }
                }
            }

            // items keeps rows in response order, with each header row directly before its
            // activity rows.
            result.items = feedList;
            result.tags = hashTagList;
            parseResult.data = result;
        }
        return parseResult;
    }
}
