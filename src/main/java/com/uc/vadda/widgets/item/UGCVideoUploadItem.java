/*
 * Header cell showing the state of one local video upload held in a UgcVideoInfo. While uploading
 * it shows a wave-fill progress view and a percentage. On success it animates a check icon, and on
 * failure it shows retry and delete controls with a red border. bindUploadInfo stores the info,
 * cover options and listener, then switches on state; refreshIfSameVideo rebinds with the stored
 * values when an info with the same id arrives. Retry and delete write through UgcDraftService and
 * log analytics, but this view does not change its own display until it is rebound. The progress
 * view's id is set to the upload id so a running water-level animation stops updating once the
 * cell shows another upload.
 */
package com.uc.vadda.widgets.item;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.widget.ProgressWaveView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;

public class UGCVideoUploadItem extends RelativeLayout {
    private UgcVideoInfo uploadInfo;
    private int          itemIndex;
    /**
     * Kept for string lookups and dp conversion inside the click handlers.
     */
    private Context      context;

    private RoundedImageView headerIcon;
    private View             headerIconLayer;
    private ImageView        deleteButton;

    private TextView         retryButton;
    private ImageView        successIcon;
    private TextView         titleView;
    private TextView         progressTextView;
    private ProgressWaveView progressWaveView;

    /**
     * waterAnimator is kept so the next progress update can cancel it; successAnimator is created
     * anew on each success bind.
     */
    private ValueAnimator successAnimator, waterAnimator;
    /**
     * Remembered from the last bind so refreshIfSameVideo can rebind without the caller passing
     * them again.
     */
    private DisplayImageOptions imageOptions;
    private UploadItemListener  itemListener;

    public UGCVideoUploadItem(Context context) {
        this(context, null);
    }

