/*
 * Shows one first-run tooltip per visit to the record screen, chosen by a counter from
 * GuideManager: a count of 0 shows the record tip, 1 the face mask tip, 2 the music tip, and 3 the
 * filter tip after a one-second delay; any other count shows nothing. showGuides stores the
 * container and anchor views that every later call depends on, so it must run before
 * showTimeGuide. Each tip except the time tip is built inside a post() on its anchor, so the
 * anchor's window position and measured size are known, and each of those tips hides itself three
 * seconds after showing. The hide methods dismiss a tip with hide(true), the remove methods drop
 * it with hideNow(true), and onDestroyed removes the tips and clears the activity so that posted
 * work stops building views.
 */
package com.uc.vadda.ui.ugc.record;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.ugc.widget.RoundRecordTimeBar;
import com.uc.vadda.widgets.guide.UGCVideoRecordFilterGuide;

/*
 * 录制页新手引导 record page guide
 */
public class RecordGuideController extends LifecycleComponent {
    /**
     * Used to build every tip view; set to null in onDestroyed, and each posted builder checks it
     * so that nothing is added after destruction.
     */
    private Activity activity;
    /**
     * Supplied by the caller and used for the 1000 ms filter delay and the 3000 ms auto-hide; it
     * is null after onDestroyed.
     */
    private Handler handler;

    /**
     * The container and the anchors below are only set by showGuides, and only when its gate
     * passes; until then they stay null.
     */
    private FrameLayout container;
    private RoundRecordTimeBar recordTimeBar;
    private View faceMaskButton;
    private ImageView musicButton;

    /**
     * Each tip field holds the live tip or null; the hide and remove methods reset it to null, so
     * a second call, such as an auto-hide that fires after a click, does nothing.
     */
    private UgcGuide faceMaskGuide;
    private UgcGuide musicGuide;
    private UGCVideoRecordFilterGuide filterGuide;
    private UgcGuide recordGuide;
    private UgcGuide timeGuide;

    /**
     * Receives clicks on the face mask and music tips; cleared in onDestroyed.
     */
    private GuideActionListener guideListener;

    public void setGuideListener(GuideActionListener guideListener) {
        this.guideListener = guideListener;
    }

    public interface GuideActionListener {
        void onFaceMaskClick();

        void onMusicClick();
    }

