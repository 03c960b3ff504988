/*
 * Holds host addresses and endpoint paths for the app's servers and builds full URLs from them.
 * Request classes take a path field, pass it to buildConfiguredUrl or buildApiUrl, and get a host
 * chosen from AppConfig: a server-supplied domain first, then the test host in debug mode, then a
 * country-based host. buildVideoReportUrl follows the same order with its own config key and
 * hosts. The hosts and most paths are public, static and non-final, so they can be reassigned at
 * runtime and the builders read the current value on each call.
 */
package com.uc.vadda.network;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;

/**
 * Every member is static; the class keeps no per-instance state.
 */
public class ApiUrls {

    /*-----Host address-----*/

    public static String testApiHost            = "http://vapi.test.vidapp.example";
    /**
     * Production host used by buildApiUrl when debug is off, and by buildConfiguredUrl for users
     * whose country is not ID when no domain is configured.
     */
    public static String apiHost                = "http://vapi.apk.vidapp.example";
    /**
     * Chosen by buildConfiguredUrl only when the stored country is ID and neither a configured
     * domain nor debug mode applies.
     */
    public static String indonesiaApiHost       = "http://vapi.apk.vidapp.example";
    public static String iniFlowTestHost        = "http://flowtest.feed.browser.example";
    public static String recoFlowHost           = "http://reco.flow.headline.news.example";
    public static String recoFlowBackupHost     = "http://reco.flow.headline.news.example";
    public static String iniFlowTestHost2       = "http://flowtest.feed.browser.example";

    public static String headlineIVideoHost       = "http://ivideo.headline.news.example";
    public static String headlineIVideoBackupHost = "http://ivideo.headline.news.example";

    public static String eventHost              = "http://event.headline.news.example";
    public static String eventBackupHost        = "http://event.headline.news.example";

    public static String gcmTokenLaiHost        = "http://gcmtokenserver.lai.browser.example";
    public static String gcmTokenLaiBackupHost  = "http://gcmtokenserver.lai.browser.example";

    public static String facebookGroupUrl       = "https://www.facebook.com/groups/000000000000000/";

    /**
     * Ignores config_domain_app and the country check: only the debug flag picks between test and
     * production host, so URLs built here never follow a server-supplied domain. With debug on,
     * "/v1/setup" becomes testApiHost followed by "/v1/setup".
     */
    public static String buildApiUrl(String path) {
        return (AppConfig.debugEnabled ? testApiHost : apiHost) + path;
    }

    /**
     * 需要配置后台返回config_domain_app的Api需要调用此方法
     */
    public static String buildConfiguredUrl(String path) {
        // A configured domain wins over debug mode and country and is prefixed as stored, so a
        // domain ending in a slash plus a path starting with one gives a double slash, for example
        // "D/" and "/v1/x" become "D//v1/x".
        String domain = AppConfig.readValue("config_domain_app");
        if (!TextUtils.isEmpty(domain)) {
            return domain + path;
        } else if (AppConfig.debugEnabled) {
            return testApiHost + path;
        } else {
            // With no domain and debug off, the country alone decides between the Indonesia host
            // and the default production host.
            return  isIndonesianUser() ? indonesiaApiHost + path : apiHost + path;
        }
    }

    /**
     * Reads the country from AppConfig on each call; null or empty gives false, and the match
     * ignores case, so "id" and "ID" both count.
     */
    public static boolean isIndonesianUser() {
        String country = AppConfig.readValue("country");
        return !TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID");
    }

    /*-----URL path config-----*/

    public static String setupPath = "/v1/setup";

    /**
     * 注册或登录
     */
    public static String signinPath = "/v1/signin";

    /**
     * 日志上传
     */
    public static String logPath = "/v1/log";

    /**
     * Paths start with a slash and carry no host; the builders join them directly after a host
     * without adding a separator.
     */
    public static String configPath = "/v1/config";

    /**
     * PK 页列表
     */
    public static String pkListPath = "/pk_list";

    /**
     * PK 页详情
     * */
    public static String pkDetailPath = "/pk_detail";

    /**
     * 最后一场PK
     */
    public static String lastPkDetailPath = "/last_pk_detail";

    /**
     * PK 页投票
     */
    public static String pkVotePath = "/pk_vote";

    /**
     * PK 页取消投票
     */
    public static String cancelVotePath = "/cancel_vote";

    /**
     * Read by VideoFeedRequest through buildConfiguredUrl, so changing it moves the main feed
     * request.
     */
    public static String ugcFeedPath = "/v1/ugc_feed";

    /**
     * 获取最新视频
     */
    public static String ugcNewPath = "/v1/ugc_new";

