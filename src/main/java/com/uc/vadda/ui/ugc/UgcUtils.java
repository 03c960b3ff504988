/*
 * Static helpers for the user-generated video screens: they turn server JSON into feed, user,
 * follow, search and topic objects, keep RecyclerView-backed video lists in step with updates,
 * pick playback and cover URLs, and report what the user has seen. Most response parsers share one
 * shape: a "status" of "1" means success, the "data" string is passed through AesCipher.decrypt
 * before being read as JSON, and the outcome travels back in a ParsedResult with status, next page
 * and data. Feed parsing funnels each item through parseFeedItem, which relies on the media URL,
 * name list and watermark helpers. preloadVideos later reads those media URLs back through
 * pickQualityUrl. Static state is shared between calls: the network-to-quality map loaded when the
 * class initialises, the preload switch set by registerPreloadSwitch, the codec flag from
 * checkCodecSupport, and cached pixel sizes used by reportExposure.
 */
package com.uc.vadda.ui.ugc;

import android.content.Context;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.garbeto.media.codec.VideoEncoderFactory;
import com.garbeto.media.configuration.VideoConfiguration;
import com.uc.vadda.R;
import com.uc.vadda.api.request.VideoShowRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.AppGlobals;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.User;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.mediaplayer.preload.PreloadTaskManager;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.operate.ItemRange;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.operate.ResultCallback;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.SectionData;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.AsyncTaskRunner;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.NumberFormatUtils;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.widgets.item.UgcVideoItemCallback;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UgcUtils {
    /**
     * Completion hook that the list helpers below call once their change to the list and adapter
     * has been applied; syncLikeCountInList calls it from onPostExecute, after the background
     * step.
     */
    public interface Callback2 {
        void onFinished();
    }

    /**
     * Maps a network label ("4G", "3G" or "WIFI") to a quality name. It stays null until
     * loadQualityConfig gets a non-empty JSON array, and pickQualityUrl falls back to fixed
     * defaults when it is null or lacks the key.
     */
    public static Map<String, String> qualityMap;
    /**
     * Pixel values for reportExposure, filled lazily; zero means not yet measured, so each is
     * computed once from the application context and then reused.
     */
    private static int dp24Px = 0;
    private static int screenHeight = 0;
    /**
     * Screen y of the list's top edge, refreshed on every reportExposure call and used to measure
     * how much of the top rows is hidden above the list.
     */
    private static int listTopY;
    /**
     * Set only by registerPreloadSwitch's callback; until that callback reports success,
     * preloadVideos does nothing.
     */
    private static boolean preloadEnabled = false;

    /**
     * Twelve placeholder colour resources that getCoverColor cycles through by list position.
     */
    private static final int coverColors[] = {R.color.ugc_default_video_cover_color1, R.color.ugc_default_video_cover_color2
        , R.color.ugc_default_video_cover_color3, R.color.ugc_default_video_cover_color4, R.color.ugc_default_video_cover_color5
        , R.color.ugc_default_video_cover_color6, R.color.ugc_default_video_cover_color7, R.color.ugc_default_video_cover_color8
        , R.color.ugc_default_video_cover_color9, R.color.ugc_default_video_cover_color10, R.color.ugc_default_video_cover_color11
        , R.color.ugc_default_video_cover_color12};

    static {
        // Reads the quality config once when the class is first used, so pickQualityUrl has server
        // values without an explicit init call; loadQualityConfig can be called again later to
        // replace the map.
        loadQualityConfig(AppConfig.readValue("select_quality_by_network"));
    }

    /**
     * Picks a colour by position modulo 12, e.g. position 13 gives the second colour. A negative
     * position gives a negative Java remainder, the array access throws, and the catch returns the
     * first colour instead.
     */
    public static int getCoverColor(int pos) {
        try {
            return coverColors[pos % coverColors.length];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coverColors[0];
    }

    /**
     * Cached result of the hardware encoder probe; isCodecSupported reloads it from preferences
     * once a probe has been recorded.
     */
    private static boolean codecSupported = false;

    /**
     * Runs the encoder probe at most once per install: the "media_codec_support_stated" preference
     * guards it, and after a probe both that flag and the outcome are stored. Before the guard,
     * the stored outcome (default true) is loaded, so calls after the first still leave the static
     * flag at the recorded value.
     */
    public static void checkCodecSupport() {
        codecSupported = SharedPrefsHelper.getBoolean("ugc_support_record", true);
        boolean stated = SharedPrefsHelper.getBoolean("media_codec_support_stated", false);
        if (!stated) {
            String reason;
            // Surface-input encoders need API 18 or higher; older systems are recorded as
            // unsupported with the reason "System" and no probe is made.
            if (Build.VERSION.SDK_INT >= 18) {
                MediaCodec mediaCodec = null;
                try {
                    // Builds a real surface encoder at preview size and high bitrate. Success or
                    // any Throwable decides the flag, and the Throwable's text becomes the reason
                    // logged below.
                    mediaCodec = VideoEncoderFactory.createSurfaceEncoder(new VideoConfiguration.Builder().setSize(MediaConstants.PREVIEW_WIDTH, MediaConstants.PREVIEW_HEIGHT).setBps(MediaConstants.BITRATE_HIGH).build());
                    codecSupported = true;
                    reason = "support";
                } catch (Throwable throwable) {
                    reason = throwable.toString();
                    codecSupported = false;

                    // The separate "isSupportCodec" preference makes this failure event fire only
                    // the first time a probe fails on this device.
                    boolean isSupportCodec = SharedPrefsHelper.getBoolean("isSupportCodec", true);
                    if (isSupportCodec) {
                        Analytics.getInstance().logEvent("ugc_device_support_codec", "support", "false"
                            , "brand", Build.BRAND, "model", Build.MODEL);
                        SharedPrefsHelper.putBoolean("isSupportCodec", false);
                    }
                } finally {
                    // The probe encoder is only a test, so it is released whether or not the probe
                    // succeeded; errors from release are swallowed so they can't change the
                    // result.
                    if (mediaCodec != null) {
                        try {
                            mediaCodec.release();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } else {
                codecSupported = false;
                reason = "System";
            }

            // One detailed event per probe with device fields and the reason; then the guard and
            // the outcome are stored so this block doesn't run again.
            Analytics.getInstance().logEvent("ugc_device_support_codec", "action", "support_codec_detail"
                , "support", codecSupported, "brand", Build.BRAND, "model", Build.MODEL, "sys_release", Build.VERSION.RELEASE
                , "fingerprint", Build.FINGERPRINT, "reason", reason);
            SharedPrefsHelper.putBoolean("media_codec_support_stated", true);
            SharedPrefsHelper.putBoolean("ugc_support_record", codecSupported);
        }
    }

    /**
     * Answers without probing. Before any probe is recorded it guesses from the API level (18 and
     * up counts as supported); afterwards it returns the stored outcome, defaulting to false, and
     * refreshes the static cache with it.
     */
    public static boolean isCodecSupported() {
        boolean stated = SharedPrefsHelper.getBoolean("media_codec_support_stated", false);
        if (!stated) {
            if (Build.VERSION.SDK_INT >= 18) {
                return true;
            }
            return false;
        } else {
            codecSupported = SharedPrefsHelper.getBoolean("ugc_support_record", false);
        }
        return codecSupported;
    }

    /**
     * Parses one feed page into a FeedState. A status other than "1" returns status 0 with no
     * data; otherwise paging and session fields are copied, the encrypted "data" array is
     * decrypted, and each element goes through parseFeedItem with the page's abtag. Each kept
     * video is stamped with the page cursor as its tag and the next URL as its category;
     * reportExposure later reads those back to build its feedIds and categorys strings.
     */
    public static ParsedResult<FeedState> parseFeedPage(String jsonBody) throws JSONException {
        ParsedResult<FeedState> parsedResult = new ParsedResult<FeedState>();
        JSONObject jsonResp = new JSONObject(jsonBody);
        // Status is compared as a string, and optString turns a numeric 1 into "1", so either form
        // counts as success.
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
            return parsedResult;
        }
        parsedResult.status = 1;
        // Empty string when the response has no abtag, so every video from this page gets "" as
        // extra A rather than null.
        String abTag = "";
        if (jsonResp.has("abtag")) {
            abTag = jsonResp.optString("abtag");
        }
        // "next" is stored twice: on the result for the caller's paging and as the FeedState page.
        parsedResult.next = jsonResp.optInt("next");
        FeedState feedState = new FeedState();
        feedState.setPage(jsonResp.optInt("next"));
        if (jsonResp.has("title"))
            feedState.setSessionId(jsonResp.optString("title"));
        if (jsonResp.has("total"))
            feedState.total = jsonResp.optInt("total");
        feedState.setCursor(jsonResp.optString("reco_id"));
        feedState.setNextUrl(jsonResp.optString("cdata"));
        feedState.setProgress(jsonResp.optDouble("show_ratio"));

        String data = jsonResp.optString("data");
        // Data is decrypted only when present; if decryption yields an empty string, the second
        // check skips the list and no videos are set on the FeedState here.
        if (!TextUtils.isEmpty(data)) {
            data = AesCipher.decrypt(data);
        }
        if (!TextUtils.isEmpty(data)) {
            List<UgcVideo> videoList = new ArrayList<UgcVideo>();
            JSONArray array = new JSONArray(data);
            JSONObject obj;
            UgcVideo video;
            // Elements that aren't objects come back null from optJSONObject, which parseFeedItem
            // returns as null, so they are dropped; unknown item types are dropped the same way.
            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                video = parseFeedItem(abTag, obj);
                if (video != null) {
                    video.setTag(feedState.getCursor());
                    video.setCategory(feedState.getNextUrl());
                    videoList.add(video);
                }
            }
            feedState.setVideos(videoList);
        }
        parsedResult.data = feedState;

        return parsedResult;
    }

    /**
     * Same envelope as parseFeedPage but "data" holds one encrypted object. It is parsed with an
     * empty abtag and gets no tag or category, and data stays null when the payload is empty or
     * the item type is unknown.
     */
    public static ParsedResult<UgcVideo> parseSingleFeedItem(String jsonBody) throws JSONException {
        ParsedResult<UgcVideo> parsedResult = new ParsedResult<UgcVideo>();
        JSONObject jsonResp = new JSONObject(jsonBody);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
            return parsedResult;
        }
        parsedResult.status = 1;
        String data = jsonResp.optString("data");
        if (!TextUtils.isEmpty(data)) {
            data = AesCipher.decrypt(data);
        }
        if (!TextUtils.isEmpty(data)) {
            parsedResult.data = parseFeedItem("", new JSONObject(data));
        }
        return parsedResult;
    }

    /**
     * Variant of parseFeedPage that returns just the video list, with reco_id as each video's tag
     * and cdata as its category. A successful response yields a list in every case, empty when
     * there is no data.
     */
    public static ParsedResult<List<UgcVideo>> parseFeedList(String jsonBody) throws JSONException {
        ParsedResult<List<UgcVideo>> parsedResult = new ParsedResult<List<UgcVideo>>();
        JSONObject jsonResp = new JSONObject(jsonBody);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
            return parsedResult;
        }
        String abTag = "";
        if (jsonResp.has("abtag")) {
            abTag = jsonResp.optString("abtag");
        }
        parsedResult.status = 1;
        parsedResult.next = jsonResp.optInt("next");
        String recoId = jsonResp.optString("reco_id");
        String cdata = jsonResp.optString("cdata");

        String data = jsonResp.optString("data");
        if (!TextUtils.isEmpty(data)) {
            data = AesCipher.decrypt(data);
        }
        List<UgcVideo> videoList = new ArrayList<UgcVideo>();
        if (!TextUtils.isEmpty(data)) {
            JSONArray array = new JSONArray(data);
            JSONObject obj;
            UgcVideo video;
            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                video = parseFeedItem(abTag, obj);
                if (video != null) {
                    video.setTag(recoId);
                    video.setCategory(cdata);
                    videoList.add(video);
                }
            }
        }
        parsedResult.data = videoList;

        return parsedResult;
    }

    /**
     * Only the status is read and data is never set, so callers learn just success (1) or failure
     * (0).
     */
    public static ParsedResult<UGCFollow> parseFollowResult(String jsonBody) throws JSONException {
        JSONObject jsonResp = new JSONObject(jsonBody);
        ParsedResult<UGCFollow> parsedResult = new ParsedResult<UGCFollow>();
        String status = jsonResp.optString("status");
        if ("1".equals(status)) {
            parsedResult.status = 1;
        } else {
            parsedResult.status = 0;
        }
        return parsedResult;
    }

    /**
     * Decrypts the data array and maps each element through parseUserFollow; isFollower is passed
     * on as the follow flag for entries that carry no "follow_flag". Null elements are skipped,
     * and a successful response with no data gives an empty list.
     */
    public static ParsedResult<List<UGCFollow>> parseFollowList(String jsonBody, boolean isFollower) throws JSONException {
        JSONObject jsonResp = new JSONObject(jsonBody);
        ParsedResult<List<UGCFollow>> parsedResult = new ParsedResult<List<UGCFollow>>();
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            parsedResult.next = jsonResp.optInt("next");

            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            List<UGCFollow> uGCFollows = new ArrayList<UGCFollow>();
            if (!TextUtils.isEmpty(data)) {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    UGCFollow f = parseUserFollow(obj, isFollower);
                    if (f != null) {
                        uGCFollows.add(f);
                    }
                }
            }
            parsedResult.data = uGCFollows;
        }
        return parsedResult;
    }

    /**
     * Decrypts "data" as a single object and builds the user detail through parseUserDetail; data
     * stays null when the payload is empty.
     */
    public static ParsedResult<UGCUserDetail> parseUserDetailResponse(String jsonBody) throws JSONException {
        JSONObject jsonResp = new JSONObject(jsonBody);
        ParsedResult<UGCUserDetail> parsedResult = new ParsedResult<>();
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            parsedResult.next = jsonResp.optInt("next");

            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            if (!TextUtils.isEmpty(data)) {
                parsedResult.data = parseUserDetail(new JSONObject(data));
            }
        }
        return parsedResult;
    }

    /**
     * A null or empty uid (nobody logged in) becomes "0", so callers get a non-empty id in every
     * case.
     */
    public static String getLocalUid() {
        String uid = LoginManager.getUid();
        return TextUtils.isEmpty(uid) ? "0" : uid;
    }

    /**
     * Login responses differ from the other parsers: a failing status keeps its own integer value,
     * with errmsg or "" as the message, so the caller can tell error codes apart.
     */
    public static ParsedResult<User> parseUserLogin(String strResp) throws JSONException {
        JSONObject jsonObj = new JSONObject(strResp);
        ParsedResult<User> result = new ParsedResult<>();
        String status = jsonObj.optString("status");
        if (!"1".equals(status)) {
            // A status that isn't numeric makes Integer.valueOf throw NumberFormatException, an
            // unchecked exception that passes straight to the caller.
            result.status = Integer.valueOf(status);
            if (jsonObj.has("errmsg"))
                result.message = jsonObj.optString("errmsg");
            else
                result.message = "";
            return result;
        }
        result.status = 1;
        String uid = jsonObj.optString("uid");
        String ticket = jsonObj.optString("ticket");
        String nickname = jsonObj.optString("nickname");
        String avatarUrl = jsonObj.optString("avatar_url");
        String gender = jsonObj.optString("gender");
        String identityType = jsonObj.optString("identity_type");
        String bio = jsonObj.optString("biography");
        User user = new User(uid, ticket, nickname, avatarUrl, gender, identityType, bio);
        user.birthday = jsonObj.optString("birthday");
        // Hometown keys are walked so only those present are copied: country gives id, code and
        // name, province and city give id and name, and other keys are ignored.
        if (jsonObj.has("hometown")) {
            JSONObject hometown = jsonObj.optJSONObject("hometown");
            if (hometown != null) {
                Iterator<String> itl = hometown.keys();
                while (itl.hasNext()) {
                    String key = itl.next();
                    if ("country".equals(key)) {
                        JSONObject countryObj = hometown.optJSONObject("country");
                        if (countryObj != null) {
                            user.countryId = countryObj.optString("id");
                            user.countryCode = countryObj.optString("code");
                            user.countryName = countryObj.optString("name");
                        }
                    } else if ("province".equals(key)) {
                        JSONObject provinceObj = hometown.optJSONObject("province");
                        if (provinceObj != null) {
                            user.provinceId = provinceObj.optString("id");
                            user.provinceName = provinceObj.optString("name");
                        }
                    } else if ("city".equals(key)) {
                        JSONObject cityObj = hometown.optJSONObject("city");
                        if (cityObj != null) {
                            user.cityId = cityObj.optString("id");
                            user.cityName = cityObj.optString("name");
                        }
                    }
                }
            }
        }
        result.data = user;
        return result;
    }

    /**
     * Builds one list entry from a feed item object, chosen by "type" (missing means "video"): a
     * full video with media, name-list and watermark data, a webview or operation card with basic
     * fields, or a hashtag card via parseHashtagItem. Null input, an empty type or an unknown type
     * return null, which each caller treats as skip. Shared optional fields, the abtag and the
     * "hashtags" list are then applied to whichever entry was built.
     */
    public static UgcVideo parseFeedItem(String abTag, JSONObject videoObj) throws JSONException {
        if (videoObj == null)
            return null;

        String type;
        if (videoObj.has("type"))
            type = videoObj.getString("type");
        else
            type = "video";

        if (TextUtils.isEmpty(type))
            return null;

        UgcVideo video = null;

        switch (type) {
            case "video":
                // Positional constructor, so argument order must match UgcVideo's constructor when
                // fields are added; the optional merge, follow and support keys default to "" or 0
                // when absent.
                video = new UgcVideo(videoObj.optString("id")
                    , videoObj.optString("title"), videoObj.optString("view_num"), videoObj.optString("share_num"), videoObj.optString("like_num")
                    , videoObj.optString("uploader_name"), videoObj.optString("uploader_uid"), videoObj.optString("uploader_utdid")
                    , videoObj.optString("uploader_poster"), videoObj.optString("share_url"), videoObj.optString("share_msg")
                    , videoObj.optString("poster"), videoObj.optString("url"), videoObj.optString("s"), videoObj.optString("like_flag")
                    , videoObj.optInt("poster_width"), videoObj.optInt("poster_height"), videoObj.optString("create_time")
                    , videoObj.has("follow_flag") ? videoObj.optInt("follow_flag") : 0, videoObj.optString("comment_num")
                    , videoObj.has("merge_video_id") ? videoObj.optString("merge_video_id") : "", videoObj.has("merge_video_uid") ? videoObj.optString("merge_video_uid") : ""
                    , videoObj.has("merge_video_url") ? videoObj.optString("merge_video_url") : "", videoObj.has("merge_lrc_url") ? videoObj.optString("merge_lrc_url") : ""
                    , videoObj.has("support_merge") ? videoObj.optInt("support_merge") : 0);
                // "media_urls" entries become Hashtag objects whose name is the rate and whose id
                // is the URL; preloadVideos and pickQualityUrl read them back in that form.
                video.hashtags = parseMediaUrls(videoObj.optJSONArray("media_urls"));
                // Both duet lists are plain string arrays stored as UgcRecord titles; an absent or
                // empty array gives null, not an empty list.
                video.setRelatedVideos(parseHashtagNames(videoObj.optJSONArray("duet_at_list")));
                video.setPopularVideos(parseHashtagNames(videoObj.optJSONArray("duet_hashtag_list")));
                // "wm_urls" uses the same rate/url shape as media_urls; pickWatermarkUrl later
                // looks for the "mp4_sd_wm" rate among these.
                video.setAttributes(parseWatermarkUrls(videoObj.optJSONArray("wm_urls")));

                if (videoObj.has("debug_string"))
                    video.ugcId = videoObj.optString("debug_string");
                video.sourceType = videoObj.has("ipl666") ? videoObj.optInt("ipl666") : 0;
                break;
            // Webview cards carry only id, link, poster and title; operation cards below add share
            // URL and message.
            case "webview":
                video = new UgcVideo();
                video.setId(videoObj.optString("id"));
                video.setUrl(videoObj.optString("url"));
                video.setPoster(videoObj.optString("poster"));
                video.setTitle(videoObj.optString("title"));
                video.setPosterWidth(videoObj.optInt("poster_width"));
                video.setPosterHeight(videoObj.optInt("poster_height"));
                break;
            case "operation":
                video = new UgcVideo();
                video.setId(videoObj.optString("id"));
                video.setUrl(videoObj.optString("url"));
                video.setPoster(videoObj.optString("poster"));
                video.setTitle(videoObj.optString("title"));
                video.setPosterWidth(videoObj.optInt("poster_width"));
                video.setPosterHeight(videoObj.optInt("poster_height"));
                video.setShareUrl(videoObj.optString("share_url"));
                video.setShareMsg(videoObj.optString("share_msg"));
                break;
            case "hashtag":
                video = parseHashtagItem(videoObj);
                break;
            default:
                return null;
        }

        // type is copied for each kind, so preloadVideos and buildCoverUrl can tell real videos
        // from cards by it.
        video.type = type;
        if (videoObj.has("subscript"))
            video.description = videoObj.getString("subscript");
        // getInt throws JSONException when the value can't be read as a number, and that exception
        // leaves the whole page parser.
        if (videoObj.has("sticky"))
            video.duration = videoObj.getInt("sticky");
        if (videoObj.has("is_official"))
            video.position = videoObj.getInt("is_official");

        // 用来记录当前feed页的ABtag
        video.setExtraA(abTag);
        // The zipper string and the abtag set as extra A are what reportVisibleVideos joins into
        // its "zippers" and "abtags" fields.
        if (videoObj.has("zipper"))
            video.setExtraB(videoObj.optString("zipper"));

        // Each hashtag object becomes a UGCSearchEntity with is_music 1 read as true; null
        // elements are skipped and the list is stored through setComments.
        if (videoObj.has("hashtags")) {
            JSONArray videoHashTagsArray = videoObj.optJSONArray("hashtags");
            if (videoHashTagsArray != null) {
                List<UGCSearchEntity> videoHashTags = new ArrayList<>();
                for (int j = 0; j < videoHashTagsArray.length(); j++) {
                    JSONObject hashTagJSON = videoHashTagsArray.optJSONObject(j);
                    if (hashTagJSON != null) {
                        videoHashTags.add(new UGCSearchEntity(hashTagJSON.optString("type")
                            , hashTagJSON.optString("tag"), hashTagJSON.optString("id")
                            , hashTagJSON.optString("url"), hashTagJSON.optInt("is_music") == 1));
                    }
                }
                video.setComments(videoHashTags);
            }
        }
        return video;
    }

    /**
     * Fills a hashtag card: hashtag text, brief, icon URL and the video and user totals go into
     * generic UgcVideo fields, and the "host" object fills a VideoDetail stored as mergeInfo.
     * "host" is read with getJSONObject, so a card without it throws JSONException out through
     * parseFeedItem; the same holds for "bgmusic" when that key exists but isn't an object.
     */
    public static UgcVideo parseHashtagItem(JSONObject videoObj) throws JSONException {
        UgcVideo video = new UgcVideo();
        video.setId(videoObj.optString("id"));
        video.setTitle(videoObj.optString("title"));
        video.setShareUrl(videoObj.optString("share_url"));
        video.setShareMsg(videoObj.optString("share_msg"));

        video.coverUrl = videoObj.optString("hashtag");
        video.avatarUrl = videoObj.optString("brief");
        video.nickname = videoObj.optString("spec_icon_url");
        video.state = videoObj.optInt("videos_total");
        video.setLikeNum(videoObj.optString("like_total"));
        video.version = videoObj.optInt("users_total");
        // Poster fields are set only when present, leaving UgcVideo's own values otherwise.
        if (videoObj.has("poster"))
            video.setPoster(videoObj.optString("poster"));
        if (videoObj.has("poster_width"))
            video.setPosterWidth(videoObj.optInt("poster_width"));
        if (videoObj.has("poster_height"))
            video.setPosterHeight(videoObj.optInt("poster_height"));
        JSONObject hostObj = videoObj.getJSONObject("host");
        UgcVideo.VideoDetail mergeInfo = new UgcVideo.VideoDetail();
        mergeInfo.url = hostObj.optString("user_id");
        mergeInfo.quality = hostObj.optString("nickname");
        mergeInfo.codec = hostObj.optString("identity");
        mergeInfo.format = hostObj.optString("avatar_url");
        mergeInfo.width = hostObj.optInt("follow_num");
        mergeInfo.height = hostObj.optInt("followed_num");
        // A host follow_flag of 1 is stored as true in the hd flag; any other value or a missing
        // key gives false.
        mergeInfo.hd = 1 == hostObj.optInt("follow_flag");
        video.mergeInfo = mergeInfo;
        video.setMergeVideoId(videoObj.optString("merge_video_id"));
        video.setMergeVideoUrl(videoObj.optString("merge_video_url"));
        // The merge_lrc_url value is stored as the merge status message.
        video.setMergeStatusMsg(videoObj.optString("merge_lrc_url"));

        video.setRelatedVideos(parseHashtagNames(videoObj.optJSONArray("duet_at_list")));
        video.setPopularVideos(parseHashtagNames(videoObj.optJSONArray("duet_hashtag_list")));

        if (videoObj.has("bgmusic")) {
            JSONObject obj = videoObj.getJSONObject("bgmusic");
            video.setMediaItem(MusicItem.fromJson(obj));
        }
        return video;
    }

    /**
     * When "follow_flag" is absent the flag comes from isFollowing, 1 for true and 0 for false;
     * null input returns null.
     */
    public static UGCFollow parseUserFollow(JSONObject followUserObj, boolean isFollowing) {
        if (followUserObj == null)
            return null;
        return new UGCFollow(followUserObj.optString("user_id"), followUserObj.optString("nickname")
            , followUserObj.optString("avatar_url"), followUserObj.has("follow_flag") ? followUserObj.optInt("follow_flag") : (isFollowing ? 1 : 0)
            , followUserObj.optString("gender"), followUserObj.optString("follow_source"), followUserObj.optString("biography")
            , followUserObj.optInt("followed_num"));
    }

    /**
     * The location string is "city,province", or just whichever name is non-empty. Both city and
     * province objects are fetched with getJSONObject before anything is appended, so if hometown,
     * city or province is missing the catch leaves the location empty.
     */
    public static UGCUserDetail parseUserDetail(JSONObject userObj) {
        if (userObj == null)
            return null;
        StringBuffer sb = new StringBuffer();

        try {
            JSONObject hometown = userObj.getJSONObject("hometown");
            if (hometown != null) {
                JSONObject cityJSON = hometown.getJSONObject("city");
                String city = cityJSON == null ? "" : cityJSON.optString("name");

                JSONObject provinceJSON = hometown.getJSONObject("province");
                String province = provinceJSON == null ? "" : provinceJSON.optString("name");

                if (!TextUtils.isEmpty(city)) {
                    sb.append(city);
                }
                if (!TextUtils.isEmpty(province)) {
                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(province);
                }
            }
        } catch (Exception ignored) {
        }

        // follow_flag defaults to 0 when absent; the other counts use optInt's default of 0.
        return new UGCUserDetail(userObj.optString("uid"), userObj.optString("nickname")
            , userObj.optString("avatar_url"), userObj.optString("gender"), userObj.optInt("age")
            , userObj.has("follow_flag") ? userObj.optInt("follow_flag") : 0, userObj.optInt("followed_num")
            , userObj.optInt("follow_num"), userObj.optInt("liked_num"), userObj.optInt("video_num")
            , userObj.optInt("like_num"), userObj.optString("biography"), sb.toString()
            , userObj.optString("follow_source"), userObj.optInt("unread")
            , userObj.optInt("ifollow_have_new_video"));
    }

    /**
     * Delegates unchanged to NumberFormatUtils.
     */
    public static String formatCount(String count) {
        return NumberFormatUtils.formatCount(count);
    }

    /**
     * Turns a Unix time in seconds into a relative label: up to 60 s, including future times, is
     * "just now"; under an hour shows whole minutes (150 s gives 2); under a day whole hours;
     * under two days "1" day; under a week whole days; under two weeks "1" week; beyond that whole
     * weeks (1,900,000 s gives 3). Empty or "null" input gives "", and a non-numeric time is
     * caught and also gives "".
     */
    public static String formatRelativeTime(Context context, String time) {
        if (TextUtils.isEmpty(time) || "null".equals(time))
            return "";

        String result = "";
        try {
            long now = System.currentTimeMillis() / 1000;
            long sec = now - Long.valueOf(time);
            if (sec <= 60) {
                result = context.getResources().getString(R.string.ugc_time_just_now);
            } else if (sec < 3600) {
                result = context.getResources().getString(R.string.ugc_time_mins, String.valueOf(sec / 60));
            } else if (sec < 86400) {
                result = context.getResources().getString(R.string.ugc_time_hours, String.valueOf(sec / 3600));
            } else if (sec < 172800) {
                result = context.getResources().getString(R.string.ugc_time_day, "1");
            } else if (sec < 604800) {
                result = context.getResources().getString(R.string.ugc_time_days, String.valueOf(sec / 86400));
            } else if (sec < 1209600) {
                result = context.getResources().getString(R.string.ugc_time_week, "1");
            } else {
                result = context.getResources().getString(R.string.ugc_time_weeks, String.valueOf(sec / 604800));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts the new videos at index 0 one after another, so their order ends up reversed: [a, b]
     * placed on top becomes [b, a, ...]. The adapter then gets the whole list, the view jumps to
     * the top and callback runs at once; any null argument or an empty newVideos makes it do
     * nothing.
     */
    public static void prependNewItems(final List<UgcVideo> videoList, final RecyclerView recyclerView
        , final BaseRecyclerAdapter adapter, final List<UgcVideo> newVideos, final Callback2 callback) {
        if (videoList == null || recyclerView == null || adapter == null || newVideos == null || newVideos.isEmpty())
            return;
        for (final UgcVideo video : newVideos) {
            videoList.add(0, video);
        }
        adapter.replaceAll(videoList);
        recyclerView.scrollToPosition(0);
        if (callback != null)
            callback.onFinished();

        //7秒后自动更新视频状态
        AppGlobals.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Seven seconds later, if the share panel is showing and the logged-in user
                // uploaded the top item of the adapter's current list, that item is marked
                // followed and the adapter redrawn.
                List<UgcVideo> videos = adapter.getItems();
                if (ShareManager.sharePanelShowing && videos != null && !videos.isEmpty() && LoginManager.isLoggedIn() && LoginManager.getUid().equals(videos.get(0).getUploaderUid())) {
                    videos.get(0).setFollowed(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 7 * 1000);
    }

    /**
     * Copies the like count of newVideos' first element onto the first entry in videoList with the
     * same id, then calls callback on the main thread. synchronized only guards starting the task;
     * the loop itself runs later on the AsyncTask's background thread against the caller's list.
     */
    public static synchronized void syncLikeCountInList(final List<UgcVideo> videoList, final List<UgcVideo> newVideos, final Callback2 callback) {
        if (videoList == null || videoList.isEmpty() || newVideos == null || newVideos.isEmpty())
            return;
        AsyncTaskRunner<Void, Void, List<UgcVideo>> runner = new AsyncTaskRunner<>();
        runner.executeTask(new AsyncTask<Void, Void, List<UgcVideo>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<UgcVideo> doInBackground(Void... params) {
                // A null first element or an empty id leaves the list untouched, but onPostExecute
                // still runs the callback.
                UgcVideo video = newVideos.get(0);
                if (video == null) {
                    return videoList;
                }
                String id = video.getId();
                if (TextUtils.isEmpty(id)) {
                    return videoList;
                }
                for (int i = 0; i < videoList.size(); i++) {
                    UgcVideo v = videoList.get(i);
                    if (v != null && id != null && id.equals(v.getId())) {
                        v.setLikeNum(video.getLikeNum());
                        break;
                    }
                }
                return videoList;
            }

            @Override
            protected void onPostExecute(List<UgcVideo> videos) {
                if (callback != null)
                    callback.onFinished();
            }
        }, true, new Void[0]);
    }

    /**
     * Single-item version: the like count is copied only when localVideo has the same id as
     * newVideos' first element. localVideo's id is dereferenced, so it must not be null.
     */
    public static void syncLikeCount(final UgcVideo localVideo, final List<UgcVideo> newVideos) {
        if (localVideo == null || newVideos == null || newVideos.isEmpty())
            return;
        UgcVideo video = newVideos.get(0);
        if (video == null) {
            return;
        }
        String id = video.getId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (!localVideo.getId().equals(id))
            return;
        localVideo.setLikeNum(video.getLikeNum());
    }

    /**
     * Removes the first entry whose id matches newVideos' first element, then refreshes the
     * adapter with the list and calls callback. If nothing matches, the adapter is still refreshed
     * with the unchanged list.
     */
    public static void removeItemAndRefresh(final List<UgcVideo> videoList, final RecyclerView recyclerView
        , final BaseRecyclerAdapter adapter, final List<UgcVideo> newVideos, final Callback2 callback) {
        if (videoList == null || recyclerView == null || adapter == null || newVideos == null || newVideos.isEmpty())
            return;
        UgcVideo video = newVideos.get(0);
        if (video == null) {
            return;
        }
        String id = video.getId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (int i = 0; i < videoList.size(); i++) {
            UgcVideo v = videoList.get(i);
            if (v != null && id != null && id.equals(v.getId())) {
                videoList.remove(i);
                break;
            }
        }

        adapter.replaceAll(videoList);
        if (callback != null)
            callback.onFinished();
    }

    /**
     * Same as removeItemAndRefresh but matched by an explicit id and with no callback; only the
     * first match is removed, so later duplicates stay.
     */
    public static void removeItemById(final List<UgcVideo> videoList, final RecyclerView recyclerView
        , final BaseRecyclerAdapter adapter, final String id) {
        if (videoList == null || recyclerView == null || adapter == null || TextUtils.isEmpty(id))
            return;

        for (int i = 0; i < videoList.size(); i++) {
            UgcVideo v = videoList.get(i);
            if (v != null && id.equals(v.getId())) {
                videoList.remove(i);
                break;
            }
        }
        adapter.replaceAll(videoList);
    }

    /**
     * Queues preloading from firstVisiblePosition onward for real videos only, until prepareCount
     * tasks have been accepted by PreloadTaskManager. Each task uses the media URL picked for the
     * current network, falling back to the plain URL, and the picked entry is stored as the
     * video's mainHashtag only when its task is accepted. Nothing happens unless
     * registerPreloadSwitch turned preloading on and the "config_preload" value is non-zero.
     */
    public static void preloadVideos(int firstVisiblePosition, List<UgcVideo> videoList, int prepareCount) {
        if (!preloadEnabled || videoList == null || videoList.isEmpty())
            return;
        if (AppConfig.getInt("config_preload") == 0)
            return;
        if (firstVisiblePosition < 0 || firstVisiblePosition >= videoList.size())
            return;

        int networkType = NetworkUtil.getNetworkTypeCode();
        int preparedCount = 0;
        String videoUrl;
        for (int i = firstVisiblePosition; i < videoList.size(); i++) {
            UgcVideo video = videoList.get(i);
            if (video != null && "video".equals(video.type)) {
                PreloadTaskManager.VideoTask task = new PreloadTaskManager.VideoTask();
                task.needPreloadSource = false;
                task.needPreloadVideo = true;
                videoUrl = video.getUrl();
                Hashtag mainHashTag = pickQualityUrl(video.hashtags, networkType);
                if (mainHashTag != null && !TextUtils.isEmpty(mainHashTag.id)) {
                    videoUrl = mainHashTag.id;
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    task.url = videoUrl;
                    boolean added = PreloadTaskManager.getInstance().addTask(task);
                    if (added) {
                        video.mainHashtag = mainHashTag;
                        preparedCount++;
                    }

                    // Only accepted tasks count, so tasks that addTask turns down don't use up the
                    // budget; a prepareCount of 0 or less stops after the first video with a URL.
                    if (preparedCount >= prepareCount)
                        break;
                }
            }
        }
    }

    /**
     * Null or empty input gives null. Each element must hold "rate" and "url", since getString
     * throws JSONException when either is missing.
     */
    public static List<Hashtag> parseMediaUrls(JSONArray mediaUrlsArray) throws JSONException {
        if (mediaUrlsArray == null || mediaUrlsArray.length() == 0) {
            return null;
        }

        List<Hashtag> videoHashtags = new ArrayList<>();
        JSONObject mediaUrlObj;
        Hashtag videoUrl;
        for (int j = 0; j < mediaUrlsArray.length(); j++) {
            mediaUrlObj = mediaUrlsArray.optJSONObject(j);
            videoUrl = new Hashtag();
            videoUrl.name = mediaUrlObj.getString("rate");
            videoUrl.id = mediaUrlObj.getString("url");
            videoHashtags.add(videoUrl);
        }
        return videoHashtags;
    }

    /**
     * Each element is read as a string, with optString converting numbers, and wrapped as a
     * UgcRecord title; null or empty input gives null.
     */
    public static List<UgcRecord> parseHashtagNames(JSONArray hashtagsArray) {
        if (hashtagsArray == null || hashtagsArray.length() == 0) {
            return null;
        }

        List<UgcRecord> videoHashTags = new ArrayList<>();
        for (int k = 0; k < hashtagsArray.length(); k++) {
            UgcRecord mRecord = new UgcRecord();
            mRecord.title = hashtagsArray.optString(k);
            videoHashTags.add(mRecord);
        }
        return videoHashTags;
    }

    /**
     * Same shape as parseMediaUrls but read with optString, so a missing rate or url becomes ""
     * instead of throwing.
     */
    public static List<UgcVideo.Attribute> parseWatermarkUrls(JSONArray mediaUrlsArray) {
        if (mediaUrlsArray == null || mediaUrlsArray.length() == 0) {
            return null;
        }

        List<UgcVideo.Attribute> videoAttributes = new ArrayList<>();
        JSONObject mediaUrlObj;
        UgcVideo.Attribute videoAttribute;
        for (int j = 0; j < mediaUrlsArray.length(); j++) {
            mediaUrlObj = mediaUrlsArray.optJSONObject(j);
            videoAttribute = new UgcVideo.Attribute();
            videoAttribute.setName(mediaUrlObj.optString("rate"));
            videoAttribute.setValue(mediaUrlObj.optString("url"));
            videoAttributes.add(videoAttribute);
        }
        return videoAttributes;
    }

    /**
     * Chooses the media URL whose rate name contains the wanted quality, ignoring case. Network
     * code 6 uses the "4G" setting (default "SD"), 4 uses "3G" (default "LD"), 5 uses "WIFI"
     * (default "SD"), and any other code "LD". For example, code 4 with no config and rates
     * ["mp4_sd", "mp4_ld"] returns the second entry; when no rate matches, the first entry is
     * returned.
     */
    public static Hashtag pickQualityUrl(List<Hashtag> hashtags, int networkType) {
        if (hashtags == null || hashtags.isEmpty())
            return null;

        String defaultQuality;
        switch (networkType) {
            case 6:
                defaultQuality = (qualityMap != null && qualityMap.containsKey("4G")) ? qualityMap.get("4G") : "SD";
                break;
            case 4:
                defaultQuality = (qualityMap != null && qualityMap.containsKey("3G")) ? qualityMap.get("3G") : "LD";
                break;
            case 5:
                defaultQuality = (qualityMap != null && qualityMap.containsKey("WIFI")) ? qualityMap.get("WIFI") : "SD";
                break;
            default:
                defaultQuality = "LD";
                break;
        }

        Hashtag hashtag;
        for (int i = 0; i < hashtags.size(); i++) {
            hashtag = hashtags.get(i);
            // Matching is by substring, so the first entry whose name contains the quality wins
            // even if a later one matches more closely.
            if (!TextUtils.isEmpty(hashtag.name) && hashtag.name.toLowerCase().contains(defaultQuality.toLowerCase()))
                return hashtag;
        }
        return hashtags.get(0);
    }

    /**
     * Returns the first attribute named "mp4_sd_wm", ignoring case, or null when none matches or
     * the list is empty.
     */
    public static UgcVideo.Attribute pickWatermarkUrl(List<UgcVideo.Attribute> hashtags) {
        if (hashtags == null || hashtags.isEmpty())
            return null;
        UgcVideo.Attribute attribute;
        for (int i = 0; i < hashtags.size(); i++) {
            attribute = hashtags.get(i);
            if ("mp4_sd_wm".equalsIgnoreCase(attribute.getName()))
                return attribute;
        }
        return null;
    }

    /**
     * Expects a JSON array of objects with "network" and "quality". Empty or unparsable input
     * leaves the previous map in place; otherwise a new map replaces it, bad elements are skipped
     * one by one, and a later duplicate network overwrites an earlier one.
     */
    public static void loadQualityConfig(String json) {
        if (TextUtils.isEmpty(json))
            return;
        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array == null || array.length() <= 0)
            return;
        qualityMap = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                qualityMap.put(object.optString("network"), object.optString("quality"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs each list child that implements UgcVideoItemCallback and hasn't been shown yet. A child
     * is flagged shown before its video is read, so it is never reported twice, and one whose
     * video is null is never reported at all. Ids, plus zippers and abtags when showZipper is set,
     * are joined in child order, and the events are posted to mH so logging runs on that handler's
     * thread.
     */
    public static void reportVisibleVideos(RecyclerView listView, String showAction, String refer, String scene
        , boolean showZipper, Handler mH) {
        if (listView == null || listView.getChildCount() <= 0 || mH == null)
            return;
        try {
            boolean hasValidItem = false;
            boolean isFirst = true;
            final StringBuffer videoIds = new StringBuffer();

            // Left null when showZipper is false; each use below is guarded by the same flag.
            final StringBuffer zippers = showZipper ? new StringBuffer() : null;
            final StringBuffer abTags = showZipper ? new StringBuffer() : null;

            View view;
            UgcVideoItemCallback itemCallback;
            UgcVideo video;
            final int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                view = listView.getChildAt(i);
                if (view == null) {
                    continue;
                }
                if (view instanceof UgcVideoItemCallback) {
                    itemCallback = (UgcVideoItemCallback) view;
                    if (itemCallback.isItemShown()) {
                        continue;
                    }

                    itemCallback.setShowFlag(true);
                    video = itemCallback.getUGCVideoByLog();
                    if (video == null)
                        continue;

                    hasValidItem = true;
                    // isFirst puts commas only between entries, e.g. ids 7, 9 and 12 become
                    // "7,9,12"; zippers and abtags get the same commas so positions line up.
                    if (isFirst) {
                        isFirst = false;
                        videoIds.append(itemCallback.getVideoId());
                        if (showZipper) {
                            zippers.append(video.extraB);
                            abTags.append(video.extraA);
                        }
                    } else {
                        videoIds.append(",");
                        videoIds.append(itemCallback.getVideoId());
                        if (showZipper) {
                            zippers.append(",");
                            zippers.append(video.extraB);
                            abTags.append(",");
                            abTags.append(video.extraA);
                        }
                    }
                }
            }
            if (!hasValidItem)
                return;

            mH.post(new Runnable() {
                @Override
                public void run() {
                    // An empty showAction skips only the "ugc_video" event; the "ugc_video_show"
                    // event is sent in either case.
                    if (!TextUtils.isEmpty(showAction))
                        Analytics.getInstance().logEvent("ugc_video", "action", showAction
                            , "refer", refer, "scene", scene, "video_ids", videoIds.toString());

                    if (showZipper) {
                        Analytics.getInstance().logEvent("ugc_video_show", "refer", refer
                            , "scene", scene, "abtags", abTags.toString(), "zippers", zippers.toString(), "video_ids", videoIds.toString());
                    } else {
                        Analytics.getInstance().logEvent("ugc_video_show", "refer", refer
                            , "scene", scene, "video_ids", videoIds.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each distinct string in arrlist, counts its occurrences in dupLiFeids and keeps only
     * those seen more than once, e.g. arrlist [a, b] and dupLiFeids [a, a, b] give {a=2}. A null
     * or empty dupLiFeids gives an empty map; arrlist must be non-null because it is copied into a
     * HashSet.
     */
    public static HashMap<String, Integer> countDuplicates(List<String> arrlist, List<String> dupLiFeids) {
        HashMap<String, Integer> countDuplicates = new HashMap<>();
        if (dupLiFeids == null || dupLiFeids.size() == 0) {
            return countDuplicates;
        }
        // construct a set from the arraylist for the ease of traversing
        for (String s : new HashSet<>(arrlist)) {
            // use the freq method from the java.util.Collections class to get frequency of each unique entry
            int freq = Collections.frequency(dupLiFeids, s);
            if (freq <= 1)
                continue;
            countDuplicates.put(s, freq);
        }
        return countDuplicates;
    }

    /**
     * Puts new videos (a just-uploaded one) at the top of a feed: the page's list loses any older
     * copy of them, takes them first, and the adapter and scroll position follow. inserted runs
     * afterwards when given.
     */
    public static void insertItems(List<UgcVideo> items, RecyclerViewWithHeaderAndFooter recyclerView,
                                   BaseRecyclerAdapter<UgcVideo> adapter, List<UgcVideo> videos, Runnable inserted) {
        if (items == null || videos == null || videos.isEmpty()) {
            return;
        }
        for (UgcVideo video : videos) {
            // Walks backwards so removing index k doesn't shift entries still to be checked; every
            // older copy with the same id goes, and TextUtils.equals treats two null ids as equal.
            for (int k = items.size() - 1; k >= 0; k--) {
                if (items.get(k) != null && video != null && TextUtils.equals(items.get(k).getId(), video.getId())) {
                    items.remove(k);
                }
            }
        }
        // The new videos keep their given order at the top, unlike prependNewItems which reverses
        // them; adapter must be non-null here.
        items.addAll(0, videos);
        adapter.replaceAll(items);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (inserted != null) {
            inserted.run();
        }
    }

    /**
     * Sends one VideoShowRequest for visible feed items not yet reported. Outside the author list,
     * the items at start, start+1, end-1 and end-2 must show at least showRatio of their height
     * minus 24 dp, and each reported item is marked selected so later calls skip it. Three strings
     * are built: refers with each item's column label, feedIds grouping consecutive ids that share
     * a tag, and categorys with one category per tag group.
     */
    public static void reportExposure(RecyclerViewWithHeaderAndFooter mLVVideo, List<UgcVideo> videos, double showRatio, String refer) {
        if (mLVVideo == null || videos == null || videos.isEmpty())
            return;
        int start = mLVVideo.getFirstVisibleItemPosition();
        int end = mLVVideo.getLastVisibleItemPosition();
        // If either end of the visible range falls outside videos, nothing is reported.
        if (start < 0 || start >= videos.size())
            return;
        if (end < 0 || end >= videos.size())
            return;

        if (dp24Px == 0) {
            dp24Px = DeviceUtils.dipToPx(24f, BaseApplication.getAppContext());
        }
        if (screenHeight == 0)
            screenHeight = DeviceUtils.getScreenHeight(BaseApplication.getAppContext());

        // Ratios below 0.1 are raised to 0.1, e.g. 0 becomes 0.1.
        showRatio = Math.max(showRatio, 0.1);
        View view;
        int l, t, b;
        int[] point = new int[2];
        mLVVideo.getLocationOnScreen(point);
        listTopY = point[1];
        // tag remembers the previous item's tag so consecutive items from the same page can be
        // grouped; all three strings start empty.
        String tag = "", refers = "";
        String feedIds = refers;
        String categorys = feedIds;
        int leftCount = 0, rightCount = 0, mCount = 0;
        for (int j = start; j <= end; j++) {
            // Positions with no laid-out view are skipped without being counted.
            view = mLVVideo.getLayoutManager().findViewByPosition(j);
            if (view == null)
                continue;

            if (!PageRoutes.PageName.author_video_list.toString().equals(refer)) {
                boolean isLeft;
                l = view.getLeft();
                // Children whose left edge is more than 100 px from the list's left count as the
                // right column, others as the left. The counts grow before the checks below, so
                // skipped items still advance them.
                if (l > 100) {
                    rightCount++;
                    isLeft = false;
                } else {
                    leftCount++;
                    isLeft = true;
                }

                // Items already reported are skipped, but only after they were counted in their
                // column.
                if (videos.get(j).isSelected())
                    continue;
                if (j == start || j == start + 1 || j == end - 1 || j == end - 2) {
                    point = new int[2];
                    view.getLocationOnScreen(point);
                    t = point[1];
                    if (j == start || j == start + 1) {
                        // For the top two rows, b is the visible height below the list top: a 500
                        // px item with 24 dp = 72 px, top at 50 and list top at 200 gives b = 50 +
                        // 500 - 72 - 200 = 278, a ratio of 278/428 ≈ 0.65, which passes a
                        // showRatio of 0.5.
                        b = t + view.getHeight() - dp24Px - listTopY;
                        if ((view.getHeight() - dp24Px > 0) && b * 1.0f / (view.getHeight() - dp24Px) < showRatio)
                            continue;
                    } else {
                        // For the rows near the end, b is the distance from the item's top to the
                        // screen bottom, measured against the same height minus 24 dp.
                        b = screenHeight - t;
                        if ((view.getHeight() - dp24Px > 0) && b * 1.0f / (view.getHeight() - dp24Px) < showRatio)
                            continue;
                    }

                }

                // Labels use counts already incremented above, so the first left item is "l1" and
                // the first right "r1".
                if (isLeft) {
                    refers += "l" + leftCount + ",";
                } else {
                    refers += "r" + rightCount + ",";
                }
            } else {
                // The author list is laid out by position modulo 3 into l, m and r columns. Here
                // each label is written before its count grows, so labels start at "l0", "m0" and
                // "r0", and no ratio or selected check applies.
                if (j % 3 == 0) {
                    refers += "l" + leftCount + ",";
                    leftCount++;
                } else if (j % 3 == 1) {
                    refers += "m" + mCount + ",";
                    mCount++;
                } else {
                    refers += "r" + rightCount + ",";
                    rightCount++;
                }
            }
            // feedIds starts with "tag_id"; a following item with the same non-empty tag as the
            // previous one appends "-id", otherwise a new ",tag_id" group starts and its category
            // is appended. Tags T, T, U with ids 1, 2, 3 give "T_1-2,U_3" and two categories.
            if (TextUtils.isEmpty(feedIds)) {
                feedIds += videos.get(j).getTag() + "_" + videos.get(j).getId();
                categorys += videos.get(j).getCategory();
            } else {
                if (!TextUtils.isEmpty(tag) && tag.equals(videos.get(j).getTag())) {
                    feedIds += "-" + videos.get(j).getId();
                } else {
                    feedIds += "," + videos.get(j).getTag() + "_" + videos.get(j).getId();
                    categorys += "," + videos.get(j).getCategory();
                }
            }
            // Marked selected in both layouts, so later calls in the grid branch skip it.
            videos.get(j).setSelected(true);
            tag = videos.get(j).getTag();
        }
        if (!TextUtils.isEmpty(feedIds)) {
            // Drops the trailing comma from refers.
            refers = TextUtils.isEmpty(refers) ? refers : refers.substring(0, refers.length() - 1);
            VideoShowRequest showRequest = VideoShowRequest.create(feedIds, refers, categorys, refer, null);
            showRequest.execute();
        }
    }

    /**
     * Decrypts a list of tag objects and maps each through parseTag, skipping nulls; data stays
     * null, not an empty list, when the payload is empty.
     */
    public static ParsedResult<List<UGCSearchEntity>> parseTagList(String res) throws JSONException {
        ParsedResult<List<UGCSearchEntity>> parsedResult = new ParsedResult<List<UGCSearchEntity>>();

        JSONObject jsonResp = new JSONObject(res);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            parsedResult.next = jsonResp.optInt("next");

            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            if (!TextUtils.isEmpty(data)) {
                List<UGCSearchEntity> list = new ArrayList<UGCSearchEntity>();
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    UGCSearchEntity searchEntity = parseTag(obj);
                    if (searchEntity != null) {
                        list.add(searchEntity);
                    }
                }
                parsedResult.data = list;
            }
        }
        return parsedResult;
    }

    /**
     * Builds the topic page info: "page_header" fills title, share, background, description,
     * button and input fields, the optional "my_topic" block adds the user's own topic with its
     * ranked item, and "sub_rank_list" becomes the tab list. The payload must contain a
     * page_header object; data stays null when the payload is empty.
     */
    public static ParsedResult<PropagandaInfo> parseTopicPage(String resp) throws JSONException {
        ParsedResult<PropagandaInfo> parsedResult = new ParsedResult<PropagandaInfo>();
        JSONObject jsonResp = new JSONObject(resp);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            PropagandaInfo info = new PropagandaInfo();
            if (!TextUtils.isEmpty(data)) {
                JSONObject obj = new JSONObject(data);
                JSONObject pageHeader = obj.optJSONObject("page_header");
                info.title = pageHeader.optString("title");
                info.shareUrl = pageHeader.optString("share_url");
                info.shareMsg = pageHeader.optString("share_msg");
                info.bgImg = pageHeader.optString("bg_img");
                info.desc = pageHeader.optString("desc");
                info.buttonBgUrl = pageHeader.optString("button_bg_url");
                info.inputKey = pageHeader.optString("input_key");

                JSONObject myTopic = obj.optJSONObject("my_topic");
                if (myTopic != null) {
                    info.topicTitle = myTopic.optString("title");
                    info.topicMore = myTopic.optString("more");
                    info.jumpInfo = myTopic.optString("jump_info");
                    info.jumpType = myTopic.optString("jump_type");
                    info.rankItem = parseTopic(myTopic.optJSONObject("rankitem"));
                }

                info.subRankList = parseRankList(obj.optJSONArray("sub_rank_list"));
                parsedResult.data = info;
            }
        }
        return parsedResult;
    }

    /**
     * Each tab carries a name and rank id; getJSONObject throws JSONException on a non-object
     * element, and null or empty input gives null.
     */
    public static List<PropagandaInfo.TabInfo> parseRankList(JSONArray subRankListArray) throws JSONException {
        if (subRankListArray == null || subRankListArray.length() <= 0)
            return null;
        List<PropagandaInfo.TabInfo> tabs = new ArrayList<>();
        int len = subRankListArray.length();
        JSONObject obj;
        for (int i = 0; i < len; i++) {
            PropagandaInfo.TabInfo tabInfo = new PropagandaInfo.TabInfo();
            obj = subRankListArray.getJSONObject(i);
            tabInfo.name = obj.optString("name");
            tabInfo.rankId = obj.optString("rank_id");
            tabs.add(tabInfo);
        }
        return tabs;
    }

    /**
     * Parses one ranking page into a SectionData: "total" goes into type, "rank_id" into title,
     * and each "topics" element becomes a PropagandaItem through parseTopic. The data string is
     * parsed as an object even when empty, so a success response needs a non-empty payload; next
     * is set only when present.
     */
    public static ParsedResult<SectionData> parseTopicListPage(String strResp) throws JSONException {
        ParsedResult<SectionData> parsedResult = new ParsedResult<SectionData>();
        JSONObject jsonResp = new JSONObject(strResp);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            if (jsonResp.has("next"))
                parsedResult.next = jsonResp.optInt("next");

            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            JSONObject obj = new JSONObject(data);
            SectionData section = new SectionData();
            if (obj.has("total"))
                section.type = obj.optInt("total");
            section.title = obj.optString("rank_id");
            JSONArray itemArray = obj.optJSONArray("topics");
            if (itemArray != null && itemArray.length() > 0) {
                List<PropagandaItem> items = new ArrayList<>();
                PropagandaItem item;
                int len = itemArray.length();
                for (int i = 0; i < len; i++) {
                    item = parseTopic(itemArray.getJSONObject(i));
                    if (item != null)
                        items.add(item);
                }
                section.items = items;
            }
            parsedResult.data = section;
        }
        return parsedResult;
    }

    /**
     * Maps one topic object: joins defaults to 0, rank and likes keep PropagandaItem's own values
     * when absent, and showRankNum 1 turns the rank display on. Its videos go through
     * parseFeedItem with an empty abtag, so unknown entries are dropped.
     */
    public static PropagandaItem parseTopic(JSONObject obj) throws JSONException {
        if (obj == null)
            return null;
        PropagandaItem item = new PropagandaItem();
        item.topicId = obj.optString("id");
        item.title = obj.optString("title");
        item.creator = obj.optString("creator");
        item.rankLabel = obj.optString("rankText");
        item.likesDesc = obj.optString("likesDesc");
        if (obj.has("joins")) {
            item.userCount = obj.optInt("joins");
        } else {
            item.userCount = 0;
        }
        if (obj.has("rank")) {
            item.rank = obj.optInt("rank");
        }
        if (obj.has("likes")) {
            item.likes = obj.optInt("likes");
        }
        if (obj.has("showRankNum")) {
            item.showRank = 1 == obj.optInt("showRankNum");
        }
        if (obj.has("videos")) {
            JSONArray videosArray = obj.optJSONArray("videos");
            if (videosArray != null && videosArray.length() > 0) {
                List<UgcVideo> videoList = new ArrayList<>();
                UgcVideo video;
                int len = videosArray.length();
                for (int i = 0; i < len; i++) {
                    video = parseFeedItem("", videosArray.optJSONObject(i));
                    if (video != null)
                        videoList.add(video);
                }
                item.videos = videoList;
            }
        }
        return item;
    }

    /**
     * Asks the operation config for "video_preload" and turns preloading on only when the callback
     * reports code 1; any other code turns it off, and the returned range is not read. Until the
     * callback runs, preloadEnabled keeps its previous value, false at start.
     */
    public static void registerPreloadSwitch() {
        String queryKey = "video_preload";
        OperateManager.getInstance().queryConfig(queryKey, new ResultCallback<ItemRange>() {
            @Override
            public void onResult(int errCode, ItemRange result) {
                preloadEnabled = (errCode == 1);
            }
        });
    }

    /**
     * Builds a tag search entry from type, id, tag and the video and user totals; null input gives
     * null.
     */
    public static UGCSearchEntity parseTag(JSONObject jsonU) {
        if (jsonU == null)
            return null;
        String type = jsonU.optString("type");
        String id = jsonU.optString("id");
        String tag = jsonU.optString("tag");
        int videosTotal = jsonU.optInt("videos_total");
        int usersTotal = jsonU.optInt("users_total");
        return new UGCSearchEntity(type, tag, id, videosTotal, usersTotal);
    }

    /**
     * Mixed search results keep the response order: "user" elements go through parseUserFollow
     * with isFollowing as the fallback follow flag, "hashtag" elements through parseTag, and any
     * other type is skipped.
     */
    public static ParsedResult<List<ISearchEntity>> parseSearchResults(String topicResp, boolean isFollowing) throws JSONException {
        ParsedResult<List<ISearchEntity>> parsedResult = new ParsedResult<List<ISearchEntity>>();
        JSONObject jsonResp = new JSONObject(topicResp);
        if (!"1".equals(jsonResp.optString("status"))) {
            parsedResult.status = 0;
        } else {
            parsedResult.status = 1;
            parsedResult.next = jsonResp.optInt("next");

            String data = jsonResp.optString("data");
            if (!TextUtils.isEmpty(data)) {
                data = AesCipher.decrypt(data);
            }
            if (!TextUtils.isEmpty(data)) {
                List<ISearchEntity> results = new ArrayList<ISearchEntity>();
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    String objType = obj.optString("type");

                    if ("user".equals(objType)) {
                        results.add(UgcUtils.parseUserFollow(obj, isFollowing));
                    } else if ("hashtag".equals(objType)) {
                        results.add(UgcUtils.parseTag(obj));
                    }
                }
                parsedResult.data = results;
            }
        }
        return parsedResult;
    }

    /* 获取视频的封面图 */
    private static String buildCoverUrl(UgcVideo video, int resizeDenominator) {
        // Width is the screen width divided by resizeDenominator, e.g. 1080 / 2 = 540 px.
        String coverUrl;
        int coverWidth = DeviceUtils.getScreenWidth(BaseApplication.getAppContext()) / resizeDenominator;
        if ("video".equals(video.type) && video.hasMergeVideo()) {
            // 合拍视频 图片也查询正方形图
            coverUrl = ImageLoaderManager.resizeUrlSquare(video.getPoster(), coverWidth);
        } else {
            // 普通视频 按高宽比取图
            int coverHeight = video.getPosterWidth() > 0 ? (int) (video.getPosterHeight() * 1.0f
                / video.getPosterWidth() * coverWidth) : coverWidth;
            // Height keeps the poster's aspect: a 720x1280 poster at width 540 gives 1280 / 720 ×
            // 540 = 960; with no poster width the height passed is 0.
            coverUrl = ImageLoaderManager.resizeUrlKeepRatio(video.getPoster(), coverWidth, video.getPosterWidth() > 0 ? coverHeight : 0);
        }

        return coverUrl;
    }

    /**
     * Half-screen-width cover, the same size buildFallbackCoverUrl tries first.
     */
    public static String buildDefaultCoverUrl(UgcVideo video) {
        return buildCoverUrl(video, 2);
    }

    public static String buildFallbackCoverUrl(UgcVideo video) {
        // 优先加载 1/2 屏宽规格的封面,如果该规格的对应图片没有缓存, 则查询 1/3 屏宽规格的封面
        String coverUrl = buildCoverUrl(video, 2);
        if (!ImageLoaderManager.isImageCached(coverUrl))
            coverUrl = buildCoverUrl(video, 3);
        return coverUrl;
    }
}
