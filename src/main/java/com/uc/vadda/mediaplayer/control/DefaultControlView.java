/*
 * Builds every child in code and keeps three flags: showing (controls visible), locked and
 * fullScreen. Button taps are not handled here; each is passed with its view to the player, which
 * tells them apart by id. The spinner and message line are independent of the controls'
 * visibility, so hiding the controls leaves a loading or error state on screen. lock and unlock
 * pair the locked flag with hiding or showing the controls.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uc.vadda.R;

/**
 * Controls laid over the video in the default (inline) screen: a title bar with back button, title
 * and subtitle, a play/pause button, a scale button, a loading spinner and a message line. Taps go
 * to the player through MediaControl.onControlClick, which dispatches on the view id.
 */
public class DefaultControlView extends FrameLayout implements ControlView, View.OnClickListener {
    protected MediaControl player;
    protected final LinearLayout titleBar;
    protected final TextView titleView;
    protected final TextView subTitleView;
    protected final TextView playButton;
    protected final TextView scaleButton;
    protected final TextView messageView;
    protected final ProgressBar loadingView;
    /**
     * Starts true because the title bar and buttons are visible when built.
     */
    private boolean showing = true;
    private boolean locked;
    private boolean fullScreen;
    private int bufferPercent;

    public DefaultControlView(Context context) {
        super(context);
        titleBar = new LinearLayout(context);
        // Translucent black, so the title stays readable over the video.
        titleBar.setBackgroundColor(0x80000000);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = button(context, R.id.back_btn, "<");
        titleBar.addView(back);
        titleView = text(context, 16);
        subTitleView = text(context, 12);
        titleBar.addView(titleView);
        titleBar.addView(subTitleView);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        playButton = button(context, R.id.play_btn, context.getString(R.string.player_play));
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        scaleButton = button(context, R.id.scale_button, "[ ]");
        addView(scaleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));

        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Made with the button helper so that a tap on the message also reaches the player, under
        // its own id.
        messageView = button(context, R.id.no_network_view, "");
        messageView.setVisibility(GONE);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    private TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sp);
        view.setPadding(12, 12, 12, 12);
        return view;
    }

    /**
     * Every button shares this view as its click listener, and the id set here is what the player
     * receives.
     */
    private TextView button(Context context, int id, String label) {
        TextView view = text(context, 16);
        view.setId(id);
        view.setText(label);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Taps after onDestroy, or before a player is set, are dropped.
     */
    @Override
    public void onClick(View v) {
        if (player != null) {
            player.onControlClick(v);
        }
    }

    /**
     * Shows or hides the spinner, and shows the message (tapping it retries) or hides it when null.
     */
    public void showState(boolean loading, String message) {
        // The text is set even when the line is hidden, and a null message clears it.
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setVisibility(message == null ? GONE : VISIBLE);
        messageView.setText(message);
    }

    /**
     * Only stored for getBufferPercent; nothing here draws it.
     */
    public void setBufferPercent(int percent) {
        bufferPercent = percent;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Screen types 1, 3 and 4 count as full screen, and any other type clears the flag. For
     * example, type 2 gives false and type 4 gives true.
     */
    @Override
    public void setScreenType(int screenType) {
        fullScreen = screenType == 1 || screenType == 3 || screenType == 4;
    }

    /**
     * Landscape always sets full screen, but portrait keeps the current flag, so only
     * setScreenType or exitFullScreen clears it.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        fullScreen = config.orientation == Configuration.ORIENTATION_LANDSCAPE || fullScreen;
    }

    @Override
    public void setPlayer(MediaControl mediaControl) {
        this.player = mediaControl;
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPlay() {
        playButton.setText(getContext().getString(R.string.player_pause));
    }

    @Override
    public void onPause() {
        playButton.setText(getContext().getString(R.string.player_play));
    }

    /**
     * Locking hides the controls. isLocked reports the flag, but showControls does not check it.
     */
    @Override
    public void lock() {
        locked = true;
        hideControls();
    }

    @Override
    public void unlock() {
        locked = false;
        showControls();
    }

    @Override
    public void showControls() {
        showing = true;
        titleBar.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);
        scaleButton.setVisibility(VISIBLE);
    }

    @Override
    public void hideControls() {
        showing = false;
        titleBar.setVisibility(GONE);
        playButton.setVisibility(GONE);
        scaleButton.setVisibility(GONE);
    }

    @Override
    public void onResume() {
    }

    /**
     * Drops the player so later taps go nowhere; the child views stay in place.
     */
    @Override
    public void onDestroy() {
        player = null;
    }

    @Override
    public void enterFullScreen() {
        fullScreen = true;
    }

    @Override
    public void exitFullScreen() {
        fullScreen = false;
    }

    /**
     * Returns to the idle look: no spinner or message, the play label, and the controls shown.
     */
    @Override
    public void resetState() {
        showState(false, null);
        onPause();
        showControls();
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }
}
