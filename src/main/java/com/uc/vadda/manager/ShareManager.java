/*
 * Builds share links for videos, the app, creator pages, activities and web pages, and hands them
 * to a chosen messaging app, to Facebook's SDK or web sharer, or to the system chooser. A
 * constructor fixes the target and id and computes shareUrl; showDialog and shareTo handle plain
 * link sharing, while showUgcShareDialog and showUploadShareDialog handle user videos with a
 * platform list ordered by recent use and a choice between sharing the link or the video file.
 * File sharing may first poll the video detail until a watermarked URL appears, then download the
 * file with a progress dialog. One shareDialog field is reused by every dialog, and
 * selectedPlatform must be set before the share methods run.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.api.request.VideoShareRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppGlobals;
import com.uc.vadda.download.DownloadManager;
import com.uc.vadda.download.SimpleDownloadTask;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.UGCVideoShareEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.TaskScheduler;
import com.uc.vadda.widgets.recyclerview.MeasuringLinearLayoutManager;
import com.uc.vadda.widgets.recyclerview.SafeGridLayoutManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Each instance serves one share target; every dialog method reassigns the same shareDialog field,
 * so dismissDialog closes whichever dialog was shown last.
 */
public class ShareManager {

    /**
     * Upper bound on pollVideoReady attempts; on reaching it, the download starts with whatever
     * URL videoInfo holds at that point.
     */
    private static final int VIDEO_READY_CHECK_COUNT = 10;

	/**
	 * Static flag set true once the upload panel is shown and set false when the user touches its
	 * list or clicks an item.
	 */
	public static boolean sharePanelShowing =false;
    /**
     * Static cache of platform names, most recent first, loaded lazily by buildPlatformList from
     * the "share_platform_order" config; recordPlatformOrder does nothing while it is still null.
     */
    private static LinkedList<String> platformOrder;

    /**
     * Chooses the URL path in initShareUrl and the message text in getShareMessage; its name is
     * also logged as the analytics "type".
     */
    public enum ShareTarget {
        app,
        video,
        cp,
        ugc_video,
        activity,
        webview,
        ugc_record,
        hashtag,
		activity_rank;
    }

    /**
     * Names are sent to analytics through toString() and to the server through name() in
     * reportShareEvent.
     */
    public enum SharePlatform {
        system, Facebook, WhatsApp, Line, Instagram, Messenger, Shareit, CopyLink,Twitter
    }

    private Context context;
    /**
     * Replaced by each show*Dialog method, so only the latest dialog can be dismissed through
     * dismissDialog.
     */
    private Dialog shareDialog;
    /**
     * Read by doShare, shareDirect, buildShareText and the download callbacks; trackShare,
     * setPlatform and the item click handlers set it.
     */
    private SharePlatform selectedPlatform;
    private ShareTarget shareTarget;

    private UgcVideo videoInfo;
    private String videoId;
    private String shareTitle;
    private String shareUrl;
    /**
     * Default host, replaced in initShareUrl by the "config_domain_share" config value when that
     * value is not empty.
     */
    private String shareHost = "http://share.example";

    private String sourceTag;

    private LinearLayout typeChooserLayout;
    private RecyclerView recyclerView;
    private List<ShareChannel> shareItems;
    /**
     * Paths appended to shareHost in initShareUrl, each followed by an "?id=" query except the apk
     * path.
     */
    public static String sharePathVideo = "/video_detail";
    public static String sharePathApk = "/share_apk";
    public static String sharePathCp = "/cp_detail";
    public static String sharePathUgcVideo = "/ugc_video_detail";
    public static String sharePathActivity = "/activity_detail";
    public static String sharePathWebview = "/webview_detail";

    /**
     * True after showUploadShareDialog and false after showUgcShareDialog; picks the analytics
     * scene and the preparing dialog's gravity.
     */
    private boolean isUploadShare;
    /**
     * If still true five seconds after the upload panel appears, the panel closes itself; any list
     * touch or item click clears it.
     */
    private boolean autoDismissEnabled;
    /**
     * Main-thread handler that schedules progressRunnable for the watermark polling.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Progress reached while polling; onProgress spreads the download over the remaining range
     * from here to 100.
     */
    private int progressPercent;

    //share info
    private String tabId;
    private String tabName;
    //
    private ResultCallback resultCallback;
    /**
     * Set by the preparing dialog's cancel button; polling and download callbacks check it so
     * results arriving after a cancel are ignored.
     */
    private boolean downloadCancelled;


    /**
     * Takes id and title from the video, so videoInfo must be non-null; the share URL then comes
     * from the video itself rather than from the host and path table.
     */
    public ShareManager(Context context, ShareTarget shareTarget, String sourceTag, UgcVideo videoInfo) {
        this.context = context;
        this.shareTarget = shareTarget;
        this.sourceTag = sourceTag;

        this.videoId = videoInfo.getId();
        this.shareTitle = videoInfo.getTitle();
        this.videoInfo = videoInfo;
        initShareUrl();

    }

    /**
     * videoInfo stays null here, so getDuetValue returns "0" and reportShareEvent does nothing;
     * code paths that read the video's file path, cover or attributes need the UgcVideo
     * constructor.
     */
    public ShareManager(Context context, ShareTarget shareTarget, String sourceTag, String videoId, String title) {
        this.context = context;
        this.shareTarget = shareTarget;
        this.sourceTag = sourceTag;

        this.videoId = videoId;
        this.shareTitle = title;
        initShareUrl();
    }

    /**
     * Same as the constructor above, plus a callback that showDialog's platform buttons invoke
     * right after shareTo.
     */
    public ShareManager(Context context, ShareTarget shareTarget, String sourceTag, String videoId, String title, ResultCallback resultCallback) {
        this.context = context;
        this.shareTarget = shareTarget;
        this.sourceTag = sourceTag;

        this.videoId = videoId;
        this.shareTitle = title;
        this.resultCallback = resultCallback;
        initShareUrl();
    }


    /**
     * Worked example: host "h", target video, id "42", language "en" gives "h/video_detail?id=42",
     * which already has "?", so "&la=en" is appended; target app gives "h/share_apk?la=en".
     */
    private void initShareUrl() {
        if (videoInfo != null) {
            shareUrl = videoInfo.getShareUrl();
            // The language is joined with "&" or "?" depending on whether the URL already has a
            // query, so shareUrl always ends up holding a "?", which later "&ref=" and
            // "&sharetype=" suffixes depend on.
            shareUrl = shareUrl + (shareUrl.contains("?") ? "&la=" + AppConfig.readValue("language") : "?la=" + AppConfig.readValue("language"));
        } else {
            // Config value overrides the default host only when it is not empty.
            String host = AppConfig.readValue("config_domain_share");
            if (!TextUtils.isEmpty(host)) {
                shareHost = host;
            }
            switch (shareTarget) {
                case app:
                    shareUrl = shareHost + sharePathApk;
                    break;
                case video:
                    shareUrl = shareHost + sharePathVideo + "?id=" + videoId;
                    break;
                case cp:
                    shareUrl = shareHost + sharePathCp + "?id=" + videoId;
                    break;
                case ugc_video:
                    shareUrl = shareHost + sharePathUgcVideo + "?id=" + videoId;
                    break;
                case activity:
                    shareUrl = shareHost + sharePathActivity + "?id=" + videoId;
                    break;
                case webview:
                    // For web view targets the id field carries the full URL to share.
                    shareUrl = videoId;
                    break;
                // hashtag has no break and runs into activity_rank; both end with shareUrl equal
                // to the id.
                case hashtag:
                    shareUrl = videoId;
                case activity_rank:
                    shareUrl = videoId;
                    break;

            }
            shareUrl = shareUrl + (shareUrl.contains("?") ? "&la=" + AppConfig.readValue("language") : "?la=" + AppConfig.readValue("language"));
        }
    }


    /**
     * Only doShare reads this; it prefixes the Facebook share text with a trailing space.
     */
    public void setFacebookText(String facebookText) {
        this.facebookText = facebookText;
    }

    /**
     * Only doShare reads this; it prefixes the Twitter share text with a trailing space.
     */
    public void setTwitterText(String twitterText) {
        this.twitterText = twitterText;
    }

