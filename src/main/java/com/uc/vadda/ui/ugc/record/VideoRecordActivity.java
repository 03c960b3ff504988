/*
 * Hosts the recording screen with two tabs: a RecordFragment and a LocalAlbumFragment added to the
 * same container. Switching tabs shows or hides the album fragment; the record fragment itself is
 * never hidden. Each switch commits a fragment transaction and runs a 300 ms ValueAnimator, and
 * this activity handles that animator's update and listener callbacks to slide and resize the tab
 * indicator. Key events and activity results are forwarded to the record fragment, and back
 * presses go there unless the album is visible. Clicks are debounced by a static timestamp shared
 * by every instance.
 */
package com.uc.vadda.ui.ugc.record;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.ui.ugc.local.LocalAlbumFragment;
import com.uc.vadda.util.DensityUtil;

public class VideoRecordActivity extends BaseFragmentActivity implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
        View.OnClickListener, RecordFragment.RecordCallback {
    private View recordTab;
    private View localAlbumButton;
    private View videoTabButton;
    private View localAlbumTextView;
    private View localAlbumDot;
    private int currentTab = 1;//0:localalbum 1:record
    private LocalAlbumFragment localAlbumFragment;
    private RecordFragment videoFragment;
    private View tabIndicator;//游标

    private long musicStartTime;
    private String musicPath;
    private String musicTitle;
    private String musicHashtag;
    private String musicAuthor;
    private String referFrom;
    /**
     * Indicator width in px at dt 0 (77 dp) and at dt 1 (36 dp), plus the screen width used to
     * position it.
     */
    private int startWidth, endWidth, screenWidth;

    private String topicTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_activity_video_record);
        Intent intent = getIntent();
        if (intent != null) {
            referFrom = intent.getStringExtra("refer");
            topicTitle = intent.getStringExtra("topic_title");

            this.musicPath = intent.getStringExtra("music_path");
            this.musicTitle = intent.getStringExtra("music_title");
            this.musicHashtag = intent.getStringExtra("music_hashtag");
            this.musicAuthor = intent.getStringExtra("music_author");
            this.musicStartTime = intent.getLongExtra("music_start_time", 0);
        }
        // The extras must be read first because initViews hands them to both fragments.
        initViews();
        if (GuideManager.shouldShowAlbumDot()) {
            localAlbumDot.setVisibility(View.VISIBLE);
        } else {
            localAlbumDot.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        recordTab = findViewById(R.id.record_tab);
        localAlbumButton = findViewById(R.id.btn_local_album);
        localAlbumTextView = findViewById(R.id.btn_local_album_text);
        videoTabButton = findViewById(R.id.btn_video);
        localAlbumDot = findViewById(R.id.btn_local_album_dot);
        tabIndicator = findViewById(R.id.tab_indicator);
        startWidth = DensityUtil.dpToPx(this, 77);
        endWidth = DensityUtil.dpToPx(this, 36);
        screenWidth = DensityUtil.getScreenWidth(this);
        // The empty listener makes the container clickable, so taps on it are consumed and do not
        // reach the views underneath.
        findViewById(R.id.tab_indicator_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        localAlbumButton.setOnClickListener(this);
        videoTabButton.setOnClickListener(this);

        // After the activity is recreated, the fragment manager already holds the tagged
        // fragments; reusing them avoids adding duplicates. Setters still run on reused instances
        // because their fields were not restored with them.
        localAlbumFragment = (LocalAlbumFragment) getSupportFragmentManager().findFragmentByTag("local_album");
        boolean addAlbum = localAlbumFragment == null;
        if (addAlbum) {
            localAlbumFragment = new LocalAlbumFragment();
        }
        localAlbumFragment.setTopicTitle(topicTitle);
        localAlbumFragment.setRefer(referFrom);
        videoFragment = (RecordFragment) getSupportFragmentManager().findFragmentByTag("record");
        boolean addVideo = videoFragment == null;
        if (addVideo) {
            videoFragment = new RecordFragment();
        }
        videoFragment.setCallback(this);
        videoFragment.setTopicTitle(topicTitle);
        videoFragment.setRefer(referFrom);

        videoFragment.setMusicInfo(musicPath, musicTitle, musicHashtag, musicAuthor, musicStartTime);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addVideo) {
            ft.add(R.id.fragment_content, videoFragment, "record");
        }
        if (addAlbum) {
            ft.add(R.id.fragment_content, localAlbumFragment, "local_album");
        }
        // The album is hidden on every creation to match currentTab's starting value of 1.
        ft.hide(localAlbumFragment);
        ft.commit();
        localAlbumTextView.setAlpha(0.5f);
        // Puts the indicator under the record tab.
        updateTabIndicator(1.0f);
    }

    // dt 0 places the indicator under the album tab, 1 under the record tab
    private void updateTabIndicator(float dt) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        // Example with a 1080 px screen, startWidth 231 and endWidth 108. At dt 0 the width is 231
        // and the margin is 270 - 115 = 154, centring the indicator at the quarter mark. At dt 1
        // the width is 108 and the margin is 810 - 54 = 756, centring it at three quarters.
        params.width = (int) (startWidth + (endWidth - startWidth) * dt);
        params.leftMargin = (int) ((screenWidth * (1 + 2.0f * dt) / 4) - startWidth * (1 - dt) / 2 - endWidth * dt / 2);
        tabIndicator.setLayoutParams(params);
    }

    private void switchTab(int tabIndex) {
        if (currentTab != tabIndex) {
            currentTab = tabIndex;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ValueAnimator anim = null;
            if (tabIndex == 0) {
                // Custom animations apply only to operations added after this call, so they are
                // set before show or hide.
                ft.setCustomAnimations(R.anim.in_from_bottom, R.anim.ugc_alpha_hide);
                localAlbumTextView.setAlpha(1.0f);
                videoTabButton.setAlpha(0.5f);
                ft.show(localAlbumFragment);
                anim = ValueAnimator.ofFloat(1.0f, 0.0f);
            } else if (tabIndex == 1) {
                ft.setCustomAnimations(R.anim.ugc_alpha_show, R.anim.out_to_bottom);
                localAlbumTextView.setAlpha(0.5f);
                videoTabButton.setAlpha(1.0f);
                ft.hide(localAlbumFragment);
                anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            } else {
                return;
            }
            ft.commit();
            if (anim != null) {
                anim.setDuration(300);
                // A new animator is made for each switch, and this activity receives its updates
                // and its cancel callback.
                anim.addUpdateListener(this);
                anim.addListener(this);
                anim.start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees every key, but the return value always comes from the activity's own
        // handling.
        if (videoFragment != null) {
            videoFragment.handleKeyEvent(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // While localAlbumFragment.isVisible() is true, back returns to the record tab instead of going to
        // the record fragment.
        if (localAlbumFragment != null && localAlbumFragment.isVisible()) {
            switchTab(1);
        } else if (videoFragment != null) {
            // super.onBackPressed() is not called here, so this method never finishes the activity
            // by itself.
            videoFragment.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (videoFragment != null) {
            videoFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // currentTab is 0 or 1, so a cancelled animation snaps the indicator to the end position
        // of the current tab.
        updateTabIndicator(currentTab);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    public void toggleTab() {
        if (!isFastClick()) {
            // (currentTab + 1) % 2 flips 0 to 1 and 1 to 0.
            switchTab((currentTab + 1) % 2);
        }
    }

    @Override
    public void hideTabBar() {
        recordTab.setVisibility(View.GONE);
        tabIndicator.setVisibility(View.GONE);
    }

    @Override
    public void showTabBar() {
        recordTab.setVisibility(View.VISIBLE);
        tabIndicator.setVisibility(View.VISIBLE);

    }

    /**
     * Static, so the debounce window is shared across instances and lasts as long as the process.
     */
    private static long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if (!isFastClick()) {
            if (v == localAlbumButton) {
                switchTab(0);
                // The album dot is cleared and recorded as clicked on the first visit to the album
                // only.
                if (localAlbumDot.getVisibility() == View.VISIBLE) {
                    localAlbumDot.setVisibility(View.GONE);
                    GuideManager.setAlbumDotClicked(true);
                }

                Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_album", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "refer", referFrom);

            } else if (v == videoTabButton) {
                switchTab(1);
            }
        }
    }

    // A click within 800 ms of the last accepted one counts as a repeat and does not reset the timer
    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // For example, with the last accepted click at 1000, a click at 1500 is rejected and the
        // timer stays at 1000. A click at 1900 is accepted and the timer moves to 1900. A
        // difference of 0 or less is also accepted.
        if ((curClickTime - lastClickTime) < 800 && (curClickTime - lastClickTime) > 0) {
            flag = true;
        } else {
            lastClickTime = curClickTime;
        }
        return flag;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float dt = (float) valueAnimator.getAnimatedValue();
        // Values outside 0..1 are skipped, so the indicator is never placed beyond either tab.
        if (dt >= 0 && dt <= 1) {
            updateTabIndicator(dt);
        }

    }
}
