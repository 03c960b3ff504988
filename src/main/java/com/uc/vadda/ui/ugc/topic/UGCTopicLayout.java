/*
 * Shows a topic's background image with an inline video that starts on the first tap of the play
 * button. The player is created lazily in startPlayer, placed in playContainer and given this view
 * as its MediaPlayerCallback; taps on the play button or the player both go to togglePlay. The
 * callbacks keep the play button, its icon and the loading bar in step with playback. On
 * completion replayFromStart seeks back to zero, and on error the player is released so the next
 * tap builds a new one.
 */
package com.uc.vadda.ui.ugc.topic;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.mediaplayer.core.MediaPlayerCallback;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;
import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.output.Player;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.util.NetworkUtils;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.TopicView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A view to show topic information.
 */
public class UGCTopicLayout extends FrameLayout implements MediaPlayerCallback {
  /**
   * Counters for restarts after completion and for pauses made through togglePlay; they are only
   * incremented here.
   */
  private int resumeCount = 0;
  private int pauseCount = 0;
  private int targetHeight;
  private int ratioHeight;
  private int counter = 0;
  private long duration = 0;
  private Context context;
  private ImageView bgView;
  private ImageView playImage;
  private TopicView maskView;
  private ProgressBar loadingBar;
  private MediaPlayerCore player;
  private String videoUrl;
  private String videoTitle;
  private FrameLayout playContainer;
  private View cornerLayout;

  public UGCTopicLayout(Context context) {
    this(context, null);
  }