    /**
     * Used by doShare for platforms whose own text is empty, including Facebook and Twitter when
     * theirs are empty.
     */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * Closes the current dialog only when it is showing; any exception from dismiss is printed and
     * swallowed.
     */
    private void dismissDialog() {
        try {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the link-only share panel at the bottom; a platform button dismisses the panel through
     * shareTo, then reports the platform to resultCallback if one was given.
     */
    public void showDialog() {
        shareDialog = new Dialog(context, R.style.DialogTransparent);
        shareDialog.setContentView(R.layout.share_dialog);

        String languageCode = AppConfig.readValue("uc_lang");
        // When uc_lang matches the code of LanguageType.Language.in, Line is offered instead of
        // Facebook; otherwise Facebook instead of Line.
        boolean isInLanguage = LanguageType.Language.in.getLanguageCode().equals(languageCode);

        if (isInLanguage) {
            shareDialog.findViewById(R.id.shareFacebook).setVisibility(View.GONE);
        } else {
            shareDialog.findViewById(R.id.shareLine).setVisibility(View.GONE);
        }


        shareDialog.findViewById(R.id.shareCancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
                Analytics.getInstance().logEvent("share_cancel",
                        "scene", sourceTag, "duet", getDuetValue());
            }
        });

        // Back press or an outside tap logs the same share_cancel event as the cancel button.
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance().logEvent("share_cancel",
                        "scene", sourceTag, "duet", getDuetValue());
            }
        });

        // The install check can only hide the button further; it never re-shows one hidden by the
        // language rule above.
        View fbView = shareDialog.findViewById(R.id.shareFacebook);
        if (!DeviceUtils.isPackageInstalled(context, "com.facebook.katana")) {
            fbView.setVisibility(View.GONE);
        }
        fbView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTo(SharePlatform.Facebook);

                if (resultCallback != null) {
                    resultCallback.onResult(SharePlatform.Facebook);
                }
            }
        });

        View wpView = shareDialog.findViewById(R.id.shareWhatsapp);
        if (!DeviceUtils.isPackageInstalled(context, "com.whatsapp")) {
            wpView.setVisibility(View.GONE);
        }
        wpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTo(SharePlatform.WhatsApp);
                if (resultCallback != null) {
                    resultCallback.onResult(SharePlatform.WhatsApp);
                }
            }
        });

        View lineView = shareDialog.findViewById(R.id.shareLine);
        if (!DeviceUtils.isPackageInstalled(context, "jp.naver.line.android")) {
            lineView.setVisibility(View.GONE);
        }
        lineView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTo(SharePlatform.Line);
                if (resultCallback != null) {
                    resultCallback.onResult(SharePlatform.Line);
                }
            }
        });

        View twiView = shareDialog.findViewById(R.id.shareTwitter);
        if (!DeviceUtils.isPackageInstalled(context, "com.twitter.android")) {
            twiView.setVisibility(View.GONE);
        }
        twiView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTo(SharePlatform.Twitter);
                if (resultCallback != null) {
                    resultCallback.onResult(SharePlatform.Twitter);
                }
            }
        });


        // The More button uses the system chooser, which needs no installed package.
        shareDialog.findViewById(R.id.shareMore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTo(SharePlatform.system);
                if (resultCallback != null) {
                    resultCallback.onResult(SharePlatform.system);
                }
            }
        });

        shareDialog.setCancelable(true);
        Window window = shareDialog.getWindow();
        // The width comes from config as a string; a value that is not an integer makes
        // Integer.valueOf throw, which is caught, leaving the window's default width.
        String winSW = AppConfig.readValue("screen_width");
        if (winSW != null && !winSW.equals("")) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = Integer.valueOf(winSW);
                window.setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Bottom gravity with the bottom animation makes the panel slide up from the screen edge.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogBottomAnim);

        shareDialog.show();
    }

    /**
     * Per-platform prefixes set by the public setters; empty means no prefix.
     */
    private String facebookText = "";
    private String twitterText = "";
    private String defaultText = "";


    /**
     * Order matters: trackShare stores the platform in selectedPlatform, which doShare then reads.
     */
    public void shareTo(SharePlatform platform) {
        dismissDialog();
        trackShare(platform);
        doShare();
    }

    /**
     * "1" only when there is a video and its merge succeeded; every other case, including no
     * video, yields "0".
     */
    private String getDuetValue() {
        String duet = "0";
        if (videoInfo != null) {
            duet = videoInfo.isMergeSucceeded() ? "1" : "0";
        }
        return duet;
    }

    /**
     * Besides logging, this sets selectedPlatform; the video id is sent both as value and as
     * topic_id.
     */
    private void trackShare(SharePlatform platform) {
        selectedPlatform = platform;
        Analytics.getInstance().logEvent("share",
                "type", shareTarget.toString(),//default video,cp....
                "platform", selectedPlatform.toString(),
                "scene", sourceTag,
                "value", videoId,
                "topic_id", videoId,
                "tab_id", tabId,
                "tab_name", tabName,
                "duet", getDuetValue());
    }

    /**
     * Builds prefix + URL + platform ref tag. Example: defaultText "Look", WhatsApp, shareUrl
     * "h/video_detail?id=42&la=en" gives "Look h/video_detail?id=42&la=en&ref=wa". Facebook and
     * system return early; the other cases go through shareToPackage and log success or fail by
     * install state.
     */
    private void doShare() {
        String packageName = null;
        String shareText = null;
        String eventName = null;
        String fbShareText = "";
        // Facebook and Twitter use their own text when set; otherwise any platform falls back to
        // defaultText.
        if (selectedPlatform == SharePlatform.Facebook && !TextUtils.isEmpty(facebookText)) {
            fbShareText = facebookText + " ";
        } else if (selectedPlatform == SharePlatform.Twitter && !TextUtils.isEmpty(twitterText)) {
            fbShareText = twitterText + " ";
        } else if (!TextUtils.isEmpty(defaultText)) {
            fbShareText = defaultText + " ";
        }
        switch (selectedPlatform) {
            case Facebook:
                shareText = shareUrl + (shareUrl.contains("?") ? "&ref=fb" : "?ref=fb");
                shareText = fbShareText + shareText;

                if (shareTarget == ShareTarget.app) {
                    // App shares also get the current epoch milliseconds as a "time" parameter.
                    shareText = shareText + "&time=" + new Date().getTime();
                }

                // Web view targets use the Facebook SDK dialog; all other targets send a text
                // intent to the Facebook app.
                if (ShareTarget.webview == shareTarget) {
                    shareToFacebookSdk(context, shareText);
                } else {
                    shareToFacebookApp(context, shareText);
                }
                return;
            case WhatsApp:
                packageName = "com.whatsapp";
                shareText = fbShareText + shareUrl + (shareUrl.contains("?") ? "&ref=wa" : "?ref=wa");
                eventName = "share_whatsapp";
                break;
            case Line:
                packageName = "jp.naver.line.android";
                shareText = fbShareText + shareUrl + (shareUrl.contains("?") ? "&ref=li" : "?ref=li");
                eventName = "share_line";
                break;
            case Instagram:
                packageName = "com.instagram.android";
                shareText = fbShareText + shareUrl + (shareUrl.contains("?") ? "&ref=in" : "?ref=in");
                eventName = "share_instagram";
                break;
            case Twitter:
                packageName = "com.twitter.android";
                shareText = fbShareText + shareUrl + (shareUrl.contains("?") ? "&ref=twi" : "?ref=twi");
                eventName = "share_twitter";
                break;
            case system:
                // The system chooser gets no ref tag, so the bare shareUrl is shared.
                shareText = fbShareText + shareUrl;
                shareToMore(shareText, context);
                return;
        }
        // The result only says whether the app is installed, not whether sharing started.
        if (shareToPackage(context, shareText, packageName)) {
            Analytics.getInstance().logEvent(eventName, "type", "success", "duet", getDuetValue());
        } else {
            Analytics.getInstance().logEvent(eventName, "type", "fail", "duet", getDuetValue());
        }
    }

    /**
     * With the app installed, sends a text intent straight to it: a chooser when more than one
     * activity matches, a direct start when exactly one does, nothing when none; the "app" event
     * is logged even if starting failed.
     */
    private void shareToFacebookApp(Context context, String shareText) {
        if (DeviceUtils.isPackageInstalled(context, "com.facebook.katana")) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.facebook.katana");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                int count = DeviceUtils.countResolvedActivities(context, intent);
                if (count > 1) {
                    context.startActivity(Intent.createChooser(intent, "Share to Facebook"));
                } else if (count == 1) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(context, "Share fail", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            Analytics.getInstance().logEvent("share_facebook",
                    "type", "app", "duet", getDuetValue());
        } else {
            // Without the Facebook app, the link that ends the text is URL-encoded and opened in
            // Facebook's web sharer.
            try {
                // The text after the last space is taken as the link; with no space lastIndexOf
                // gives -1, so +1 yields 0 and the whole text is used. Example: "Look h/x?ref=fb"
                // gives "h/x?ref=fb", which is encoded with the one-argument URLEncoder.encode and
                // appended to the sharer URL.
                shareText = facebookSharerUrl + URLEncoder.encode(shareText.substring(shareText.lastIndexOf(' ') + 1));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareText)));
                Analytics.getInstance().logEvent("share_facebook",
                        "type", "webview", "duet", getDuetValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Base of Facebook's web sharer; the encoded link is appended as the value of its u parameter.
     */
    private static String facebookSharerUrl = "https://www.facebook.com/sharer/sharer.php?u=";

    /**
     * With the Facebook app installed, shares the last space-separated token as a link through the
     * SDK's ShareDialog; without the app, opens the web sharer as shareToFacebookApp does.
     */
    private void shareToFacebookSdk(Context context, String shareText) {
        if (DeviceUtils.isPackageInstalled(context, "com.facebook.katana")) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareText.substring(shareText.lastIndexOf(' ') + 1)))
                    .build();
            try {
                // A context that is not an Activity throws ClassCastException here, which sends
                // the share to shareToFacebookApp instead.
                Activity activity = (Activity) context;
                ShareDialog shareDialog = new ShareDialog(activity);
                // AUTOMATIC mode lets the SDK pick how to show the dialog; when it cannot show
                // this content, only a toast appears.
                if (shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                } else {
                    Toast.makeText(context, "Share fail", Toast.LENGTH_SHORT).show();
                }

                Analytics.getInstance().logEvent("share_facebook",
                        "type", "app", "duet", getDuetValue());
            } catch (Exception e) {
                shareToFacebookApp(context, shareText);
            }
        } else {
            try {
                shareText = facebookSharerUrl + URLEncoder.encode(shareText.substring(shareText.lastIndexOf(' ') + 1));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareText)));
                Analytics.getInstance().logEvent("share_facebook",
                        "type", "webview", "duet", getDuetValue());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registered once per instance on the first system share on API 22 and above, to receive which
     * target the user picked.
     */
    private ShareMoreBroadcast moreBroadcast;

    /**
     * Appends the target's message after the text, separated by a space; a null message becomes
     * "". Example: "...&ref=wa" with title "Cat" sends "...&ref=wa Cat". Returns false only when
     * the package is missing, after a toast.
     */
    private boolean shareToPackage(Context context, String shareText, String packageName) {
        boolean installed = false;
        if (DeviceUtils.isAppInstalled(context, packageName)) {
            installed = true;
            try {
                String smsg = getShareMessage();
                if (smsg == null) smsg = "";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_TEXT, shareText + " " + smsg);
                int count = DeviceUtils.countResolvedActivities(context, intent);
                if (count > 1) {
                    context.startActivity(Intent.createChooser(intent, "Share"));
                } else if (count == 1) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(context, "Share fail", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "Sorry, you have not installed this App", Toast.LENGTH_SHORT).show();
        }
        return installed;
    }

    /**
     * File-only variant; with a null text the intent is typed as video.
     */
    private boolean shareFileToPackage(Context context, Uri fileUri, String packageName) {
        return shareFileOrTextToPackage(context, fileUri, null, packageName);
    }

    private boolean shareFileOrTextToPackage(Context context, Uri fileUri, String text, String packageName) {
        boolean installed = false;
        if (fileUri != null || !TextUtils.isEmpty(text)) {
            if (DeviceUtils.isAppInstalled(context, packageName)) {
                installed = true;
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage(packageName);

                    if (fileUri != null && !TextUtils.isEmpty(text)) {
                        intent.setType("*/*");// 此处可发送多种文件
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else if (fileUri != null) {
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    } else if (!TextUtils.isEmpty(text)) {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    // Same launch rule as the other helpers: chooser above one match, direct start
                    // at one, nothing at zero.
                    int count = DeviceUtils.countResolvedActivities(context, intent);
                    if (count > 1) {
                        context.startActivity(Intent.createChooser(intent, "Share"));
                    } else if (count == 1) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Share fail", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "Sorry, you have not installed this App", Toast.LENGTH_SHORT).show();
            }
        }
        return installed;
    }

    /**
     * Sends every URI as EXTRA_STREAM in one ACTION_SEND_MULTIPLE intent; errors are only printed,
     * with no toast, and the result still reflects installation.
     */
    private boolean shareMultipleToPackage(Context context, ArrayList<Uri> fileUris, String packageName) {
        boolean installed = false;
        if (DeviceUtils.isAppInstalled(context, packageName)) {
            installed = true;
            try {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                intent.setType("*/*");
                intent.setPackage(packageName);
                int count = DeviceUtils.countResolvedActivities(context, intent);
                if (count > 1) {
                    context.startActivity(Intent.createChooser(intent, "Share"));
                } else if (count == 1) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return installed;
    }

    /**
     * Unlike shareToPackage, the message comes first here: message + " " + text.
     */
    private void shareToMore(String shareText, Context context) {
        try {
            String smsg = getShareMessage();
            if (smsg == null) smsg = "";

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, smsg + " " + shareText);
            // The three-argument createChooser that reports the chosen target exists from API 22,
            // so older devices get a plain chooser with no report.
            if (Build.VERSION.SDK_INT < 22) {
                context.startActivity(Intent.createChooser(intent, "Choose to share"));
            } else {
                if (moreBroadcast == null) {
                    moreBroadcast = new ShareMoreBroadcast();
                    context.registerReceiver(moreBroadcast, new IntentFilter("share_more_choose_action"));
                }
                // The broadcast carries the video id and, when a video exists, its tag, uuid and
                // category, for the receiver registered above.
                Intent broadcastIntent = new Intent("share_more_choose_action");
                broadcastIntent.putExtra("videoId", videoId);
                if (videoInfo != null) {
                    broadcastIntent.putExtra("recoId", videoInfo.getTag());
                    broadcastIntent.putExtra("playId", videoInfo.getUuid());
                    broadcastIntent.putExtra("cdata", videoInfo.getCategory());
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
                // replaces its extras with the current video's.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                context.startActivity(Intent.createChooser(intent, "Choose to share", pendingIntent.getIntentSender()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * app uses a fixed string, cp formats the title into a string resource, activity and hashtag
     * share no message, and every other target, including video and ugc_video, uses the title.
     */
    private String getShareMessage() {
        String msg = null;
        switch (shareTarget) {
            case app:
                msg = context.getString(R.string.share_msg_app);
                break;
            case video:
                msg = shareTitle;
                break;
            case cp:
                msg = String.format(context.getString(R.string.share_msg_cp), shareTitle);
                break;
            case ugc_video:
                msg = shareTitle;
                break;
            case activity:
            case hashtag:
                msg = "";
                break;
            default:
                msg = shareTitle;
                break;
        }
        return msg;
    }

    /**
     * Runs only when no panel from this method is open and a network is available; the grid has
     * four columns, and a click on an item routes by the item's name.
     */
    public void showUgcShareDialog() {
        if (context != null && !dialogShowing) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                Toast.makeText(context, R.string.player_no_net, Toast.LENGTH_SHORT).show();
                return;
            }
            // dialogShowing is cleared only by this dialog's dismiss listener below.
            dialogShowing = true;
            isUploadShare = false;
            shareDialog = new Dialog(context, R.style.DialogTransparent);
            shareDialog.setContentView(R.layout.ugc_share_dialog);
            recyclerView = (RecyclerView) shareDialog.findViewById(R.id.recyclerview1);

            shareItems = buildPlatformList();

            // Four or fewer items fit one grid row, so the list height is fixed at 80dp.
            if (shareItems.size() <= 4) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams.height = DeviceUtils.dipToPx(80.0F, context);
                recyclerView.setLayoutParams(layoutParams);
            }
            shareDialog.findViewById(R.id.shareCancle).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                    Analytics.getInstance().logEvent("share_cancel",
                            "scene", "UGCVideoDetail", "cancel_share_type", 0, "duet", getDuetValue());
                }
            });

            shareAdapter = new ShareListAdapter(context, shareItems);
            recyclerView.setLayoutManager(new SafeGridLayoutManager(context, 4));
            recyclerView.setAdapter(shareAdapter);

            shareAdapter.setItemClickListener(new ShareListAdapter.ShareItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {

                    // Facebook and Line share the link at once, reported to the server as share
                    // type 1.
                    if (shareItems.get(position).getName().equals("Facebook")) {
                        selectedPlatform = SharePlatform.Facebook;
                        recordPlatformOrder("Facebook");
                        shareDirect();
                        reportShareEvent(videoId, selectedPlatform.name(), 1);
                        dismissDialog();
                    } else if (shareItems.get(position).getName().equals("Messenger")) {
                        selectedPlatform = SharePlatform.Messenger;
                        recordPlatformOrder("Messenger");
                        dismissDialog();
                        // On the video detail screen WhatsApp and Messenger first ask link or
                        // file; from other screens they share the link.
                        if ("UGCVideoDetail".equals(sourceTag)) {
                            showShareTypeChooser();
                        } else {
                            shareDirect();
                        }
                    } else if (shareItems.get(position).getName().equals("Line")) {
                        selectedPlatform = SharePlatform.Line;
                        recordPlatformOrder("Line");
                        shareDirect();
                        reportShareEvent(videoId, selectedPlatform.name(), 1);
                        dismissDialog();
                    } else if (shareItems.get(position).getName().equals("WhatsApp")) {
                        selectedPlatform = SharePlatform.WhatsApp;
                        recordPlatformOrder("WhatsApp");
                        dismissDialog();
                        if ("UGCVideoDetail".equals(sourceTag)) {
                            showShareTypeChooser();
                        } else {
                            shareDirect();
                        }
                    } else if (shareItems.get(position).getName().equals("Instagram")) {
                        // Instagram takes only the file: an existing local copy is shared and
                        // reported as type 2 at once; otherwise the file is downloaded and the
                        // download callback shares and reports it.
                        dismissDialog();
                        selectedPlatform = SharePlatform.Instagram;
                        recordPlatformOrder("Instagram");
                        videoFilePath = getVideoFilePath();
                        File file = new File(videoFilePath);
                        if (file.exists()) {
                            shareFileToPackage(context, Uri.fromFile(file), "com.instagram.android");
                            reportShareEvent(videoId, selectedPlatform.name(), 2);
                        } else {
                            showPreparingDialog();
                            startVideoDownload();
                        }
                    } else if (shareItems.get(position).getName().equals("Shareit")) {
                        // Shareit needs both the video and a copy of this app's APK; if either is
                        // missing, the video is downloaded, and onSuccess tries again with the
                        // APK.
                        selectedPlatform = SharePlatform.Shareit;
                        recordPlatformOrder("Shareit");
                        dismissDialog();
                        prepareApkFile();
                        ArrayList<Uri> uris = new ArrayList<>();
                        videoFilePath = getVideoFilePath();

                        if (new File(videoFilePath).exists()) {
                            uris.add(Uri.fromFile(new File(videoFilePath)));
                        }

                        if (new File(appApkPath).exists()) {
                            uris.add(Uri.fromFile(new File(appApkPath)));
                        }

                        if (uris.size() == 2) {
                            shareMultipleToPackage(context, uris, "com.lenovo.anyshare.gps");
                            reportShareEvent(videoId, selectedPlatform.name(), 2);
                        } else {
                            showPreparingDialog();
                            startVideoDownload();
                        }

                    } else if (shareItems.get(position).getName().equals("More")) {
                        // More and Copy Link are not written to the saved platform order.
                        selectedPlatform = SharePlatform.system;
                        shareDirect();
                        dismissDialog();
                    } else if (shareItems.get(position).getName().equals("Copy Link")) {
                        // The copied link is the bare shareUrl, with no ref tag.
                        selectedPlatform = SharePlatform.CopyLink;
                        if (DeviceUtils.copyToClipboard(context, shareUrl)) {
                            Toast.makeText(context, R.string.ugc_share_copy_success, Toast.LENGTH_SHORT).show();
                        }
                        dismissDialog();
                    }

                    // Every click ends with an analytics share event, using whatever
                    // selectedPlatform holds at this point.
                    trackShare(selectedPlatform);

                }
            });

            shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.getInstance().logEvent("share_cancel",
                            "scene", isUploadShare ? "ugc_upload_video" : "UGCVideoDetail", "cancel_share_type", 0, "duet", getDuetValue());
                }
            });

            // Clears the guard that blocks a second panel from this method.
            shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });

            shareDialog.setCancelable(true);
            Window window = shareDialog.getWindow();
            String winSW = AppConfig.readValue("screen_width");
            if (winSW != null && !winSW.equals("")) {
                try {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = Integer.valueOf(winSW);
                    window.setAttributes(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogBottomAnim);

            shareDialog.show();

            // Logs which share apps are installed each time this panel opens.
            logShareAppInstalls();
        }
    }

    /**
     * Second step for WhatsApp or Messenger: the link button shares share type 1 text, and the
     * file button shares the local video with type 2 text or downloads it first. videoInfo must be
     * set, since both buttons read isMergeSucceeded.
     */
    private void showShareTypeChooser() {
        shareDialog = new Dialog(context, R.style.DialogTransparent);
        shareDialog.setContentView(R.layout.ugc_share_choose_type_dialog);
        shareDialog.findViewById(R.id.tvShareByLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getShareText();
                if (selectedPlatform == SharePlatform.WhatsApp) {
                    shareToPackage(context, message, "com.whatsapp");
                } else if (selectedPlatform == SharePlatform.Messenger) {
                    shareToPackage(context, message, "com.facebook.orca");
                }
                dismissDialog();
                // The link choice is reported to the server here; the file choice reports only
                // once a file is shared.
                trackShareClick("UGCVideoDetail", selectedPlatform, 1, videoInfo.isMergeSucceeded());
                reportShareEvent(videoId, selectedPlatform.name(), 1);
            }
        });
        shareDialog.findViewById(R.id.tvShareByFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                videoFilePath = getVideoFilePath();
                File file = new File(videoFilePath);
                if (file.exists()) {
                    if (selectedPlatform == SharePlatform.WhatsApp) {
                        shareFileOrTextToPackage(context, Uri.fromFile(file), buildShareText(2), "com.whatsapp");
                    } else if (selectedPlatform == SharePlatform.Messenger) {
                        shareFileOrTextToPackage(context, Uri.fromFile(file), buildShareText(2), "com.facebook.orca");
                    }
                    reportShareEvent(videoId, selectedPlatform.name(), 2);
                } else {
                    showPreparingDialog();
                    startVideoDownload();
                }
                trackShareClick("UGCVideoDetail", selectedPlatform, 2, videoInfo.isMergeSucceeded());
            }
        });


        shareDialog.findViewById(R.id.shareCancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
                // cancel_share_type 1 marks a cancel in the link-or-file step; 0 is used for the
                // first panel.
                Analytics.getInstance().logEvent("share_cancel",
                        "scene", "UGCVideoDetail", "platform", selectedPlatform.toString(), "cancel_share_type", 1, "duet", getDuetValue());
            }
        });

        shareDialog.setCancelable(true);
        Window window = shareDialog.getWindow();
        String winSW = AppConfig.readValue("screen_width");
        if (winSW != null && !winSW.equals("")) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = Integer.valueOf(winSW);
                window.setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogBottomAnim);

        shareDialog.show();
    }

    /**
     * Link sharing uses share type 1; file sharing calls buildShareText(2) directly.
     */
    private String getShareText() {
        return buildShareText(1);
    }

    /**
     * Returns "" for the UGC scenes when there is no video. Example: shareUrl
     * "h/ugc_video_detail?id=7&la=en", WhatsApp, type 2, scene "UGCVideoDetail" gives
     * "h/ugc_video_detail?id=7&la=en&ref=wa&sharetype=2", set into the uploader-name string unless
     * the signed-in user uploaded the video.
     */
    private String buildShareText(int shareType) {
        String shareUrlTemp = "";
        String shareText = "";
        if (videoInfo == null && ("UGCVideoDetail".equals(sourceTag) || "ugc_upload_video".equals(sourceTag))) {
            return shareText;
        }
        switch (selectedPlatform) {
            case Facebook:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=fb" : "?ref=fb");
                if (shareTarget == ShareTarget.app) {
                    shareUrlTemp = shareUrlTemp + "&time=" + new Date().getTime();
                }
                break;
            case WhatsApp:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=wa" : "?ref=wa");

                break;
            case Line:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=li" : "?ref=li");

                break;
            case Instagram:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=in" : "?ref=in");

                break;
            case Messenger:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=msg" : "?ref=msg");
                break;
            case Shareit:
                shareUrlTemp = shareUrl + (shareUrl.contains("?") ? "&ref=sit" : "?ref=sit");
                break;
            // Platforms without a case here, such as system, CopyLink and Twitter, use shareUrl
            // without a ref tag.
            default:
                shareUrlTemp = shareUrl;
                break;
        }

        if ("ugc_webview".equals(sourceTag) || "propaganda".equals(sourceTag) || "propaganda_topic".equals(sourceTag)) {
            // Web view and campaign scenes share only the URL, with no wrapping sentence.
            shareUrlTemp = shareUrlTemp + "&sharetype=" + shareType;
            shareText = shareUrlTemp;
        } else if ("ugc_topic".equals(sourceTag)) {
            // Stores the trailing space in shareTitle itself; the endsWith check keeps repeated
            // calls from adding more spaces.
            if (!TextUtils.isEmpty(shareTitle) && !shareTitle.endsWith(" ")) {
                shareTitle = shareTitle + " ";
            }
            shareText = shareTitle + shareUrlTemp + "&sharetype=" + shareType;
        } else {
            shareUrlTemp = shareUrlTemp + "&sharetype=" + shareType;
            User loginUser = LoginManager.getCurrentUser();

            // The self-share string is used only when a signed-in user with a non-empty uid is the
            // uploader; any other case names the uploader.
            if (loginUser == null || TextUtils.isEmpty(loginUser.getUid()) || !loginUser.getUid().equals(videoInfo.getUploaderUid())) {
                shareText = context.getResources().getString(R.string.ugc_share_text, videoInfo.getUploaderName(), shareUrlTemp);
            } else {
                shareText = context.getResources().getString(R.string.ugc_share_text_self, shareUrlTemp);
            }

        }
        return shareText;
    }


    /**
     * Shares the getShareText link for selectedPlatform, so setPlatform or a click handler must
     * run first; unlike doShare, no custom prefix text is added, and Messenger is handled here.
     */
    public void shareDirect() {
        String packageName = null;
        String shareText = getShareText();
        String eventName = null;
        switch (selectedPlatform) {
            case Facebook:
                if (ShareTarget.webview == shareTarget) {
                    shareToFacebookSdk(context, shareText);
                } else {
                    shareToFacebookApp(context, shareText);
                }
                return;
            case WhatsApp:
                packageName = "com.whatsapp";
                eventName = "share_whatsapp";
                break;
            case Line:
                packageName = "jp.naver.line.android";
                eventName = "share_line";
                break;
            case Instagram:
                packageName = "com.instagram.android";
                eventName = "share_instagram";
                break;
            case Messenger:
                packageName = "com.facebook.orca";
                eventName = "share_messenger";
                break;
            case Shareit:
                break;
            case system:
                shareToMore(shareText, context);
                return;
        }
        if (shareToPackage(context, shareText, packageName)) {
            Analytics.getInstance().logEvent(eventName, "type", "success", "duet", getDuetValue());
        } else {
            Analytics.getInstance().logEvent(eventName, "type", "fail", "duet", getDuetValue());
        }
    }


    /**
     * Downloads the video to the per-video file path and, on success, shares it according to
     * selectedPlatform. The URL is the watermark attribute picked from the video's attributes when
     * it has a non-empty value, otherwise a server URL built from the video id.
     */
    private void startVideoDownload() {
        downloadCancelled = false;
        videoFilePath = getVideoFilePath();
        UgcVideo.Attribute attr = UgcUtils.pickWatermarkUrl(videoInfo.getAttributes());

        String downloadVideoUrl = "http://ugcdata.example/ugcvideo.php?id=" + videoInfo.getId();
        String url = downloadVideoUrl;
        if (attr != null && !TextUtils.isEmpty(attr.getValue())) {
            url = attr.getValue();
        }

        // -1 marks "size unknown" until the first progress callback stores the total.
        downloadSize = -1;
        downloadStartTime = System.currentTimeMillis();
        downloadTask = new SimpleDownloadTask(url, videoFilePath, new SimpleDownloadTask.Listener() {
            @Override
            public void onSuccess(String url) {
                // A download that finishes after a cancel is neither shared nor reported.
                if (!downloadCancelled) {
                    dismissDialog();
                    videoFilePath = getVideoFilePath();
                    File file = new File(videoFilePath);
                    // If the file is missing after a reported success, nothing is shared and
                    // nothing is logged.
                    if (file.exists()) {
                        switch (selectedPlatform) {
                            case Instagram:
                                shareFileToPackage(context, Uri.fromFile(file), "com.instagram.android");
                                break;
                            case Messenger:
                                shareFileToPackage(context, Uri.fromFile(file), "com.facebook.orca");
                                break;
                            case WhatsApp:
                                shareFileOrTextToPackage(context, Uri.fromFile(file), buildShareText(2), "com.whatsapp");
                                break;
                            // The video was just checked to exist, so only the APK can be missing;
                            // without it the list stays at one URI and nothing is sent.
                            case Shareit:
                                prepareApkFile();
                                ArrayList<Uri> uris = new ArrayList<>();
                                uris.add(Uri.fromFile(new File(videoFilePath)));

                                if (new File(appApkPath).exists()) {
                                    uris.add(Uri.fromFile(new File(appApkPath)));
                                }

                                if (uris.size() == 2) {
                                    shareMultipleToPackage(context, uris, "com.lenovo.anyshare.gps");
                                }

                                break;
                        }
                        // Reported as share type 2 (file) for every platform handled by this
                        // switch.
                        reportShareEvent(videoId, selectedPlatform.name(), 2);

                        Analytics.getInstance().logEvent("share_download_complete",
                                "scene", isUploadShare ? "ugc_upload_video" : "UGCVideoDetail", "platform", selectedPlatform, "key_download_video_size", downloadSize, "key_download_time", System.currentTimeMillis() - downloadStartTime);
                    }
                }
            }

            @Override
            public void onFailed(String url) {
                if (!downloadCancelled) {
                    Toast.makeText(context, R.string.ugc_share_download_fail, Toast.LENGTH_SHORT).show();
                    dismissDialog();
                    Analytics.getInstance().logEvent("share_download_fail", "scene", isUploadShare ? "ugc_upload_video" :
                            "UGCVideoDetail", "platform", selectedPlatform, "key_download_video_size", downloadSize, "key_download_time", System.currentTimeMillis() - downloadStartTime);
                }
            }

            @Override
            public void onProgress(long total, long hasDownload) {
                downloadSize = total;
                if (!downloadCancelled && progressText != null && progressBar != null) {
                    // Guards the division below when the total size is unknown or zero.
                    if (total == 0) {
                        return;
                    }
                    // Example: polling left progressPercent at 12 and half the bytes are in, so
                    // (100 - 12) * 0.5 = 44 and the bar shows 56%. The check below only moves the
                    // bar forward and never past 100.
                    double factor = (100 - progressPercent) * hasDownload * 1.0 / total;
                    int percent = (int) factor + progressPercent;
                    if (progressBar.getProgress() < percent && percent <= 100) {
                        progressBar.setProgress(percent);
                        progressText.setText(String.valueOf(percent + "%"));
                    }
                }
            }
        });

        DownloadManager.getInstance().enqueue(downloadTask);
        Analytics.getInstance().logEvent("share_download_start",
                "scene", isUploadShare ? "ugc_upload_video" : "UGCVideoDetail", "platform", selectedPlatform, "key_download_video_size", -1, "key_download_time", -1);
    }

    /**
     * Replaces shareDialog with a progress dialog showing the cover image; back press and outside
     * taps are disabled, so the cancel button is the only way out, and it stops both polling and
     * the download.
     */
    private void showPreparingDialog() {
        shareDialog = new Dialog(context, R.style.DialogTransparent);
        shareDialog.setContentView(R.layout.ugc_share_preparing);

        ImageView poster = (ImageView) shareDialog.findViewById(R.id.ivPoster);
        progressBar = (ProgressBar) shareDialog.findViewById(R.id.progressBar1);
        progressText = (TextView) shareDialog.findViewById(R.id.tvProgressText);

        progressText.setText("0%");

        String url = UgcUtils.buildDefaultCoverUrl(videoInfo);

        ImageLoaderManager.getInstance().displayImage(url, poster, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_video));

        shareDialog.findViewById(R.id.shareCancle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadCancelled = true;
                DownloadManager.getInstance().cancelTask(downloadTask);
                dismissDialog();
                Analytics.getInstance().logEvent("share_download_cancel",
                        "scene", isUploadShare ? "ugc_upload_video" : "UGCVideoDetail", "platform", selectedPlatform);
            }
        });

        shareDialog.setCancelable(false);
        Window window = shareDialog.getWindow();
        String winSW = AppConfig.readValue("screen_width");
        if (winSW != null && !winSW.equals("")) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = Integer.valueOf(winSW);
                window.setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Upload shares keep the dialog at the top, where the upload panel sits; other shares use
        // the bottom.
        if (isUploadShare) {
            window.setGravity(Gravity.TOP);
            window.setWindowAnimations(R.style.DialogTopAnim);
        } else {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogBottomAnim);
        }
        shareDialog.show();
    }

    /**
     * Last computed local video path; the click handlers and download callbacks recompute it
     * before each use.
     */
    private String videoFilePath;

    /**
     * The path depends only on the video id, so a file downloaded earlier is found and reused by
     * the exists checks. It uses external storage when mounted, else the app files dir, under the
     * Movies folder; mkdir creates only that last level.
     */
    private String getVideoFilePath() {
        String videoDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() : context.getFilesDir().getAbsolutePath();
        videoDir = videoDir + File.separator
                + Environment.DIRECTORY_MOVIES;
        File dir = new File(videoDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return videoDir + File.separator + "MyApp_" + videoInfo.getId() + ".mp4";
    }

    private ShareListAdapter shareAdapter;
    private UploadListAdapter uploadAdapter;

    /**
     * Guard for showUgcShareDialog only; showUploadShareDialog checks shareDialog.isShowing
     * instead.
     */
    private boolean dialogShowing;

    /**
     * Shows the upload panel at the top: a horizontal platform list plus a hidden link-or-file
     * chooser. The panel is skipped while any dialog from this instance is showing, and closes
     * itself after five seconds unless the user touches it.
     */
    public void showUploadShareDialog(boolean autoDismiss) {
        if (context == null || (shareDialog != null && shareDialog.isShowing())) {
            return;
        }

        autoDismissEnabled = autoDismiss;

        isUploadShare = true;
        shareDialog = new Dialog(context, R.style.DialogTransparent);
        shareDialog.setContentView(R.layout.ugc_upload_share_dialog);
        shareDialog.setCancelable(true);


        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance().logEvent("share_cancel",
                        "scene", "ugc_upload_video", "cancel_share_type", 0, "duet", getDuetValue());
            }
        });


        recyclerView = (RecyclerView) shareDialog.findViewById(R.id.recyclerview1);
        // Returning false leaves the touch to the list, so scrolling and clicks still work; the
        // touch only stops the auto-dismiss.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autoDismissEnabled = false;
                sharePanelShowing = false;
                return false;
            }
        });
        typeChooserLayout = (LinearLayout) shareDialog.findViewById(R.id.llShareTypeChoose);
        // Starts hidden; toggleTypeChooser makes it visible and switches its height between 0 and
        // 122dp.
        typeChooserLayout.setVisibility(View.GONE);

        ImageView poster = (ImageView) shareDialog.findViewById(R.id.ivPoster);
        String url = UgcUtils.buildDefaultCoverUrl(videoInfo);
        ImageLoaderManager.getInstance().displayImage(url, poster, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_video));

        shareDialog.findViewById(R.id.tvShareByLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getShareText();
                if (selectedPlatform == SharePlatform.WhatsApp) {
                    shareToPackage(context, message, "com.whatsapp");
                } else if (selectedPlatform == SharePlatform.Messenger) {
                    shareToPackage(context, message, "com.facebook.orca");
                }
                dismissDialog();
                reportShareEvent(videoId, selectedPlatform.name(), 1);
                trackShareClick("ugc_upload_video", selectedPlatform, 1, videoInfo.isMergeSucceeded());
            }
        });
        shareDialog.findViewById(R.id.tvShareByFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                videoFilePath = getVideoFilePath();
                File file = new File(videoFilePath);
                if (file.exists()) {
                    if (selectedPlatform == SharePlatform.WhatsApp) {
                        // The file is sent together with share type 2 text, so WhatsApp gets both
                        // the video and the link.
                        shareFileOrTextToPackage(context, Uri.fromFile(file), buildShareText(2), "com.whatsapp");
                    } else if (selectedPlatform == SharePlatform.Messenger) {
                        shareFileOrTextToPackage(context, Uri.fromFile(file), buildShareText(2), "com.facebook.orca");
                    }
                    reportShareEvent(videoId, selectedPlatform.name(), 2);
                } else {
                    // Unlike the detail panel, a missing file here starts with polling for the
                    // watermarked URL; retryCount 0 makes the first poll run at once, and the
                    // progress bar starts from 0.
                    downloadCancelled = false;
                    retryCount = 0;
                    progressPercent = 0;
                    startTime = System.currentTimeMillis();
                    showPreparingDialog();
                    pollVideoReady();
                }
                trackShareClick("ugc_upload_video", selectedPlatform, 2, videoInfo.isMergeSucceeded());
            }
        });

        shareItems = buildPlatformList();

        uploadAdapter = new UploadListAdapter(context, shareItems);
        uploadAdapter.setItemClickListener(uploadItemListener);
        MeasuringLinearLayoutManager layoutManager = new MeasuringLinearLayoutManager(context);
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(uploadAdapter);

        Window window = shareDialog.getWindow();
        String winSW = AppConfig.readValue("screen_width");
        if (winSW != null && !winSW.equals("")) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = Integer.valueOf(winSW);
                window.setAttributes(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        window.setGravity(Gravity.TOP);
        window.setWindowAnimations(R.style.DialogTopAnim);
        shareDialog.show();
        sharePanelShowing = true;
        // Five seconds later the panel closes and logs share_cancel_auto, unless a touch or click
        // has cleared autoDismissEnabled.
        AppGlobals.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoDismissEnabled) {
                    dismissDialog();
                    Analytics.getInstance().logEvent("share_cancel_auto",
                            "scene", isUploadShare ? "ugc_upload_video" : "UGCVideoDetail", "duet", getDuetValue());
                }
            }
        }, 5 * 1000L);
    }

    // Collects the available platforms, then moves recently used ones to the front.
    private List<ShareChannel> buildPlatformList() {
        // Candidates in default order: WhatsApp, Shareit and Instagram in UGC scenes only, Line or
        // Facebook by language (Facebook without an install check), Messenger, then Copy Link and
        // More, which are always present.
        List<ShareChannel> data = new ArrayList<ShareChannel>();

        if (DeviceUtils.isAppInstalled(context, "com.whatsapp")) {
            data.add(new ShareChannel("WhatsApp", R.drawable.whatsapp));
        }

        if (("ugc_upload_video".equals(sourceTag) || "UGCVideoDetail".equals(sourceTag)) && DeviceUtils.isAppInstalled(context, "com.lenovo.anyshare.gps")) {
            data.add(new ShareChannel("Shareit", R.drawable.shareit));
        }

        String languageCode = AppConfig.readValue("uc_lang");
        boolean isInLanguage = LanguageType.Language.in.getLanguageCode().equals(languageCode);

        if (isInLanguage) {
            if (DeviceUtils.isAppInstalled(context, "jp.naver.line.android")) {
                data.add(new ShareChannel("Line", R.drawable.line));
            }
        } else {
            data.add(new ShareChannel("Facebook", R.drawable.fb));
        }

        if (DeviceUtils.isAppInstalled(context, "com.facebook.orca")) {
            data.add(new ShareChannel("Messenger", R.drawable.messenger));
        }

        if (("ugc_upload_video".equals(sourceTag) || "UGCVideoDetail".equals(sourceTag)) && DeviceUtils.isAppInstalled(context, "com.instagram.android")) {
            data.add(new ShareChannel("Instagram", R.drawable.ins));
        }

        data.add(new ShareChannel("Copy Link", R.drawable.copylink));

        data.add(new ShareChannel("More", R.drawable.more));


        if (platformOrder == null) {
            platformOrder = loadPlatformOrder();
        }

        // Each saved name in turn moves its first matching item into the new list; saved names
        // with no match are skipped, and the rest keep their default order. Example: saved
        // [Messenger, Line, WhatsApp] with [WhatsApp, Facebook, Messenger, Copy Link, More] gives
        // Messenger, WhatsApp, Facebook, Copy Link, More.
        if (!platformOrder.isEmpty()) {
            List<ShareChannel> dataByOrder = new ArrayList<ShareChannel>();
            int index = 0;
            while (platformOrder.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    if (platformOrder.get(index).equals(data.get(i).getName())) {
                        dataByOrder.add(data.get(i));
                        data.remove(i);
                        break;
                    }
                }
                index++;
                // Ends after every saved name has been tried once.
                if (index == platformOrder.size()) {
                    break;
                }
            }
            dataByOrder.addAll(data);
            return dataByOrder;
        }

        return data;
    }


    /**
     * While true, the next click on an upload list item only collapses the chooser.
     */
    private boolean typeChooserExpanded;

    /**
     * The first call makes the layout visible; the expanded state then sets its height to 122dp
     * and the collapsed state to 0.
     */
    private void toggleTypeChooser() {
        if (typeChooserLayout.getVisibility() == View.GONE) {
            typeChooserLayout.setVisibility(View.VISIBLE);
        }

        typeChooserExpanded = !typeChooserExpanded;
        int targetHeight = 0;
        if (typeChooserExpanded) {
            targetHeight = DeviceUtils.dipToPx(122.0F, context);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) typeChooserLayout.getLayoutParams();
        layoutParams.height = targetHeight;
        typeChooserLayout.setLayoutParams(layoutParams);
    }

    /**
     * Set by buildApkPath; prepareApkFile must run before any code reads it.
     */
    private String appApkPath;

    /**
     * Number of watermark polls started; the field is shared by pollVideoReady, progressRunnable
     * and trackWatermarkWait.
     */
    private int retryCount = 0;

    /**
     * Current download; the preparing dialog's cancel button passes it to
     * DownloadManager.cancelTask.
     */
    private SimpleDownloadTask downloadTask;

    /**
     * Copies the installed APK of this package into the home dir only if no copy for this app
     * version exists yet.
     */
    private void prepareApkFile() {
        buildApkPath();
        if (!new File(appApkPath).exists()) {
            String sourceApk = DeviceUtils.getApkSourceDir(context, context.getPackageName());
            copyFile(sourceApk, appApkPath);
        }
    }

    /**
     * The file name includes the "appver" config value, so each app version gets its own copy;
     * mkdirs creates any missing parent folders.
     */
    private void buildApkPath() {
        String homeDir = AppConfig.readValue("gPathHome");
        File dir = new File(homeDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String version = AppConfig.readValue("appver");
        appApkPath = homeDir + File.separator + "MyApp_" + version + ".apk";
    }

    /**
     * Copies in 8 KB chunks; a null or missing source does nothing, and errors are printed rather
     * than thrown. Both streams are closed in finally, each in its own try.
     */
    private static void copyFile(String sourcePath, String toFile) {
        FileInputStream fosfrom = null;
        FileOutputStream fosto = null;
        File newFile = null;
        if (sourcePath != null)
            newFile = new File(sourcePath);
        if (newFile != null && newFile.exists()) {
            int bytes_read;
            byte[] buffer = new byte[8192];
            try {
                fosfrom = new FileInputStream(newFile);
                fosto = new FileOutputStream(toFile);
                while ((bytes_read = fosfrom.read(buffer)) != -1) {
                    fosto.write(buffer, 0, bytes_read);
                }
                fosto.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fosfrom != null) {
                    try {
                        fosfrom.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fosto != null) {
                    try {
                        fosto.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Any click stops the auto-dismiss. WhatsApp and Messenger open the link-or-file chooser
     * instead of sharing; the other platforms behave as in the detail panel.
     */
    private UploadListAdapter.UploadItemClickListener uploadItemListener = new UploadListAdapter.UploadItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            autoDismissEnabled = false;
            // An open chooser makes the click collapse it and return, skipping the share and the
            // analytics event below.
            if (typeChooserExpanded) {
                toggleTypeChooser();
                return;
            }
            if (shareItems.get(position).getName().equals("Facebook")) {
                selectedPlatform = SharePlatform.Facebook;
                recordPlatformOrder("Facebook");
                shareDirect();
                reportShareEvent(videoId, selectedPlatform.name(), 1);
                dismissDialog();
            } else if (shareItems.get(position).getName().equals("Messenger")) {
                selectedPlatform = SharePlatform.Messenger;
                recordPlatformOrder("Messenger");
                toggleTypeChooser();
            } else if (shareItems.get(position).getName().equals("Line")) {
                selectedPlatform = SharePlatform.Line;
                recordPlatformOrder("Line");
                shareDirect();
                reportShareEvent(videoId, selectedPlatform.name(), 1);
                dismissDialog();
            } else if (shareItems.get(position).getName().equals("WhatsApp")) {
                selectedPlatform = SharePlatform.WhatsApp;
                recordPlatformOrder("WhatsApp");
                toggleTypeChooser();
            } else if (shareItems.get(position).getName().equals("Instagram")) {
                dismissDialog();
                selectedPlatform = SharePlatform.Instagram;
                recordPlatformOrder("Instagram");
                videoFilePath = getVideoFilePath();
                File file = new File(videoFilePath);
                if (file.exists()) {
                    shareFileToPackage(context, Uri.fromFile(file), "com.instagram.android");
                    reportShareEvent(videoId, selectedPlatform.name(), 2);
                } else {
                    showPreparingDialog();
                    startVideoDownload();
                }
            } else if (shareItems.get(position).getName().equals("Shareit")) {
                selectedPlatform = SharePlatform.Shareit;
                recordPlatformOrder("Shareit");
                dismissDialog();
                prepareApkFile();
                ArrayList<Uri> uris = new ArrayList<>();
                videoFilePath = getVideoFilePath();

                if (new File(videoFilePath).exists()) {
                    uris.add(Uri.fromFile(new File(videoFilePath)));
                }

                if (new File(appApkPath).exists()) {
                    uris.add(Uri.fromFile(new File(appApkPath)));
                }

                if (uris.size() == 2) {
                    shareMultipleToPackage(context, uris, "com.lenovo.anyshare.gps");
                    reportShareEvent(videoId, selectedPlatform.name(), 2);
                } else {
                    showPreparingDialog();
                    startVideoDownload();
                }

            } else if (shareItems.get(position).getName().equals("More")) {
                selectedPlatform = SharePlatform.system;
                shareDirect();
                dismissDialog();

            } else if (shareItems.get(position).getName().equals("Copy Link")) {
                selectedPlatform = SharePlatform.CopyLink;
                if (DeviceUtils.copyToClipboard(context, shareUrl)) {
                    Toast.makeText(context, R.string.ugc_share_copy_success, Toast.LENGTH_SHORT).show();
                }
                dismissDialog();
            }

            // Reached by every click that was not just collapsing the chooser.
            sharePanelShowing = false;
            trackShare(selectedPlatform);
        }
    };

    /**
     * duet is logged as "1" or "0"; key_share_type is 1 for link and 2 for file.
     */
    private void trackShareClick(String scene, SharePlatform platform, int shareType, boolean duet) {
        Analytics.getInstance().logEvent("share_type_click",
                "scene", scene, "platform", platform.toString(), "key_share_type", shareType, "duet", duet ? "1" : "0");
    }

    /**
     * Runs the install checks for nine packages as a posted task on TaskScheduler and logs a 1 or
     * 0 flag for each in a single event.
     */
    private void logShareAppInstalls() {

        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean fbInstalled = DeviceUtils.isPackageInstalled(context, "com.facebook.katana");
                boolean wpInstalled = DeviceUtils.isPackageInstalled(context, "com.whatsapp");
                boolean msgInstalled = DeviceUtils.isPackageInstalled(context, "com.facebook.orca");
                boolean shareitInstalled = DeviceUtils.isPackageInstalled(context, "com.lenovo.anyshare.gps");
                boolean lineInstalled = DeviceUtils.isPackageInstalled(context, "jp.naver.line.android");
                boolean instagramInstalled = DeviceUtils.isPackageInstalled(context, "com.instagram.android");
                boolean videoInstalled = DeviceUtils.isPackageInstalled(context, "com.lanreza.vidmate");
                boolean twitterInstalled = DeviceUtils.isPackageInstalled(context, "com.twitter.android");
                boolean hikeInstalled = DeviceUtils.isPackageInstalled(context, "com.bsb.hike");

                Analytics.getInstance().logEvent("share_platform_install_detail",
                        "fb", fbInstalled ? 1 : 0
                        , "wa", wpInstalled ? 1 : 0
                        , "msg", msgInstalled ? 1 : 0
                        , "sit", shareitInstalled ? 1 : 0
                        , "li", lineInstalled ? 1 : 0
                        , "ins", instagramInstalled ? 1 : 0
                        , "vid", videoInstalled ? 1 : 0
                        , "twi", twitterInstalled ? 1 : 0
                        , "hi", hikeInstalled ? 1 : 0
                );
            }
        });
    }

    /**
     * Tells the server about a share only when there is a video id, a video and a UGC scene;
     * shareType is 1 for a link and 2 for a file. Also posts UGCVideoShareEvent on the default
     * EventBus.
     */
    private void reportShareEvent(final String videoId, final String name, int shareType) {
        if (TextUtils.isEmpty(videoId)) {
            return;
        }

        if (videoInfo == null) {
            return;
        }
        if ("UGCVideoDetail".equals(sourceTag) || "ugc_upload_video".equals(sourceTag)) {
            VideoShareRequest.createDefault(name, shareType, videoInfo.getTag(), videoId, videoInfo.getUuid(), videoInfo.getCategory()).execute();
            EventBus.getDefault().post(new UGCVideoShareEvent(videoId));
        }
    }

    private long startTime = 0;
    private long downloadSize = 0;
    private long downloadStartTime = 0;

    /**
     * Schedules the next detail request: the first runs at once and later ones 3 seconds after the
     * previous reply. After ten attempts it stops waiting, downloads whatever URL videoInfo has,
     * and logs result 0.
     */
    private void pollVideoReady() {
        if (downloadCancelled) {
            return;
        }
        if (retryCount >= VIDEO_READY_CHECK_COUNT) {
            startVideoDownload();
            trackWatermarkWait(0, System.currentTimeMillis() - startTime);
            return;
        }

        ++retryCount;
        if (retryCount == 1) {
            mainHandler.post(progressRunnable);
        } else {
            mainHandler.postDelayed(progressRunnable, 3000L);
        }
    }

    // Asks the server whether the watermarked video is ready, advancing the progress bar on each try.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadCancelled) {
                return;
            }
            // Advances the bar while waiting: attempt 1 shows 0% and attempt 10 shows floor(9 *
            // 6.4) = 57%, leaving the remaining 43% to the download.
            progressPercent = (int) Math.floor((retryCount - 1) * 6.4);
            progressBar.setProgress(progressPercent);
            progressText.setText(String.valueOf(progressPercent + "%"));
            // A reply with a video that has a watermark URL replaces videoInfo and starts the
            // download; a null result, a missing URL or an error polls again.
            VideoDetailRequest.create(videoId, new ResultListener() {

                @Override
                public void onSuccess(ParsedResult parsedResult) {
                    if (parsedResult != null) {
                        UgcVideo localVideo = (UgcVideo) parsedResult.data;
                        if (localVideo == null || UgcUtils.pickWatermarkUrl(localVideo.getAttributes()) == null) {
                            pollVideoReady();
                            return;
                        }
                        // Checked only on this branch, so a cancel during the request stops here
                        // before videoInfo is replaced.
                        if (downloadCancelled) {
                            return;
                        }
                        videoInfo = localVideo;
                        startVideoDownload();
                        trackWatermarkWait(1, System.currentTimeMillis() - startTime);
                    } else {
                        pollVideoReady();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    pollVideoReady();
                }
            }).execute();
        }
    };

    /**
     * Sets the platform that shareDirect and buildShareText read, for callers that skip the
     * panels.
     */
    public void setPlatform(SharePlatform platform) {
        this.selectedPlatform = platform;
    }

    /**
     * result 1 means a watermark URL was found and 0 means polling gave up; the time is measured
     * from the file button click.
     */
    private void trackWatermarkWait(int result, long time) {
        Analytics.getInstance().logEvent("share_try_request_watermark_video_time",
                "result", result, "try_count", retryCount, "try_time", time);
    }

    /**
     * Moves the name to the front without duplicates and saves the list in toString form, for
     * example "[Line, WhatsApp]", which loadPlatformOrder parses back.
     */
    private void recordPlatformOrder(String platform) {

        if (TextUtils.isEmpty(platform)) {
            return;
        }

        if (platformOrder == null) {
            return;
        }
        if (platformOrder.contains(platform)) {
            platformOrder.remove(platform);
        }
        platformOrder.addFirst(platform);
        String orderStr = platformOrder.toString();
        AppConfig.writeValue("share_platform_order", orderStr);
    }

    /**
     * Strips the brackets, splits on commas and trims each name. Example: "[Line, WhatsApp]" gives
     * Line then WhatsApp. An empty or missing value gives an empty list.
     */
    private LinkedList<String> loadPlatformOrder() {
        LinkedList<String> platformOrder = new LinkedList<String>();
        String orderStr = AppConfig.readValue("share_platform_order");
        if (!TextUtils.isEmpty(orderStr)) {
            orderStr = orderStr.replace("[", "");
            orderStr = orderStr.replace("]", "");
            List<String> platformOrderTemp = Arrays.asList(orderStr.split(","));
            if (platformOrderTemp != null && !platformOrderTemp.isEmpty()) {
                for (int i = 0; i < platformOrderTemp.size(); i++) {
                    platformOrder.add(platformOrderTemp.get(i).trim());
                }
            }
        }
        return platformOrder;
    }

    /**
     * Copy Link and More are always in the list, so more than two entries means at least one app.
     * The first entry is returned unless it is Shareit or Instagram, which share only files;
     * otherwise the result is null.
     */
    public ShareChannel getDefaultPlatform() {
        List<ShareChannel> shareChannels = buildPlatformList();
        if (shareChannels != null && shareChannels.size() > 2) {
            if (!shareChannels.get(0).getName().equals("Shareit") && !shareChannels.get(0).getName().equals("Instagram")) {
                return shareChannels.get(0);
            }
        }
        return null;
    }
}
