/*
 * Shows a hashtag topic parsed from the launching intent and handles the header's actions: back,
 * share, opening the author's profile, following or unfollowing, and starting a recording.
 * TopicLoader parses each intent, including those from onNewIntent, and its callback fills a
 * TopicHeaderHolder that is created once and reused. Follow and unfollow ask for login when
 * needed, ignore repeat clicks while a request is in flight, and post a UGCFollowEvent that this
 * activity also receives. Recording downloads a duet source video or the topic's music first, or
 * opens the recorder directly, with one shared progress dialog shown during downloads.
 */
package com.uc.vadda.ui.ugc.topic;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.api.request.FollowStatusRequest;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.download2.DownloadException;
import com.uc.vadda.download2.DownloadManager;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.manager.login.LoginCallback;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.follow.ActivityLevelCalculator;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.MediaDownloader;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Entrance activity of hash tag feature.
 */
public class TopicActivity extends BaseEventBusFragmentActivity
    implements TopicHeaderHolder.TopicHeaderActions {

  /**
   * Null until ensureLayout sets the content view; that null check is what makes ensureLayout run
   * its body once.
   */
  private TopicHeaderHolder headerHolder;
  private TopicLoader topicLoader;
  private LoadingDialog progressDialog;
  /**
   * Set only for duet downloads; the progress dialog's back key stops it when non-null.
   */
  private MediaDownloader duetDownloader = null;
  /**
   * Destination of the current duet download, read by its completion callback.
   */
  private File downloadFile = null;
  /**
   * True while a follow request is in flight, so repeated clicks send one request; cleared on
   * success and on error.
   */
  private boolean followRequesting = false;
  /**
   * Separate guard for unfollow, so a follow and an unfollow request can be in flight at once.
   */
  private boolean unfollowRequesting = false;

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    loadIntent(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupWindow();
    // The intent is loaded before the layout is set, so both load callbacks call ensureLayout
    // themselves in case they run first.
    loadIntent(getIntent());
    ensureLayout();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissProgress();
    progressDialog = null;
  }

  private void setupWindow() {
    // Transparent pixel format and decor background let whatever lies behind the window show
    // through.
    getWindow().setFormat(PixelFormat.TRANSPARENT);
    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
  }

  private void ensureLayout() {
    if (headerHolder == null) {
      setContentView(R.layout.ugc_video_topic_layout_new);
      headerHolder = new TopicHeaderHolder(this);
    }
  }

  private void loadIntent(Intent intent) {
    if (topicLoader == null) {
      topicLoader = new TopicLoader();
    }
    topicLoader.load(intent, new LoadCallback() {
      @Override
      public void onSuccess() {
        UgcVideo topic = topicLoader.getTopic();
        String from = topicLoader.getRefer();
        // mergeInfo.url serves as the author's user id here and in the profile, login and follow
        // calls.
        TopicStats.setCreator(topic.mergeInfo.url);
        ensureLayout();
        // The last argument passes whether the loader reports the topic as fully loaded.
        headerHolder.showTopic(topic, from, topicLoader.isTopicLoaded());
      }

      @Override
      public void onFailure() {
        Logger.logTagged("TopicActivity", "intent parse fail");
        ensureLayout();
        // On a parse failure a layout is still set, but the header hides its content.
        headerHolder.hideContent();
      }
    });
  }

  @Override
  public void onBackClick() {
    finish();
  }

  @Override
  public void onShareClick() {
    // Requires a loaded topic, since getTopic() is dereferenced directly for the share URL and
    // message.
    new ShareManager(this,
        ShareManager.ShareTarget.hashtag,
        "ugc_topic",
        topicLoader.getTopic().getShareUrl(),
        topicLoader.getTopic().getShareMsg()).showUgcShareDialog();
  }

  @Override
  public void onFollowClick() {
    if (!LoginManager.isLoggedIn()) {
      // When logged out, the follow runs only after a successful login; login failure or cancel
      // drops the click.
      requireLogin(new LoginCallback() {
        @Override public void onSuccess() {
          followAuthor();
        }

        @Override public void onFailure() {

        }

        @Override public void onCancel() {

        }
      });
    } else {
      followAuthor();
    }
  }

  @Override
  public void onUnfollowClick() {
    if (!LoginManager.isLoggedIn()) {
      // Same login gate as follow: unfollow runs only after a successful login.
      requireLogin(new LoginCallback() {
        @Override public void onSuccess() {
          unfollowAuthor();
        }

        @Override public void onFailure() {

        }

        @Override public void onCancel() {

        }
      });
    } else {
      unfollowAuthor();
    }
  }

  @Override
  public void onInfoClick() {
    NavigationUtils.openUserInfo(this, topicLoader.getTopic().mergeInfo.url, "topic");
    TopicStats.reportAuthorClick();
  }

  @Override
  public void onRecordClick() {
    final UgcVideo topic = topicLoader.getTopic();

    // Duet path, taken only when the topic has both a merge video id and a merge video URL;
    // otherwise the topic's music, if any, is used.
    if (!TextUtils.isEmpty(topic.getMergeVideoId()) && !TextUtils.isEmpty(topic.getMergeVideoUrl())) {
      showProgress(getString(R.string.ugc_edit_process));
      Analytics.getInstance().logEvent("ugc_video_generate",
          "action", "click_video_duet", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", "topic", "duet", "1");
      duetDownloader = new MediaDownloader(this, topic.getMergeVideoUrl(), null);
      duetDownloader.setCallback(new MediaDownloader.DownloadCallback() {
        @Override
        public void onProgress(final int progress) {
          // Progress is posted to the UI thread, so this callback can be called from any thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (progressDialog != null) {
                progressDialog.setProgress(progress);
              }
            }
          });
        }

        @Override
        public void onStateChanged(boolean success, int failCode) {
          dismissProgress();
          Analytics.getInstance().logEvent("ugc_video_generate",
              "action", success ? "duet_download_succ" : "duet_download_fail", "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", "topic", "dl_code",
              Integer.toString(failCode), "duet", "1");
          // The recorder opens only on reported success with the file on disk; on failure the
          // dialog just closes and the fail code is logged.
          if (success && downloadFile.exists()) {
            String relatedTitle = "";
            String popularTitle = "";
            // The first related and first popular titles are passed on, or empty strings when a
            // list is null or empty.
            if (topic.getRelatedVideos() != null && !topic.getRelatedVideos().isEmpty()) {
              relatedTitle = topic.getRelatedVideos().get(0).title;
            }
            if (topic.getPopularVideos() != null && !topic.getPopularVideos().isEmpty()) {
              popularTitle = topic.getPopularVideos().get(0).title;
            }
            NavigationUtils.openDuetRecord(TopicActivity.this, downloadFile.getAbsolutePath(), topic.getMergeVideoId(), topic.getMergeStatusMsg(), relatedTitle, popularTitle, topic.coverUrl, 1, "topic");
          }
        }
      });
      // This must be assigned before start(), because the completion callback reads downloadFile.
      // The file lives in the duet directory and is named by the merge video id.
      downloadFile = new File(ServiceLocator.get(UgcDraftService.class).getDuetDir() + File.separator + topic.getMergeVideoId());
      duetDownloader.setSavePath(downloadFile.getAbsolutePath());
      duetDownloader.start();
    } else {
      final MusicItem music = topic.getMediaItem();
      // Music path: a copy already at music.path is used directly; otherwise it is downloaded
      // there and the recorder opens on success, while error and cancel only close the dialog.
      if (music != null && !TextUtils.isEmpty(music.url)) {
        if (FileUtils.fileExists(music.path)) {
          NavigationUtils.openVideoRecordWithMusic(this, topic.coverUrl, "music_topic", music);
        } else {
          showProgress(getString(R.string.ugc_edit_process));
          DownloadManager.getInstance().download(music.url,
              music.path,
              new DownloadManager.DownloadCallback() {
                @Override public void onError(DownloadException exception) {
                  dismissProgress();
                }

                @Override public void onSuccess() {
                  dismissProgress();
                  NavigationUtils.openVideoRecordWithMusic(TopicActivity.this, topic.coverUrl, "music_topic", music);
                }

                @Override public void onCancel() {
                  dismissProgress();
                }

                @Override public void onProgress(long cur, long total) {
                }
              });
        }
      } else {
        // Neither a duet source nor a music URL: the recorder opens with no music.
        NavigationUtils.openVideoRecordWithMusic(this, topic.coverUrl, "topic", null);
      }

    }
    // Logged on every branch, including when a download has only just started.
    Analytics.getInstance().logEvent("ugc_video",
        "action", "click_join_topic", "entry_style", EntryStyles.getTopicBgStyle(),
        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", "topic");
  }

  private void showProgress(String message) {
    // The dialog is built once and reused, so its back-key listener is attached a single time.
    if (progressDialog == null) {
      progressDialog = new LoadingDialog(this);
      progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
          // Back stops a running duet download and closes the dialog; returning false leaves the
          // key for the dialog's own handling as well.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (duetDownloader != null) {
              duetDownloader.stop();
              dismissProgress();
            }
          }
          return false;
        }
      });
    }
    progressDialog.show();
    progressDialog.setMessage(message);
  }

  private void dismissProgress() {
    // Posted to the UI thread because download callbacks call this; a dialog that is not showing
    // is left alone.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.cancel();
        }
      }
    });
  }

  @Override
  public boolean isReady() {
    // Readiness is whether the loader holds a valid topic owner.
    return topicLoader.isOwnerValid();
  }

  private void requireLogin(LoginCallback callback) {
    Map<String, Object> args = new HashMap<>();
    args.put("user_id", topicLoader.getTopic().mergeInfo.url);
    LoginManager.showFollowLoginWithCallback(this, args, callback);
  }

  private void followAuthor() {
    if (!followRequesting) {
      followRequesting = true;
      final String userId = topicLoader.getTopic().mergeInfo.url;
      // The request carries a level computed from the application; the header changes only when
      // the result has status 1.
      FollowRequest.createForUser(userId, ActivityLevelCalculator.computeLevel(getApplication()),
          new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
              followRequesting = false;
              if (result != null && result.status == 1) {
                headerHolder.setFollowState(true);
                TopicStats.reportFollow();
                // This event also reaches onUGCFollowEventMainThread below, which sets the same
                // state again, as well as any other subscriber.
                EventBus.getDefault().post(new UGCFollowEvent(userId, 1));
              }
            }

            @Override
            public void onError(Exception e) {
              followRequesting = false;
            }
          }).execute();
    }
  }

  private void unfollowAuthor() {
    if (!unfollowRequesting) {
      unfollowRequesting = true;
      final String userId = topicLoader.getTopic().mergeInfo.url;
      // Unfollow goes through FollowStatusRequest and, like follow, updates the header only on
      // status 1; an error only clears the guard.
      FollowStatusRequest.create(userId, new ResultListener() {
        @Override
        public void onSuccess(ParsedResult result) {
          unfollowRequesting = false;
          if (result != null && result.status == 1) {
            headerHolder.setFollowState(false);
            TopicStats.reportUnfollow();
            EventBus.getDefault().post(new UGCFollowEvent(userId, 0));
          }
        }

        @Override
        public void onError(Exception e) {
          unfollowRequesting = false;
        }
      }).execute();
    }
  }

  /**
   * Runs on the main thread, so the header can be updated directly, whether the event came from
   * this activity or elsewhere.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onUGCFollowEventMainThread(final UGCFollowEvent event) {
    // Follow events are ignored while logged out, and so are those for anyone but the topic's author.
    if (LoginManager.isLoggedIn() && event != null && topicLoader.isOwnerValid()
        && topicLoader.getTopic().mergeInfo.url.equals(event.mUesrId)) {
      boolean followStatus = event.isFollowing();
      headerHolder.setFollowState(followStatus);
    }
  }
}
