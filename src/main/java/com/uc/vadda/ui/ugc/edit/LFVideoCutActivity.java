package com.uc.vadda.ui.ugc.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.garbeto.media.facade.encoder.Encoder;
import com.garbeto.media.facade.encoder.EncoderFactory;
import com.garbeto.media.facade.encoder.EncoderListener;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.ui.ugc.garbeto.FrameData;
import com.uc.vadda.ui.ugc.garbeto.LoadingDialog;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.garbeto.RangeSeekBar;
import com.uc.vadda.ui.ugc.garbeto.StorageUtils2;
import com.uc.vadda.ui.ugc.garbeto.ThumbnailAdapter;
import com.uc.vadda.ui.ugc.garbeto.VideoCutThread;
import com.uc.vadda.ui.ugc.garbeto.VideoDurationReader;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频编辑，裁剪
 */
public class LFVideoCutActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private static final String TAG = LFVideoCutActivity.class.getSimpleName();

	private Encoder videoCutter;
	private LoadingDialog loadingDialog;
	private VideoView videoView;
	private TextView timeText;
	private LinearLayout seekBarLayout;
	private RangeSeekBar rangeSeekBar;
	private RecyclerView thumbnailList;
	private View playButton, cutButton, returnButton;
	private String videoPath, outputPath, tempDir;
	private int rangeWidth, touchSlop, lastScrollX;
	private boolean isScrolling;
	private View backButton, cropConfirmButton;

	private final WeakCutHandler cutHandler = new WeakCutHandler(this);

	/**
	 * Holds the activity weakly so queued thumbnail messages do not keep a destroyed activity
	 * alive. Messages with what 0 carry a FrameData.
	 */
	private static class WeakCutHandler extends Handler {
		private final WeakReference<LFVideoCutActivity> activityRef;

		WeakCutHandler(LFVideoCutActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LFVideoCutActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (msg.what == 0 && activity.thumbnailAdapter != null) {
				FrameData frameData = (FrameData) msg.obj;
				activity.thumbnailAdapter.addFrame(frameData);
			}
		}
	}

	private float msPerPx, pxPerMs;
	private long leftProgress, rightProgress, duration, scrollOffset = 0;
	private ThumbnailAdapter thumbnailAdapter;
	private VideoCutThread thumbnailTask;
	private VideoDurationReader mediaProbe;
	private ImageView blurBackground;
	private Handler uiHandler = new Handler();

	private Context context;

	/**
	 * Index 0 is always the source video. Each cut appends its output, so the last entry is the
	 * current video.
	 */
	private List<String> cutPaths = new ArrayList<>();
	private boolean pausedByUser = false;
	/* 当前是否在裁剪段 */
	private boolean inCutSection = false;
	/* 连续处于裁剪段的检查次数 */
	private int cutSectionCount = 0;

	/**
	 * These callbacks may arrive off the UI thread, so dialog work is posted to it.
	 */
	private EncoderListener cutListener = new EncoderListener() {
		@Override
		public void onFinish() {
			hideLoading();
			reloadVideo(outputPath);
		}

		@Override
		public void onStop() {
			hideLoading();
			deleteFileIfExists(outputPath);
			if (!videoView.isPlaying()) {
				videoView.start();
			}

			// 记录裁剪失败的调用
			Analytics.getInstance().logEvent("ugc_video_generate", "action",
					"cut_video_fail", "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
		}

		@Override
		public void onProgress(final int progress) {
			LFVideoCutActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingDialog != null) {
						loadingDialog.setProgress(progress);
					}
				}
			});
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, and the flags are set before
		// super.onCreate so the first layout is already full screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 一直亮屏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lf_activity_video_cut);

		context = LFVideoCutActivity.this;

		// Any failure here, such as a non-numeric duration string, is only printed and the
		// activity stays open with whatever was set up before it.
		try {
			initData();
			initViews();
			initSeekBar();
			initVideoView();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null) {
			if (leftProgress == 0) {
				videoView.seekTo((int) rightProgress);
			} else {
				videoView.seekTo(0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null && videoView.isPlaying()) {
			pauseVideo(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			videoView.stopPlayback();
		}

		if (mediaProbe != null) {
			mediaProbe.release();
		}

		if (videoCutter != null) {
			videoCutter.release();
		}

		// The thumbnail task and handlers are stopped before tempDir is deleted, since thumbnails
		// are written there.
		thumbnailList.removeOnScrollListener(scrollListener);

		if (thumbnailTask != null) {
			thumbnailTask.cancel();
		}
		cutHandler.removeCallbacksAndMessages(null);
		uiHandler.removeCallbacksAndMessages(null);
		if (!TextUtils.isEmpty(tempDir)) {
			StorageUtils2.deleteRecursively(new File(tempDir));
		}
	}

	private void initData() {
		videoPath = getIntent().getStringExtra("videoPath");
		cutPaths.add(videoPath);

		if (!new File(videoPath).exists()) {
			Toast.makeText(this, R.string.lf_ugc_album_file_not_exist,
					Toast.LENGTH_LONG).show();
			// finish() does not stop this method, so setup continues with duration still 0.
			finish();
		} else {
			mediaProbe = new VideoDurationReader(videoPath);
			duration = Long.valueOf(mediaProbe.extractDurationString());
		}

		// The range bar spans the screen width less 12dp, and each of the 10 thumbnails takes one
		// tenth of it.
		rangeWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 12);
		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.id_iv_back) {
            // Only the source is present, so there are no cut files to discard and no confirmation
            // is needed.
            boolean noCutMade = cutPaths.size() == 1;
            if(noCutMade){
                finish();
                return;
            }
            activityHelper.showQuitConfirm(getString(R.string.ugc_dialog_title_quit_cut), new DialogManager.ShowKeyCancelListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Analytics.getInstance().logEvent("ugc_video_generate", "action",
                            "exit_cut_show", "uid", ServiceLocator.get(UgcDraftService.class).getUserId());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    // Starts at 1 so the source video is never deleted.
                    for (int i = 1; i < cutPaths.size(); i++) {
                        deleteFileIfExists(cutPaths.get(i));
                    }
                    Analytics.getInstance()
                            .logEvent("ugc_video_generate", "action", "exit_cut_confirm", "uid",
                                    ServiceLocator.get(UgcDraftService.class).getUserId());
                    finish();
                }

                @Override
                public void onChanged(boolean confirm) {

                }

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
		} else if (view.getId() == R.id.ugc_album_crop_confirm) {
			if (!StorageUtils2.hasEnoughStorage()) {
				Toast.makeText(context, R.string.ugc_record_no_space, Toast.LENGTH_SHORT)
					.show();
			} else {
				if (videoView.isPlaying()) {
					videoView.pause();
				}
				// Keeps the source (index 0) and the latest cut, which videoPath now points to.
				// All intermediate outputs are deleted.
				if (cutPaths.size() >= 3) {
					for (int i = 1; i < cutPaths.size()- 1; i++) {
						deleteFileIfExists(cutPaths.get(i));
					}
				}
				// 记录保存裁剪的调用
				Analytics.getInstance().logEvent("ugc_video_generate", "action",
						"save_cut_video", "uid", ServiceLocator.get(UgcDraftService.class).getUserId());

				Intent intent = new Intent();
				intent.putExtra("is_cutted", true);
				intent.putExtra("localPath", videoPath);
				intent.putExtra("delete", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (view.getId() == R.id.ugc_edit_cut) {
			if (!StorageUtils2.hasEnoughStorage()) {
				Toast.makeText(context, R.string.ugc_record_no_space, Toast.LENGTH_SHORT)
					.show();
			} else {
				// What remains after the cut must be at least 3 s. For example, duration 10000
				// with a 0–1500 selection leaves 8500.
				long cutDuration = rightProgress - leftProgress;
				long remainTime = duration - cutDuration;
				if (remainTime < 3000) {
					Toast.makeText(context, R.string.ugc_cut_time_less_min, Toast.LENGTH_SHORT)
						.show();
				} else {
					returnButton.setAlpha(1f);
					returnButton.setEnabled(true);
					if (videoView.isPlaying()) {
						videoView.pause();
					}
					cutVideo();
				}
			}
		} else if (view.getId() == R.id.ugc_edit_return) {
			// lastIndex is taken before the removal, so lastIndex - 1 is the new last entry. The
			// button is disabled whenever only the source remains.
			int lastIndex = cutPaths.size() - 1;
			if (cutPaths.size() > 1) {
				String deleteVideoPath = cutPaths.get(lastIndex);
				Logger.logWarning(TAG, "delete last cut file:" + deleteVideoPath);
				deleteFileIfExists(deleteVideoPath);
				cutPaths.remove(lastIndex);
			}
			String lastVideoPath = cutPaths.get(lastIndex - 1);
			Logger.logWarning(TAG, "lastVideoPath:" + lastVideoPath);
			reloadVideo(lastVideoPath);
			if (cutPaths.size() == 1) {
				Logger.logWarning(TAG, "revert all cut times!");
				returnButton.setAlpha(0.3f);
				returnButton.setEnabled(false);
			}
		} else if (view.getId() == R.id.ugc_cut_play_btn && videoView != null) {
			if (videoView.isPlaying()) {
				pauseVideo(false);
				pausedByUser = true;
			} else {
				startVideo();
				pausedByUser = false;
			}
		}
	}

	private void initViews() {
		seekBarLayout = (LinearLayout) findViewById(R.id.id_seekBarLayout);
		blurBackground = (ImageView) findViewById(R.id.ugc_edit_effect_blur_bg);
		CoverLoader.getInstance().loadCoverAsync(videoPath, new CoverLoader.Callback2() {
			@Override
			public void onBitmap(final Bitmap bitmap) {
				if (bitmap != null) {
					try {
						LFVideoCutActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								blurBackground.setBackgroundDrawable(new BitmapDrawable(
										StackBlur.blur(bitmap, 10, 480, 854)));
							}
						});
					} catch (Exception ex) {
						Logger.logTaggedWithThrowable(this, "error", ex);
					}
				}
			}
		});

		backButton = findViewById(R.id.id_iv_back);
		backButton.setOnClickListener(this);
		cropConfirmButton = findViewById(R.id.ugc_album_crop_confirm);
		cropConfirmButton.setOnClickListener(this);
		cutButton = findViewById(R.id.ugc_edit_cut);
		cutButton.setOnClickListener(this);
		returnButton = findViewById(R.id.ugc_edit_return);
		returnButton.setOnClickListener(this);
		returnButton.setAlpha(0.3f);
		returnButton.setEnabled(false);
		playButton = findViewById(R.id.ugc_cut_play_btn);
		playButton.setOnClickListener(this);

		videoView = (VideoView) findViewById(R.id.uVideoView);
		// Consumes every touch on the video and pauses on release.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					pauseVideo(false);
					pausedByUser = true;
					playButton.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

		timeText = (TextView) findViewById(R.id.ugc_cut_time_text);

		thumbnailList = (RecyclerView) findViewById(R.id.id_rv_id);
		thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		thumbnailAdapter = new ThumbnailAdapter(this, (DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 12)) / 10);
		thumbnailList.setAdapter(thumbnailAdapter);

		thumbnailList.addOnScrollListener(scrollListener);
	}

	private final RangeSeekBar.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
		@Override
		public void onRangeChanged(RangeSeekBar rangeSeekBar, long minValue,
								   long maxValue, int action, boolean isMinThumb, RangeSeekBar.Thumb pressedThumb) {
			Logger.logObject(TAG, "-----minValue----->>>>>>" + minValue);
			Logger.logObject(TAG, "-----maxValue----->>>>>>" + maxValue);

			// Thumb values are relative to the visible window, so the scroll offset is added to
			// get positions in the video.
			leftProgress = scrollOffset + minValue;
			rightProgress = scrollOffset + maxValue;

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					Logger.logObject(TAG, "-----ACTION_DOWN---->>>>>>");
					pauseVideo(false);
					break;
				case MotionEvent.ACTION_MOVE:
					Logger.logObject(TAG, "-----ACTION_MOVE---->>>>>>");
					videoView.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress));
					break;
				case MotionEvent.ACTION_UP:
					Logger.logObject(TAG, "-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
					// On release the preview resets to the first frame that will be kept.
					if (leftProgress == 0) {
						videoView.seekTo((int) rightProgress);
					} else {
						videoView.seekTo(0);
					}
					playButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			updateTimeText();
		}
	};

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			Logger.logObject(TAG, "-------newState:>>>>>" + newState);

			if (newState != RecyclerView.SCROLL_STATE_IDLE && isScrolling) {
				if (videoView != null && videoView.isPlaying()) {
					pauseVideo(false);
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			int scrollX = getScrollX();
			// Moves smaller than the touch slop since the last accepted position are ignored.
			// lastScrollX only advances on accepted moves.
			if (Math.abs(lastScrollX - scrollX) < touchSlop) {
				isScrolling = false;
				return;
			}
			isScrolling = true;
			Logger.logObject(TAG, "-------scrollX:>>>>>" + scrollX);

			if (scrollX == -DensityUtil.dpToPx(context, 6)) {
				scrollOffset = 0;
			} else {
				if (videoView != null && videoView.isPlaying()) {
					pauseVideo(false);
				}
				// Converts list scroll to a time offset for the range bar. With msPerPx 10 and 6dp
				// plus scrollX equal to 100 px, the offset is 1000 ms. A scrollX of -6dp means the
				// list is at its start.
				scrollOffset = (long) (msPerPx * (DensityUtil.dpToPx(context, 6) + scrollX));
				Logger.logObject(TAG, "-------scrollPos:>>>>>" + scrollOffset);

				leftProgress = rangeSeekBar.getSelectedMinValue() + scrollOffset;
				rightProgress = rangeSeekBar.getSelectedMaxValue() + scrollOffset;
				Logger.logObject(TAG, "-------leftProgress:>>>>>" + leftProgress);
				videoView.seekTo((int) leftProgress);
			}
			lastScrollX = scrollX;
		}
	};

	private void initSeekBar() {
		long absoluteMinValue = 0, absoluteMaxValue = duration;
		int rangeWidth = this.rangeWidth;

		rangeSeekBar = new RangeSeekBar(this, absoluteMinValue, absoluteMaxValue, 48);

		rangeSeekBar.setSelectedMinValue(0);
		// The default selection is 0–1500 ms, and a selection can be no shorter than 1000 ms.
		rangeSeekBar.setSelectedMaxValue(1500);
		rangeSeekBar.setMode(RangeSeekBar.Mode.CUT);
		rangeSeekBar.setMinCutTime(1000);
		rangeSeekBar.setNotifyWhileDragging(true);
		rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
		seekBarLayout.addView(rangeSeekBar);

		int thumbnailsCount = 10;
		Logger.logObject(TAG, "-------thumbnailsCount--->>>>" + thumbnailsCount);

		// Milliseconds per pixel of the range width. For example, 10000 ms over 1000 px gives 10.
		msPerPx = duration * 1f / rangeWidth * 1f;
		Logger.logObject(TAG, "-------rangeWidth--->>>>" + rangeWidth);
		Logger.logObject(TAG, "-------localMedia.getDuration()--->>>>" + duration);
		Logger.logObject(TAG, "-------averageMsPx--->>>>" + msPerPx);

		tempDir = StorageUtils2.getTempDirectoryPath(this);

		int thumbWidth = (DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 12)) / 10;
		int thumbHeight = DensityUtil.dpToPx(this, 55);

		thumbnailTask = new VideoCutThread(thumbWidth, thumbHeight, cutHandler, videoPath, tempDir, 0, duration, 10);
		thumbnailTask.start();

		leftProgress = 0;
		rightProgress = 1500;
		// pxPerMs is based on the initial 1500 ms selection.
		pxPerMs = rangeWidth * 1f / (rightProgress - leftProgress);

		Logger.logObject(TAG, "------averagePxMs----:>>>>>" + pxPerMs);

		updateTimeText();
	}

	private void initVideoView() {
		videoView.setVideoPath(videoPath);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				pauseVideo(true);
			}
		});
		videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {

			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
				// Starting and then pausing at once makes a frame show on the new surface. The
				// flags are set around it so startVideo seeks and the later state counts as a user
				// pause.
				startVideo();
				pausedByUser = false;
				pauseVideo(true);
				pausedByUser = true;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
				pauseVideo(true);
				pausedByUser = true;

			}
		});
	}

	/**
	 * This only works if every thumbnail has the same width. For example, item 2 of width 100 with
	 * left -30 gives 230.
	 */
	private int getScrollX() {
		LinearLayoutManager layoutManager = (LinearLayoutManager) thumbnailList.getLayoutManager();
		int position = layoutManager.findFirstVisibleItemPosition();
		View firstVisibleChildView = layoutManager.findViewByPosition(position);
		return position* firstVisibleChildView.getWidth()- firstVisibleChildView.getLeft();
	}

	private void startVideo() {
		Logger.logObject(TAG, "----videoStart----->>>>>>>");
		videoView.start();
		playButton.setVisibility(View.INVISIBLE);

		// A resume after a user pause continues from the current frame. Otherwise playback starts
		// at 0, or past the cut (rounded up to a whole second, as in checkProgress) when the cut
		// begins at 0.
		if (!pausedByUser) {
			int right = 0;
			if (leftProgress == 0) {
				right = Math.round(rightProgress / 1000f) * 1000;
				if (right < rightProgress) {
					right += 1000;
				}
			}
			Logger.logWarning(TAG, "right:" + rightProgress + ", seekPos:" + right);
			videoView.seekTo(right);
		}

		uiHandler.removeCallbacks(progressChecker);
		uiHandler.postDelayed(progressChecker, 500);
	}

	private Runnable progressChecker = new Runnable() {
		@Override
		public void run() {
			checkProgress();
		}
	};

	/**
	 * The selected range [leftProgress, rightProgress] is the part to be cut away, so preview
	 * playback jumps over it. It polls every 500 ms and reposts only from the normal-section and
	 * cut-section branches; at other positions polling stops until startVideo posts again.
	 */
	private void checkProgress() {
		long curPosition = videoView.getCurrentPosition();
		Logger.logVerbose(TAG, String.format("vpu >>> curPosition:%d, duration:%d, left:%d, right:%d", curPosition, duration, leftProgress, rightProgress));
		if (curPosition >= 0 && curPosition < leftProgress
				|| curPosition >= rightProgress && curPosition < duration) {
			Logger.logVerbose(TAG, " vpu >>> normal section ...");
			uiHandler.postDelayed(progressChecker, 500);
		}
		if (curPosition >= duration) {
			pauseVideo(true);
		}
		if (curPosition > leftProgress
				&& curPosition < rightProgress) {
			Logger.logWarning(TAG, " vpu >>> cut section ...");
			if (inCutSection) {
				cutSectionCount++;
			}
			// 调整到下个秒关键帧做预览
			int right = Math.round(rightProgress / 1000f) * 1000;
			if (right < rightProgress) {
				right += 1000;
			}
			if (inCutSection) {
				right += cutSectionCount * 100;
			}
			// If the cut runs to the end of the video there is nothing left to play after it, so
			// playback stops instead of seeking.
			if (rightProgress == duration || right >= duration) {
				pauseVideo(true);
			} else {
				Logger.logWarning(TAG, "right:" + rightProgress + ", seekPos:" + right);
				videoView.seekTo(right);
				uiHandler.postDelayed(progressChecker, 500);
			}
			inCutSection = true;
		} else {
			inCutSection = false;
			cutSectionCount = 0;
		}
	}

	/**
	 * With forAutoPlay the frame is reset to the first kept frame: rightProgress if the cut begins
	 * at 0, otherwise 0. The pause is also sent when pausedByUser is false, even if the view does
	 * not report playing yet.
	 */
	private void pauseVideo(boolean forAutoPlay) {
		uiHandler.removeCallbacks(progressChecker);
		if (forAutoPlay) {
			if (leftProgress == 0) {
				videoView.seekTo((int) rightProgress);
			} else {
				videoView.seekTo(0);
			}
		}
		playButton.setVisibility(View.VISIBLE);

		if (videoView != null && (videoView.isPlaying() || !pausedByUser)) {
			videoView.pause();
		}
		Logger.logObject(TAG, "----videoPause----->>>>>>>");
	}

	private void cutVideo() {
		showLoading(getString(R.string.ugc_edit_process));

		try {
			pauseVideo(false);
			if (videoView != null) {
				videoView.stopPlayback();
			}
		} catch (Exception e) {
			Logger.logWarning("VideoCrop", Log.getStackTraceString(e));
		}

		outputPath = StorageUtils2.newVideoFile(this).getAbsolutePath();

		videoCutter = EncoderFactory.create(this);
		videoCutter.setSize(MediaConstants.OUTPUT_HEIGHT,
				MediaConstants.OUTPUT_WIDTH);
		videoCutter.setPaths(videoPath, outputPath);
		// Positions are stored in milliseconds and passed multiplied by 1000, so 1500 becomes
		// 1500000.
		videoCutter.setTrim(leftProgress * 1000, rightProgress * 1000, false);
		videoCutter.setBitrate(2000);
		videoCutter.setListener(cutListener);


		int status;
		try {
			// The output is recorded before prepare, so an undo deletes it even when the cut
			// failed.
			cutPaths.add(outputPath);
			status = videoCutter.prepare();
		} catch (Exception ex) {
			Logger.logTaggedWithThrowable(this, "error", ex);
			status = 10005;
		}
		// 10000 is the only success status. Any other code not listed in showCutError just hides
		// the dialog.
		if (status != 10000) {
			showCutError(status);

			Analytics.getInstance()
					.logEvent("ugc_video_generate", "action", "cut_video_fail", "uid",
							ServiceLocator.get(UgcDraftService.class).getUserId());
		}
	}

	private void showCutError(int status) {
		switch (status) {
			case 10001:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_path, Toast.LENGTH_LONG)
					.show();
				break;
			case 10002:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_time, Toast.LENGTH_LONG)
					.show();
				break;
			case 10003:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_size, Toast.LENGTH_LONG)
					.show();
				break;
			case 10004:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_no_track, Toast.LENGTH_LONG)
					.show();
				break;
			case 10005:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_decoder, Toast.LENGTH_LONG)
					.show();
				break;
			case 10006:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_encoder, Toast.LENGTH_LONG)
					.show();
				break;
			case 10007:
				Toast.makeText(this, R.string.lf_ugc_album_crop_error_muxer, Toast.LENGTH_LONG)
					.show();
				break;
		}

		hideLoading();
	}

	private void deleteFileIfExists(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void hideLoading() {
		hideLoadingOnUiThread();
	}

	private void showLoading(String message) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
		loadingDialog.setMessage(message);
	}

	private void hideLoadingOnUiThread() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
			}
		});
	}

	/**
	 * The duration is read on the calling thread. The view, thumbnails and seek bar are rebuilt on
	 * the UI thread, which also resets the selection to 0–1500.
	 */
	private void reloadVideo(final String path) {
		videoPath = path;
		if (mediaProbe != null) {
			mediaProbe.release();
			mediaProbe = null;
		}

		mediaProbe = new VideoDurationReader(videoPath);
		duration = Long.valueOf(mediaProbe.extractDurationString());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoView.setVideoPath(videoPath);

				thumbnailList.setAdapter(null);
				thumbnailAdapter = null;
				thumbnailAdapter = new ThumbnailAdapter(LFVideoCutActivity.this, (DensityUtil.getScreenWidth(LFVideoCutActivity.this) - DensityUtil.dpToPx(LFVideoCutActivity.this, 12)) / 10);
				thumbnailList.setAdapter(thumbnailAdapter);

				seekBarLayout.removeView(rangeSeekBar);
				rangeSeekBar = null;
				initSeekBar();
			}
		});// 画面更新
	}

	/**
	 * Back follows the same path as the back button, including the discard confirmation.
	 */
	@Override
	public void onBackPressed() {
		onClick(backButton);
	}

	private void updateTimeText() {
		// Shows the remaining length, not the cut length. For example, 10000 ms with a 0–1500
		// selection shows "8.5S".
		double resultTime = (duration - (rightProgress - leftProgress)) / 1000.0;
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		timeText.setText(decimalFormat.format(resultTime) + "S");
	}
}