    /**
     * 获取其用户的视频列表
     */
    public static String ugcVideoListPath = "/v1/ugc_video_list";

    /**
     * Read by LikedVideoListRequest, which sends the uploader id alongside it.
     */
    public static String ugcLikeVideoListPath = "/v1/ugc/likevideolist";

    public static String ugcI2iPath = "/v1/ugc/i2i";

    /**
     * video show
     */
    public static String ugcShowPath = "/v1/ugc/show";

    /**
     * video playcomplete
     */
    public static String ugcPlayCompletePath = "/v1/ugc/playcomplete";

    /**
     * ugc我的视频列表
     */
    public static String ugcMyVideoListPath = "/v1/ugc_myvideo_list";

    /**
     * ugc删除视频列表
     */
    public static String ugcDeleteVideoPath = "/v1/ugc_delete_video";

    /**
     * ugc点赞视频列表
     */
    public static String ugcLikeVideoPath = "/v1/ugc_like_video";

    /**
     * UGC取消点赞Path
     */
    public static String ugcDislikeVideoPath = "/v1/ugc_dislike_video";

    /**
     * UGC 不感兴趣
     */
    public static String ugcNotInterestedPath = "/v1/ugc/notinterested";

    /**
     * UGC获取视频详情（只显示视频相关信息）
     */
    public static String ugcVideoDetailPath = "/v1/ugc_video_detail";

    public static String ugcUpdateDuetStatusPath = "/v1/ugc/updateduetstatus";

    /**
     * UGC播放视频获取播放地址
     */
    public static String ugcPlayVideoPath = "/v1/ugc_play_video";

    /**
     * 获取上传视频链接
     */
    public static String ugcGetUploadUrlPath = "/v1/ugc_get_upload_url";

    /**
     * 获取上传视频链接 V2版本
     */
    public static String ugcGetUploadUrlV2Path = "/v2/ugc/getuploadurl";

    /**
     * 获取ugc的音乐列表
     */
    public static String bgMusicListPath = "/v1/bgmusic_list";

    /**
     * 搜索音乐接口
     */
    public static String searchBgMusicPath = "/v1/search/bgmusic";

    /**
     * 获取音乐专题的接口
     * */
    public static String musicActivityPath = "/v2/ugc/musicactivity";

    /**
     * 获取UGC的图片列表
     */
    public static String bgImgListPath = "/v1/bgimg_list";

    /**
     * 获取UGC的表情列表
     */
    public static String bgImgStickerListPath = "/v1/bgimg/liststicker";

    public static String followFollowHimListPath = "/v1/follow_followhimlist";

    public static String followHeFollowListPath = "/v1/follow_hefollowlist";

    /**
     * 获取用户粉丝列表(想关注他的人--别人关注他的人)
     */
    public static String followFollowMeListPath = "/v1/follow_followmelist";

    /**
     * 我关注的人(他关注的人---他关注了谁)
     */
    public static String followIFollowListPath = "/v1/follow_ifollowlist";

    /**
     * 搜索关注用户
     */
    public static String searchIFollowUserPath = "/v1/search/ifollowuser";

    /**
     * 获取用户详情信息
     */
    public static String userDetailPath = "/v1/user_detail";

    /**
     * 获取我关注的人发布的视频列表
     */
    public static String followIFollowVideoListPath = "/v1/follow_ifollowvideolist";

    /**
     * 添加关注用户
     */
    public static String followAddPath = "/v1/follow_add";

    /**
     * 删除关注用户
     */
    public static String followDelPath = "/v1/follow_del";

    /**
     * Source for MUSIC_TABS below, which keeps the value this field held when the class was
     * initialised.
     */
    public static String bgMusicTabListPath = "/v1/bgmusic_tablist";

    public static String bgMusicSongListPath = "/v1/bgmusic_songlist";

    /*-----Paths under the names the music and video-action callers use-----*/
    public static final String MUSIC_TABS = bgMusicTabListPath;
    /**
     * Like MUSIC_TABS, these aliases are final copies made once during class initialisation in
     * declaration order; reassigning a source field later leaves the alias unchanged, and the
     * aliases must stay below their sources because Java rejects a forward reference by simple
     * name in a static initialiser.
     */
    public static final String MUSIC_SEARCH = searchBgMusicPath;
    public static final String MUSIC_TAB_MUSIC = musicActivityPath;
    /**
     * PLAY_VIDEO_PATH, PLAY_COMPLETE_PATH and DELETE_VIDEO_PATH hold the values ugcPlayVideoPath,
     * ugcPlayCompletePath and ugcDeleteVideoPath had at class load.
     */
    public static final String PLAY_VIDEO_PATH = ugcPlayVideoPath;
    public static final String PLAY_COMPLETE_PATH = ugcPlayCompletePath;
    public static final String DELETE_VIDEO_PATH = ugcDeleteVideoPath;