    public RecordGuideController(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {

    }

    @Override
    protected void onStarted() {

    }

    @Override
    protected void onStopped() {

    }

    /**
     * Tips are taken down first and the references are dropped after; auto-hide runnables that are
     * still queued then find null fields and do nothing.
     */
    @Override
    protected void onDestroyed() {
        removeAllGuides();
        removeTimeGuide();
        guideListener = null;
        activity = null;
        handler = null;
    }

    /**
     * Runs only when the AppConfig value for "guide_ugc_record_music" is empty and a container is
     * given. Example: if getRecordGuideCount returns 2, the music tip is shown and
     * saveRecordGuideCount is called; once the count is 4 or more, nothing is shown or saved.
     */
    public void showGuides(FrameLayout container, RoundRecordTimeBar recordTimeBar, ImageView faceMaskButton, ImageView musicButton) {
        if (TextUtils.isEmpty(AppConfig.readValue("guide_ugc_record_music")) && container != null) {
            this.container = container;
            this.recordTimeBar = recordTimeBar;
            this.faceMaskButton = faceMaskButton;
            this.musicButton = musicButton;

            int count = GuideManager.getRecordGuideCount();
            switch (count) {
                case 0:
                    showRecordGuide();
                    break;
                case 1:
                    showFaceMaskGuide();
                    break;
                case 2:
                    showMusicGuide();
                    break;
                // The filter tip waits 1000 ms; if the handler is null it is skipped, but the
                // count below is still saved.
                case 3:
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFilterGuide();
                            }
                        }, 1000);
                    }
                    break;
                default:
                    break;
            }
            if (count < 4) {
                GuideManager.saveRecordGuideCount();
            }
        }
    }

    /**
     * Animated hide of the four first-run tips; the time tip is handled only by its own methods.
     */
    public void hideAllGuides() {
        hideRecordGuide();
        hideFaceMaskGuide();
        hideMusicGuide();
        hideFilterGuide();
    }

    /**
     * Record, face mask and music tips are dropped at once, while the filter tip goes through
     * hideFilterGuide.
     */
    public void removeAllGuides() {
        removeRecordGuide();
        removeFaceMaskGuide();
        removeMusicGuide();
        hideFilterGuide();
    }

    // recording guide
    private void showRecordGuide() {
        // Posting to the time bar delays the work until the bar is laid out; before that,
        // getLocationInWindow and getMeasuredWidth would not yet give its final position and size.
        recordTimeBar.post(new Runnable() {

            @Override
            public void run() {
                if (activity != null) {
                    // The tip box is 146 x 30 dp, converted to pixels for this screen.
                    recordGuide = new UgcGuide(activity, DisplayUtil.dipToPx(activity, 146),
                            DisplayUtil.dipToPx(activity, 30));
                    recordGuide.setText(R.string.ugc_guide_start_record);
                    recordGuide.setBackgroudColor(Color.parseColor("#99000000"));
                    recordGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                    container.addView(recordGuide);
                    int[] pos = new int[2];
                    recordTimeBar.getLocationInWindow(pos);
                    // Anchor point: x is the bar's horizontal centre and y is a quarter of the
                    // bar's height above its top. Example: a bar at window (100, 1500) measuring
                    // 200 x 80 px gives (200, 1480), where the bottom-centre arrow points.
                    recordGuide.positionViews(pos[0] + recordTimeBar.getMeasuredWidth() / 2, pos[1] - recordTimeBar.getMeasuredHeight() / 4);
                    recordGuide.show();

                    // Auto-hide after 3 s; if the tip was already hidden or removed, the call
                    // finds null and does nothing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideRecordGuide();
                        }
                    }, 3000);
                }
            }
        });
    }

    private void hideRecordGuide() {
        if (recordGuide != null) {
            // hide(true) is the normal dismissal; removeRecordGuide uses hideNow(true) instead.
            recordGuide.hide(true);
            recordGuide = null;
        }
    }

    private void removeRecordGuide() {
        if (recordGuide != null) {
            recordGuide.hideNow(true);
            recordGuide = null;
        }
    }

    // face mask guiding
    private void showFaceMaskGuide() {
        faceMaskButton.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    faceMaskGuide = new UgcGuide(activity, DisplayUtil.dipToPx(activity, 106),
                            DisplayUtil.dipToPx(activity, 30));
                    faceMaskGuide.setText(R.string.ugc_guide_face_mask);
                    faceMaskGuide.setBackgroudColor(Color.parseColor("#99000000"));
                    faceMaskGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                    // A tap on the tip forwards to the listener as if the face mask button was
                    // pressed, then dismisses the tip.
                    faceMaskGuide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (guideListener != null) {
                                guideListener.onFaceMaskClick();
                            }
                            hideFaceMaskGuide();
                        }
                    });
                    container.addView(faceMaskGuide);
                    int[] pos = new int[2];
                    faceMaskButton.getLocationInWindow(pos);
                    // Anchored the same way as the record tip: centred on the button, a quarter of
                    // its height above its top.
                    faceMaskGuide.positionViews(pos[0] + faceMaskButton.getMeasuredWidth() / 2, pos[1] - faceMaskButton.getMeasuredHeight() / 4);
                    faceMaskGuide.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideFaceMaskGuide();
                        }
                    }, 3000);

                }
            }
        });
    }

    private void hideFaceMaskGuide() {
        if (faceMaskGuide != null) {
            faceMaskGuide.hide(true);
            faceMaskGuide = null;
        }
    }

    private void removeFaceMaskGuide() {
        if (faceMaskGuide != null) {
            faceMaskGuide.hideNow(true);
            faceMaskGuide = null;
        }
    }

    // music guiding
    private void showMusicGuide() {
        musicButton.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    musicGuide = new UgcGuide(activity, DisplayUtil.dipToPx(activity, 106),
                            DisplayUtil.dipToPx(activity, 30));
                    musicGuide.setText(R.string.ugc_guide_music);
                    musicGuide.setBackgroudColor(Color.parseColor("#99000000"));
                    musicGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
                    // A tap on the tip forwards to the listener's music action, then dismisses the
                    // tip.
                    musicGuide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (guideListener != null) {
                                guideListener.onMusicClick();
                            }
                            hideMusicGuide();
                        }
                    });
                    container.addView(musicGuide);
                    int[] pos = new int[2];
                    musicButton.getLocationInWindow(pos);
                    musicGuide.positionViews(pos[0] + musicButton.getMeasuredWidth() / 2, pos[1] - musicButton.getMeasuredHeight() / 4);
                    musicGuide.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideMusicGuide();
                        }
                    }, 3000);

                }
            }
        });
    }

    private void hideMusicGuide() {
        if (musicGuide != null) {
            musicGuide.hide(true);
            musicGuide = null;
        }
    }

    private void removeMusicGuide() {
        if (musicGuide != null) {
            musicGuide.hideNow(true);
            musicGuide = null;
        }
    }

    // filter guiding
    private void showFilterGuide() {
        recordTimeBar.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    // Unlike the other tips, this one is placed by layout params: full width, at
                    // the container's bottom, with a bottom margin.
                    filterGuide = new UGCVideoRecordFilterGuide(activity);
                    int[] pos = new int[2];
                    recordTimeBar.getLocationInWindow(pos);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    // The margin is the screen height minus the time bar's top, plus 8dp. Example:
                    // screen_height 1920, bar top 1500 and 8dp = 24 px give 444, so the guide's
                    // bottom edge sits 24 px above the bar when the container ends at the screen
                    // bottom.
                    params.bottomMargin = AppConfig.getInt("screen_height")
                            - pos[1] + activity.getResources().getDimensionPixelOffset(R.dimen.general_size_8dp);
                    container.addView(filterGuide, params);
                    filterGuide.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideFilterGuide();
                        }
                    }, 3000);

                }
            }
        });
    }

    /**
     * Public so callers can dismiss the filter tip directly; it has only the one hide() path.
     */
    public void hideFilterGuide() {
        if (filterGuide != null) {
            filterGuide.hide();
            filterGuide = null;
        }
    }

    /**
     * Runs straight away with no post(), so the time bar must already be laid out; it uses the
     * container and time bar stored by showGuides and does nothing while the container is null.
     * The tip is 72 x 30 dp and uses the same anchor point as the record tip.
     */
    public void showTimeGuide() {
        if (container != null) {
            timeGuide = new UgcGuide(activity, DisplayUtil.dipToPx(activity, 72),
                    DisplayUtil.dipToPx(activity, 30));
            timeGuide.setText(R.string.ugc_record_time_less_min);
            timeGuide.setBackgroudColor(Color.parseColor("#99000000"));
            timeGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
            container.addView(timeGuide);
            int[] pos = new int[2];
            recordTimeBar.getLocationInWindow(pos);
            timeGuide.positionViews(pos[0] + recordTimeBar.getMeasuredWidth() / 2, pos[1] - recordTimeBar.getMeasuredHeight() / 4);
            timeGuide.show();
        }
    }

    /*
     * 隐藏时间提示
     */
    public void hideTimeGuide() {
        if (timeGuide != null) {
            timeGuide.hide(true);
            timeGuide = null;
        }
    }

    /*
     * 移除时间提示
     */
    public void removeTimeGuide() {
        // Called from onDestroyed so the time tip goes down along with the others.
        if (timeGuide != null) {
            timeGuide.hideNow(true);
            timeGuide = null;
        }
    }

}
