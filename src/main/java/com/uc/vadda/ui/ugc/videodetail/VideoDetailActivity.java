/*
 * A full-screen, transparent video detail screen. It reads its launch extras into
 * VideoDetailParams and forwards lifecycle, window focus, back key, touch and event-bus events to
 * a VideoDetailPresenter. Order matters in onCreate: the params must be read and the layout set
 * before the presenter is built, because the presenter's constructor reads params and looks up the
 * recycler view by id. onResume and onPause map to the presenter's start and stop, onStop also
 * halts playback, and onDestroy destroys the presenter and drops it.
 */
package com.uc.vadda.ui.ugc.videodetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.parallaxbacklayout.ParallaxBack;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.comment.CommentEvent;
import com.uc.vadda.util.KeyboardUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ParallaxBack
public class VideoDetailActivity extends BaseEventBusFragmentActivity {

    private VideoDetailPresenter presenter;
    private VideoDetailParams params = null;

    private Bundle savedInstanceState;
    private UgcVideo videoData = null;
    private int videoDataPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // Even without an intent, params ends up non-null with pageSource set, so the presenter
        // can always read it.
        readIntentParams();

        // The content view must exist before the presenter is created, because its constructor
        // finds the recycler view in it.
        setContentView(R.layout.video_detail_activity);

        // Makes the window full screen. The transparent pixel format and the fully transparent
        // ARGB background let the content behind show through.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        getWindow().getDecorView().setBackgroundColor(0x00000000);

        presenter = new VideoDetailPresenter(this, params, videoDataPosition, videoData);
        presenter.create(this.savedInstanceState);
        // The refer value is null here when the intent carried no extras.
        Analytics.getInstance().logEvent("video_detail_click", "refer", params.refer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.stop();

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Playback is stopped separately on onStop. onPause only calls presenter.stop.
        presenter.stopPlayback();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        presenter.onWindowFocus(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only when the presenter reports it handled the key, which here
            // means the emoji panel was hidden. Otherwise the default back handling runs.
            if (presenter != null && presenter.handleBackPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keyboard is hidden before the presenter is destroyed. Destroying the presenter logs
        // the close event and cancels any pending load.
        KeyboardUtil.hideSoftInput(this);
        presenter.destroy();
        presenter = null;
        params = null;
        videoData = null;
        videoDataPosition = 0;
    }

    private void readIntentParams() {
        params = new VideoDetailParams();
        params.pageSource = "UGCVideoDetail";

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The refer is stored both in the shared static state and in this screen's params.
            VideoDetailState.currentRefer = bundle.getString("refer");
            params.refer = bundle.getString("refer");
            // A missing flag reads as false, which puts the screen in list mode.
            params.singleDetailMode = bundle.getBoolean("single_detail_mode");
            params.singleDetailVideoId = bundle.getString("single_detail_mode_ugc_video_id");
            params.singleDetailCommentId = bundle.getString("single_detail_mode_ugc_comment_id");
            params.videoImgWidth = bundle.getInt("video_img_width", 0);

            videoData = (UgcVideo)bundle.getSerializable("video_data");
            // The key spelling "video_data_positon" must match the one the launcher wrote and the
            // one the presenter passes on.
            videoDataPosition = bundle.getInt("video_data_positon", 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The presenter sees each touch first. When it consumes one, such as a fast right swipe
        // that closes the screen, the views never receive that event.
        return presenter.handleTouch(event) || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 finishes this screen only when it is RESULT_OK. Other
        // results for that code are neither handled nor passed to super.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        // Events that arrive after onDestroy are ignored, because the presenter is null by then.
        if (presenter == null || event == null) {
            return;
        }

        presenter.onFollowEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(UgcVideoEvent event) {
        if (event == null || presenter == null) {
            return;
        }

        presenter.onVideoEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentTreeEvent(CommentEvent event) {
        if (null == event) {
            return;
        }

        presenter.onCommentEvent(event);
    }

    /**
     * A launch settings holder filled once by readIntentParams and shared with the presenter and
     * the comment presenter.
     */
    public class VideoDetailParams {
        public String pageSource;
        public String refer;
        public int videoImgWidth;
        public boolean singleDetailMode;
        public String singleDetailVideoId;
        public String singleDetailCommentId;
    }
}