    public UGCVideoUploadItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoUploadItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The layout must be inflated before the findViewById calls.
        inflate(context, R.layout.ugc_video_uploading_header_item, this);
        //RoundIcon
        headerIcon = (RoundedImageView) findViewById(R.id.ugc_header_icon);
        headerIconLayer = findViewById(R.id.ugc_header_icon_layer);
        //Retry button
        retryButton = (TextView) findViewById(R.id.ugc_header_retry);
        //Delete button
        deleteButton = (ImageView) findViewById(R.id.ugc_header_delete);
        //Success icon
        successIcon = (ImageView) findViewById(R.id.ugc_header_success);
        //Title
        titleView = (TextView) findViewById(R.id.ugc_header_title);
        //Progress
        progressTextView = (TextView) findViewById(R.id.ugc_header_progress);
        progressWaveView = (ProgressWaveView) findViewById(R.id.progressView1);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while unbound. The confirm dialog is shown on BaseApplication's top
                // activity and is skipped if there is none.
                if (uploadInfo != null) {
                    Activity activity = BaseApplication.getInstance().getTopActivity();
                    if (activity != null) {
                        new DialogManager(activity).showQuitConfirm(UGCVideoUploadItem.this.context.getString(R.string.ugc_feed_header_delete_msg), new DialogManager.ActionListener() {
                            @Override
                            public void onConfirm() {
                                deleteUploadRecord();
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onCheckChanged(boolean isChecked) {

                            }
                        });
                    }
                }
            }
        });
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginManager.isLoggedIn()) {
                    // The cast requires this item to have been created with an Activity context.
                    LoginManager.showPostVideoLogin((Activity) getContext());
                } else {
                    // A tap while already STATE_RETRYING returns early, so taskRetryTimes rises
                    // once per retry. The count and the new state are set before saveUgcVideo so
                    // both are saved together.
                    if (uploadInfo != null && uploadInfo.state != UgcVideoInfo.STATE_RETRYING) {
                        ++uploadInfo.taskRetryTimes;
                    } else {
                        return;
                    }
                    uploadInfo.state = UgcVideoInfo.STATE_RETRYING;
                    ServiceLocator.get(UgcDraftService.class).saveUgcVideo(uploadInfo);
                    //analytics
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "retry_post_failed", "from", uploadInfo.mFrom, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "duet", TextUtils.isEmpty(uploadInfo.mergeVideoId) ? "0" : "1");
                }
            }
        });
        successIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    // Only the success icon opens the item, and it passes the currently bound
                    // info, which may be null.
                    itemListener.onItemClick(uploadInfo);
                }
            }
        });
        // Runs once: after the first layout the wave view is sized to this item, then the listener
        // removes itself so later layouts leave it alone.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                //Wave progress
                RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) progressWaveView.getLayoutParams();
                lay.height = getHeight();
                lay.width = getWidth();
                progressWaveView.setLayoutParams(lay);
            }
        });
        setupWaveView();
    }

    /**
     * Starts with waves off at a zero level; showUploading turns waves on once progress reaches
     * 1%.
     */
    private void setupWaveView() {
        if (progressWaveView != null) {
            progressWaveView.setWaveColors(Color.parseColor("#80E17CFF"), Color.parseColor("#FFFF6060"));
            progressWaveView.setShowWave(false);
            progressWaveView.setWaterLevelRatio(0f);
            progressWaveView.startAnimation();
        }
    }

    private void deleteUploadRecord() {
        UgcDraftService mService = ServiceLocator.get(UgcDraftService.class);
        // The analytics event below still reads uploadInfo's fields after the record has been
        // handed to deleteUgcVideo.
        mService.deleteUgcVideo(uploadInfo);
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "delete_post_failed", "from", uploadInfo.mFrom, "uid", mService.getCurrentUid(), "duet", TextUtils.isEmpty(uploadInfo.mergeVideoId) ? "0" : "1");
    }


    /**
     * Matches by id only; rebinding reuses the stored index, options and listener. Returns true
     * when this cell handled the update.
     */
    public boolean refreshIfSameVideo(UgcVideoInfo info) {
        if (info != null && uploadInfo != null && info.id == uploadInfo.id) {
            bindUploadInfo(info, this.itemIndex, imageOptions, itemListener);
            return true;
        }
        return false;
    }

    /**
     * For any state besides uploading, success or failure, only the water level is set and
     * visibility is left as it was.
     */
    public void bindUploadInfo(UgcVideoInfo info, int index, DisplayImageOptions coverOptions, UploadItemListener listener) {
        uploadInfo = info;
        itemIndex = index;
        this.imageOptions = coverOptions;
        itemListener = listener;
        if (uploadInfo != null) {
            // animateWaterLevel compares this id with uploadInfo.id to drop updates meant for an
            // earlier upload.
            progressWaveView.setId(uploadInfo.id);
            // 2: uploading, 3: succeeded, 4: failed
            if (info.state == UgcVideoInfo.STATE_UPLOADING) {
                showUploading(info);
            } else if (info.state == UgcVideoInfo.STATE_SUCCESS) {
                showSuccess(info);
            } else if (info.state == UgcVideoInfo.STATE_FAILED) {
                showFailed(info);
            } else {
                progressWaveView.setWaterLevelRatio(info.progress);
            }

            try {
                File coverFile = new File(info.coverImagePath);
                String path = null;
                // A path is built only for an existing, non-empty file; otherwise it stays null
                // and only the color background shows.
                if (coverFile.exists() && coverFile.length() > 0) {
                    path = Uri.fromFile(new File(info.coverImagePath)).toString();
                }
                if (!TextUtils.isEmpty(path) && ImageLoaderManager.isImageCached(path)) {
                    ImageLoaderManager.getInstance().displaySmallImageNoListener(path, headerIcon, coverOptions);
                } else {
                    // The placeholder color is chosen by list position, and an uncached but
                    // existing file is still loaded over it.
                    int defaultColor = UgcUtils.getCoverColor(index);
                    headerIcon.setBackgroundResource(defaultColor);
                    if (!TextUtils.isEmpty(path)) {
                        ImageLoaderManager.getInstance().displaySmallImageNoListener(path, headerIcon, coverOptions);
                    }
                }
            } catch (OutOfMemoryError e) {

            } catch (Exception ex) {

            }

        }
    }

    private void showUploading(UgcVideoInfo info) {
        if (info!=null){
            titleView.setText(getContext().getResources().getString(R.string.ugc_feed_header_title));
            // progress is a 0–1 fraction; 0.375 becomes (int) 37.5 = 37, shown as "37%".
            int progress = (int) (info.progress * 100);
            progressTextView.setVisibility(View.VISIBLE);
            progressWaveView.setVisibility(View.VISIBLE);
            progressTextView.setText(progress + "%");
            // Waves appear only once the truncated percentage is at least 1; at 0.005 it is 0 and
            // the surface stays flat.
            if (progress > 0) {
                progressWaveView.setShowWave(true);
            } else {
                progressWaveView.setShowWave(false);
            }
            animateWaterLevel(info.progress);
            successIcon.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            headerIconLayer.setVisibility(GONE);
            headerIcon.setBorderWidth(0f);
        }

    }

    private void showSuccess(UgcVideoInfo info) {
        if (info!=null){
            titleView.setText(getContext().getResources().getString(R.string.ugc_feed_header_success));
            progressTextView.setVisibility(View.GONE);
            // The success icon is not hidden here; animateSuccessIcon makes it visible when its
            // animation starts.
            progressWaveView.setVisibility(GONE);
            animateSuccessIcon();
            deleteButton.setVisibility(GONE);
            headerIcon.setBorderWidth(0f);
            retryButton.setVisibility(GONE);
            headerIconLayer.setVisibility(GONE);
        }
    }

    private void showFailed(UgcVideoInfo info) {
        if (info!=null){
            titleView.setText(getContext().getResources().getString(R.string.ugc_feed_header_fail));
            progressTextView.setVisibility(GONE);
            successIcon.setVisibility(GONE);
            deleteButton.setVisibility(VISIBLE);
            retryButton.setVisibility(VISIBLE);
            headerIconLayer.setVisibility(VISIBLE);
            // A 1dp border converted to pixels; the other states reset it to zero.
            headerIcon.setBorderWidth((float) DensityUtil.dip2px(context, 1));
            headerIcon.setBorderColor(Color.parseColor("#FFFF6060"));
            //analytics
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_post_fail", "from", uploadInfo.mFrom, "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "duet", TextUtils.isEmpty(uploadInfo.mergeVideoId) ? "0" : "1");
        }
    }

    public interface UploadItemListener {
        void onItemClick(UgcVideoInfo uploadInfo);
    }

    /**
     * Animte the success icon when init uploading successfully with 2 futures:
     * 1) Scale in from 0 to 100% of the original success icon width & height
     * 2) Rotate counterclockwise from 180° to 0°
     */
    private void animateSuccessIcon() {
        successAnimator = ValueAnimator.ofFloat(0f, 1f);
        successAnimator.setDuration(300l);
        successAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
        successAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                successIcon.setRotation((1f - valueAnimator.getAnimatedFraction()) * 180);
                successIcon.setScaleX(valueAnimator.getAnimatedFraction());
                successIcon.setScaleY(valueAnimator.getAnimatedFraction());
            }
        });
        successAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Turned visible only when the animation starts, since other states set it to
                // GONE.
                successIcon.setVisibility(View.VISIBLE);
            }
        });
        successAnimator.start();
    }

    /**
     * Moves the water level from its current ratio to progress; any earlier animation is cancelled
     * first so two never write the level at once.
     */
    private void animateWaterLevel(float progress) {
        if (waterAnimator != null) {
            waterAnimator.cancel();
        }
        final float old = progressWaveView.getWaterLevelRatio();
        final float delta = progress - old;
        // A drop, such as a restarted upload, jumps straight to the new level with no animation.
        if (delta < 0) {
            progressWaveView.setWaterLevelRatio(progress);
        } else {
            waterAnimator = ObjectAnimator.ofFloat(0f, 1f);
            // Duration is 5000 ms times delta: going from 0.2 to 0.5 takes 0.3 × 5000 = 1500 ms, a
            // full 0 to 1 takes 5 s, and delta 0 finishes at once.
            waterAnimator.setDuration((long) (100 * delta * 50));
            waterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // uploadInfo is read when each frame runs, so after rebinding to another
                    // upload the ids differ and the old animation stops writing.
                    if (progressWaveView.getId() == uploadInfo.id) {
                        float ratio = old + delta * valueAnimator.getAnimatedFraction();
                        progressWaveView.setWaterLevelRatio(ratio);
                        // At full level the wave amplitude drops to zero; below that it stays at a
                        // small 0.01.
                        if (ratio >= 1.0f) {
                            progressWaveView.setAmplitudeRatio(0.0f);
                        } else {
                            progressWaveView.setAmplitudeRatio(0.01f);
                        }
                    }
                }
            });
            waterAnimator.start();
        }

    }
}