  public UGCTopicLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);

  }

  public UGCTopicLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    inflate(context, R.layout.view_topic_layout, this);
    maskView = (TopicView) findViewById(R.id.mask_view);
    bgView = (ImageView) findViewById(R.id.bg_view);
    playImage = (ImageView) findViewById(R.id.play_img);
    loadingBar = (ProgressBar) findViewById(R.id.play_loading);
    playContainer = (FrameLayout) findViewById(R.id.play_container);
    cornerLayout = findViewById(R.id.play_corner_layout);

    maskView.setAlpha(0.7f);
    playImage.setOnClickListener(clickListener);
    playImage.setVisibility(View.GONE);

    int width = DensityUtil.getScreenWidth(context);
    int height = DensityUtil.getScreenHeight(context);
    targetHeight = DensityUtil.dpToPx(getContext(), 180.0f);
    // The target height is scaled by the screen's height-to-width ratio; the int product is formed
    // before the float division, e.g. 1920 * 540 / 1080 = 960 for a 1080 by 1920 screen and a 540
    // px target.
    ratioHeight = (int) (height * targetHeight * 1.0f / width);
  }

  private OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      togglePlay();
    }
  };

  /**
   * With no player, a tap starts one; otherwise player state 3 shows the play button and reports a
   * stop, and any other state hides it and reports completion.
   */
  private void togglePlay() {
    if (player == null) {
      startPlayer(videoUrl, videoTitle);
    } else {
      if (player.getCurrState() == 3) {
        showPlayButton();
        playImage.setImageResource(R.drawable.ugc_topic_play);
        player.reportPlayStop();
        pauseCount++;
      } else {
        hidePlayButton();
        playImage.setImageResource(R.drawable.ugc_topic_pause);
        player.reportPlayComplete();
      }
    }
  }

  private void setBitmap(Bitmap bitmap) {
    // Null, recycled and zero-sized bitmaps are ignored, and any exception from setting the image
    // is swallowed.
    if (bitmap != null && !bitmap.isRecycled()) {
      if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
        try {
          bgView.setImageBitmap(bitmap);
        } catch (Exception e) {

        }
      }
    }
  }

  private void startPlayer(String url,
      String title) {
    // Without a network only a toast is shown and player stays null, so the next tap tries again.
    if (!NetworkUtils.isNetworkAvailable(context)) {
      ToastUtil.showShortToast(context, R.string.player_no_net);
    } else {
      player = new MediaPlayerCore(context);
      player.setClickable(true);
      // Any earlier player view is removed so the container holds only the new one.
      playContainer.removeAllViews();
      playContainer.addView(player);
      player.applyScreenType(4);
      player.setMediaPlayerCallback(this);
      player.setScreenType(4);
      player.setVPath(url);
      player.reportPlayStart();

      player.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          togglePlay();
        }
      });
      // The button hides at once; onPlayStarted later hides it again and sets the pause icon.
      hidePlayButton();
    }
  }

  private void replayFromStart() {
    if (player == null) {
      return;
    }
    // Restarts only when the player reports state 5, seeking to zero without reporting the seek.
    if (player.getCurrState() != 5) {
      return;
    }
    player.seekToUnreported(0);
    player.reportPlayComplete();
    resumeCount++;
  }

  private void releasePlayer() {
    // The callback is cleared after onDestroy so the dead player no longer refers to this view,
    // and nulling player makes the next tap build a new one.
    if (player != null) {
      player.onDestroy();
      player.setMediaPlayerCallback(null);
      player = null;
    }
  }

  private void showPlayButton() {
    playImage.setVisibility(VISIBLE);
  }

  private void hidePlayButton() {
    playImage.setVisibility(GONE);
  }

  @Override
  public void onSurfaceReady() {
  }

  @Override
  public int getVideoType() {
    return 0;
  }

  @Override
  public int getVideoId() {
    return 0;
  }

  @Override
  public void onVideoSizeChanged(int height, int width) {

  }

  @Override
  public boolean isLiveStream() {
    return false;
  }

  @Override
  public void onBufferingStart() {
    loadingBar.setVisibility(VISIBLE);
  }

  @Override
  public void onBufferingEnd() {
    loadingBar.setVisibility(GONE);
  }

  @Override
  public void onLongBuffering() {
  }

  @Override
  public void onRenderingStart() {
  }

  @Override
  public void onBufferingUpdate(int percent) {
  }

  @Override
  public ArrayList<VideoInfo> getVideoList() {
    return null;
  }

  @Override
  public String getFileTitle() {
    return null;
  }

  @Override
  public int getQuality() {
    return 0;
  }

  @Override
  public void onSeekRequested(int target, boolean playing, boolean resume) {
  }

  @Override
  public void onPlayStarted() {
    if (playImage != null) {
      hidePlayButton();
      playImage.setImageResource(R.drawable.ugc_topic_pause);
    }
  }

  @Override
  public void onPlayPaused() {
    if (playImage != null) {
      showPlayButton();
      playImage.setImageResource(R.drawable.ugc_topic_play);
    }
  }

  @Override
  public void onSeekComplete(Player player) {
  }

  @Override
  public void onMediaCompletion(Player player) {
    // Completion hands off to replayFromStart, which seeks back to zero only in player state 5.
    replayFromStart();
  }

  @Override
  public void onMediaPrepared(Player player) {
    if (this.player != null) {
      // Duration is read from the player this view owns, not from the Player argument.
      duration = this.player.getDuration();
    }
    Analytics.getInstance().logEvent("topic_video_play_succ", "url", videoUrl, "net_type", NetworkUtils.getNetworkType(context));
  }

  @Override
  public boolean onMediaError(Player player, int what, int extra) {
    // Errors release the player and show the play button again, so the next tap rebuilds playback
    // from scratch.
    releasePlayer();
    ToastUtil.showShortToast(context, R.string.player_play_error);
    if (playImage != null) {
      showPlayButton();
      playImage.setImageResource(R.drawable.ugc_topic_play);
    }
    Analytics.getInstance().logEvent("topic_video_play_fail", "url", videoUrl, "what", what, "extra",
        extra, "net_type",
        NetworkUtils.getNetworkType(context));
    return true;
  }

  @Override
  public void onClick(View v) {

  }

  @Override
  public boolean uploadStatistics(HashMap<String, String> options) {
    // Adds the video URL as video_id plus scene and network type, logs the map, and returns true
    // only when both the map and videoUrl are non-null.
    if (options != null && videoUrl != null) {
      options.put("video_id", videoUrl);
      options.put("scene", "ugc_topic");
      options.put("net_type", NetworkUtils.getNetworkType(context));
      Analytics.getInstance().logEventMap("player_apollo_statistic", options);
      return true;
    }
    return false;
  }

  @Override
  public int queryInt(int key, String option) {
    return 0;
  }

  @Override
  public float queryFloat(int key, String option) {
    return 0;
  }

  @Override
  public String queryString(int key, String option) {
    return null;
  }
}