    /**
     * 获取推荐关注用户列表
     */
    public static String followRecommendPath = "/v1/follow_recommend";

    /**
     * 评论上报
     */
    public static String commentSetPath = "/vc1/comment/c/set";

    /**
     * 评论删除
     */
    public static String commentDelPath = "/vc1/comment/c/del";

    /**
     * 预览评论列表
     */
    public static String commentListPath = "/vc1/comment/c/list";

    /**
     * 评论详情列表
     */
    public static String commentListStackPath = "/vc1/comment/c/list_stack";

    /**
     * 评论举报
     */
    public static String commentReportPath = "/vc1/comment/a/report";

    /**
     * 获取评论信息
     * */
    public static String commentInfoPath = "/vc1/comment/c/info";

    /**
     * 获取Hashtag下Feed信息
     */
    public static String hashtagFeedPath = "/v2/ugc/hashtagfeed";

    /**
     * 获取Hashtag下最新视频信息接口
     */
    public static String hashtagNewPath = "/v2/ugc/hashtagnew";

    /**
     * 获取Hashtag下最热视频信息接口
     */
    public static String hashtagHotPath = "/v2/ugc/hashtaghot";

    /**
     * 获取Hashtag详情信息接口
     */
    public static String hashtagDetailPath = "/v2/ugc/hashtagdetail";

    /**
     * 获取最热Hashtag接口
     */
    public static String hashtagRankPath = "/v2/ugc/hashtagrank";

    /**
     * 搜索引用Hashtag接口
     */
    public static String searchHashtagSuggPath = "/v1/search/hashtagsugg";

    /**
     * Hashtag是否存在
     */
    public static String hashtagExistPath = "/v2/ugc/hashtagexist";

    /**
     * Hashtag创建上报
     */
    public static String hashtagCreateReportPath = "/v2/ugc/hashtagcreatereport";

    /**
     * 获取Hashtag
     */
    public static String hashtagCreatorPath = "/v2/ugc/hashtagcreator";

    /**
     * Hashtag参与人数排行榜
     */
    public static String hashtagUserRankPath = "/v2/ugc/hashtaguserrank";

    public static String hashtagActivityRankListPath = "/v2/ugc/hashtagactivityranklist";

    /**
     * 搜索推荐Hashtag接口
     */
    public static String searchHashtagRecoPath = "/v1/search/hashtagreco";

    /**
     * 加载webview 详情页面
     */
    public static String ugcWebviewDetailPath = "/v1/ugc/webviewdetail";

    /**
     * UGC发现主页
     */
    public static String ugcDiscoverPath = "/v1/ugc/discover";

    /**
     * UGC发现接口
     */
    public static String ugcDiscoverV2Path = "/v2/ugc/discover";

    /**
     * UGC话题专题
     */
    public static String ugcDiscoverActivityPath = "/v1/ugc/discoveractivity";

    /**
     * 搜索接口 - 用户搜索
     */
    public static String searchUserPath = "/v1/search/user";

    /**
     * 搜索接口 - Hashtag搜索
     */
    public static String searchHashtagPath = "/v1/search/hashtag";

    /**
     * 搜索接口 - 用户、video、Hashtag
     */
    public static String searchComplexPath = "/v1/search/complex";

    public static String userThirdPartyRegisterPath = "/v1/user_third_party_register";

    public static String userInfoTicketPath = "/v1/user_info_ticket";

    /**
     * 游客注册接口
     * */
    public static String guestRegisterPath = "/v1/user/guestregister";

    /**
     * 第三方登录
     * */
    public static String thirdPartyBindPath = "/v1/user/thirdpartybind";

    /**
     * 修改用户信息
     * */
    public static String modifyUserInfoPath = "/v1/user/modifyinfo";

    /**
     * 获取国家列表
     * */
    public static String geoCountryListPath = "/v1/geo/countrylist";

    /**
     * 获取省市
     * */
    public static String geoProvinceCityPath = "/v1/geo/provincecity";

    public static String robotLoginPath = "/v1/user/robotlogin";



    /**
     * 用户被禁列表
     */
    public static String bannedUserListPath = "/v1/user/getuserbannedlist";

    /**
     * 被禁列表
     */
    public static String beenBannedListPath = "/v1/user/getbeenbannedlist";

    /**
     * 用户禁某人或者取消禁某人
     */
    public static String bannedOrUnbannedPath = "/v1/user/bannedorunbanned";

    /**
     * 用户之间禁的关系
     */
    public static String bannedRelationPath = "/v1/user/getbannedrelation";

    /**
     * 私信列表及消息记录中拉取消息列表，及新消息的陆续推送
     */
    public static String msgFeedFetchPath = "/v1/user_msg_feed_fetch";

    /**
     * 私信列表及消息记录中消息清零，代表消息已读
     */
    public static String msgFeedNotifyPath = "/v1/user_msg_feed_notify";

    /**
     * 私信、好评 发送GCM Token 到 APP Server
     */
    public static String gcmRegisterPath = "/v1/usermsg/gcmregister";

    public static String activityFeedScrollPath = "/v1/ugc/activityfeedscroll";

    /**
     * 用户语言今日最新翻页
     */
    public static String ugcNewScrollPath = "/v1/ugc/newscroll";

    /**
     * 用户语言今日Top24h翻页
     */
    public static String ugcTop24hPath = "/v1/ugc/top24h";

    /**
     * 用户语言今日最新Top7d翻页
     */
    public static String ugcTop7dPath = "/v1/ugc/top7d";

    /**
     * 通知点开上报
     */
    public static String noticePingPath = "/v1/notice/ping";

    /**
     * 视频分享落移动端接口
     */
    public static String ugcSharePath = "/v1/ugc/share";

    /**
     * 视频举报接口的后缀
     */
    public static String reportPath = "/report";

    public static String appsFlyerInstallPath = "/v1/install/appsflyer";

    public static String gpReferrerPath = "/v1/install/gpreferer";


    /*-----Headline path----*/

    /**
     * 资讯频道
     */
    public static String interestPath = "/api/v1/interest";

    /**
     * 不喜欢的资讯
     */
    public static String reportInterestPath = "/api/v1/report/interest";

    public static String channelsPath = "/api/v1/channels";

    public static String channelPath = "/api/v1/channel";

    /**
     * 媒体号订阅
     */
    public static String cpSubscribeSubmitPath = "/api/v1/cp/subscribe/submit";

    /**
     * 媒体号列表
     */
    public static String cpSubscribesPath = "/api/v1/cp/subscribes";

    public static String articleCpPath = "/api/v1/article/cp";

    public static String articleSubscribeCpPath = "/api/v1/article/subscribecp";

    public static String cpRecommendPath = "/api/v1/cp/recommend";

    public static String cpCategoryPath = "/api/v1/cp/category";

    /**
     * Holds the same path as cpCategoryPath in a separate field, so either one can be reassigned
     * without touching the other.
     */
    public static String cpCategoryBackupPath = "/api/v1/cp/category";

    public static String cpInfoPath = "/api/v1/cp/info";

    /**
     * 播放视频获取相关的信息
     */
    public static String itemPath = "/api/v1/item";

    /**
     * 播放视频获取地址
     */
    public static String videoUrlPath = "/api/v1/videourl";

    /**
     * 资讯API，获取视频相关
     */
    public static String articlePath = "/api/v1/article";

    /**
     * 上传事件
     */
    public static String logServerHost = "http://logserver.feed.browser.example";

    public static String clientEventPath = "/api/v1/client_event";
    public static String gcmTokenHost         = "http://gcmtokenserver.latest.browser.example";
    public static String tokenRegisterPath         = "/tokenRegister";

    /**
     * Within this class, vmateT1Host is the report host in debug mode and vmateShareHost the one
     * otherwise, both read only by buildVideoReportUrl.
     */
    public static String vmateT1Host = "http://t1.vidapp.example";
    public static String vmateShareHost = "http://share.vidapp.example";

    /**
     * Builds the video report URL from config_video_report, the debug host or the share host, in
     * that order of precedence, and always ends the result with reportPath.
     */
    public static String buildVideoReportUrl() {
        String domain = AppConfig.readValue("config_video_report");
        if (!TextUtils.isEmpty(domain)) {
            // One trailing slash is removed before appending reportPath, which begins with its own
            // slash: "abc/" and "abc" both become "abc/report", while "abc//" loses only one slash
            // and gives "abc//report".
            if (domain.endsWith("/")) {
                domain = new StringBuilder(domain.substring(0,domain.length() - 1)).append(reportPath).toString();
            } else {
                domain = domain + reportPath;
            }
        } else if (AppConfig.debugEnabled) {
            // Debug is consulted only when no report domain is configured, the same precedence as
            // buildConfiguredUrl; neither fallback host ends in a slash, so no trimming is needed.
            domain = vmateT1Host + reportPath;
        } else {
            domain = vmateShareHost + reportPath;
        }
        return domain;
    }
}
