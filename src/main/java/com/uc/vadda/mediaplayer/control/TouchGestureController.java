/*
 * Turns touch drags on a player view into brightness, volume and seek changes for subclasses that
 * supply the layout and the touch-down and seek-finished hooks. The touchListener picks a gesture
 * on the first move past touchSeekDistance. A mostly vertical drag starting on the left half sets
 * brightness, one on the right half sets volume, and a mostly horizontal drag seeks. Each gesture
 * keeps its progress in permille, maps it to the real range and updates overlayText; on release, a
 * seek is sent to the MediaControl and all gesture flags are cleared. control, overlayText,
 * seekBar and the formatter must be set before touches arrive.
 */
package com.uc.vadda.mediaplayer.control;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.util.log.Logger;

import java.util.Formatter;
import java.util.Locale;

public abstract class TouchGestureController extends ControlBase {

    private static final String TAG = TouchGestureController.class.getSimpleName();

    protected Context context;

    protected int screenHeight;
    protected int screenWidth;
    protected AudioManager audioManager = null;
    /**
     * Volume runs from 0 to maxVolume; while this is 0, getVolumeLevel returns 0.
     */
    protected int maxVolume = 0;
    protected int volume = 0;
    /**
     * Last brightness written, from 0 to 255, compared with the target during a drag to decide
     * whether to apply it.
     */
    protected int brightness;

    protected int coreType;
    protected int videoType;

    /**
     * Origin of the current drag step; it moves forward each time a step is applied, so each move
     * event measures only the travel since the last applied step.
     */
    protected float downX = 0, downY = 0;
    protected boolean volumeGesture = false;
    protected boolean seekGesture = false;
    protected boolean brightnessGesture = false;
    /**
     * Blocks move handling only; down and up events are still processed.
     */
    protected boolean touchDisabled = false;
    /**
     * Set to 2 by syncCoreType when the core type is 0; otherwise it is left as it was.
     */
    protected int coreMode = 0;

    /**
     * Minimum travel in pixels, along either axis, before a gesture is chosen.
     */
    protected int touchSeekDistance;

    /**
     * seekProgress is permille of duration, and duration is in milliseconds as read when the seek
     * gesture starts.
     */
    protected float seekProgress, duration;
    protected float volumeProgress, brightnessProgress;
    /**
     * Last position previewed, which commitSeek later sends to the player.
     */
    protected long seekPosition;

    protected SeekBar seekBar;
    protected TextView timeText;
    protected TextView hintText;
    protected Formatter formatter;
    protected StringBuilder formatBuilder;

    protected ImageView overlayIcon;
    protected TextView overlayText;
    protected MediaControl control;

    public TouchGestureController(Context context) {
        this.context = context;

        touchSeekDistance = context.getResources().getDimensionPixelSize(R.dimen.touch_seek_distance);
    }

    protected abstract void onTouchDown();

    protected abstract void onSeekFinished();

    protected abstract int getLayoutId();

    /**
     * Must run before formatTime, which reuses this builder and formatter.
     */
    protected void initFormatter() {
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Copies the core type from control; nothing happens while control is null.
     */
    protected void syncCoreType() {
        if (control != null) {
            coreType = control.getCoreType();
            if (coreType == 0) {
                coreMode = 2;
            }
        }
    }

    /**
     * 设置系统亮度
     *
     * @param brightness
     */
    protected void setBrightness(int brightness, int progress) {
        // Stores the field, writes the value to the system brightness setting, reads it back and
        // applies value/255 to this window. For example, 128 becomes about 0.502, and a read-back
        // of 0 or -1 leaves the window unchanged. Any exception, such as a SecurityException from
        // writing settings, is swallowed and also skips the overlay text.
        try {
            this.brightness = brightness;
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
            int value = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
            float f = value / 255f;
            if (f > 0 && f <= 1.0f) {
                params.screenBrightness = f;
            }
            ((Activity) context).getWindow().setAttributes(params);
            overlayText.setText(context.getString(R.string.player_light) + progress + "%");
        } catch (Exception e) {

        }
    }

    /**
     * 设置系统音量
     *
     * @param volume
     */
    protected void setVolume(int volume) {
        // The field changes only if setStreamVolume returns without throwing; flags 0 means no
        // system volume UI is shown.
        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

                this.volume = volume;
            } catch (Exception e) {

            }
        }
    }

    protected void showVolume(float progress) {
        // progress is in permille, so dividing by 10 gives a percentage: 1000 shows 100%.
        overlayText.setText(context.getString(R.string.player_voice) + (int) (progress / 10) + "%");
    }

    /**
     * Current volume as permille of maxVolume; for example, 7 of 15 gives about 466.7.
     */
    protected float getVolumeLevel() {
        if (maxVolume == 0) {
            return 0;
        } else {
            return volume * ((float) 1000) / (float) maxVolume;
        }
    }

    protected int getBrightness() {
        // System brightness from 0 to 255, or -1 when the setting is not found.
        return android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    protected long getCurrentPosition() {
        return control.getCurrentPosition();
    }

    private long getDuration() {
        return control.getDuration();
    }

    /**
     * Position as permille of duration; for example, 30000 of 120000 ms gives 250. Returns -1 when
     * the duration is not positive, which stops a seek gesture from starting.
     */
    protected int getSeekPermille() {
        int duration = control.getDuration();
        return duration > 0 ? (int) (1000L * control.getCurrentPosition() / duration) : -1;
    }

    /**
     * Previews a seek without performing it. It stores the target, shows target/total in
     * overlayText and the target in timeText, and moves seekBar to the permille position. Any
     * exception is printed and the remaining updates are skipped.
     */
    protected void showSeekProgress(int duration, long progress) {
        this.seekPosition = progress;
        int position = (int) progress;

        try {
            String to = formatTime(position);
            String from = formatTime(duration);
            if (overlayText != null) {
                overlayText.setText(to + "/" + from);
            }
            if (timeText != null) {
                timeText.setText(to);
            }
            int seekBarProgress = (int) (1000L * progress / this.getDuration());
            seekBar.setProgress(seekBarProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the last previewed position to the player; nothing here checks whether it differs from
     * the current one.
     */
    protected void commitSeek() {
        long currPosition = this.control.getCurrentPosition();
        this.control.seekTo((int) seekPosition);
        getLayoutId();
    }

    /**
     * Counts whole seconds only; for example, 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
     * The builder is cleared first because the formatter appends to it.
     */
    protected String formatTime(int milliseconds) {
        int total = milliseconds / 1000;
        int seconds = total % 60;
        int minutes = total / 60 % 60;
        int hours = total / 3600;
        formatBuilder.setLength(0);
        return (hours > 0) ? formatter.format("%d:%02d:%02d", hours, minutes,
                seconds).toString() : formatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On each touch-down the subclass hook runs first, then the drag origin is recorded.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown();
                downX = event.getX();
                downY = event.getY();
            }
            // While a gesture is active, the branches below apply it and the chooser at the end is
            // skipped.
            if (event.getAction() == MotionEvent.ACTION_MOVE && !touchDisabled) {
                float moveX = event.getX();
                float moveY = event.getY();
                float changeX = moveX - downX;
                float changeY = moveY - downY;
                float absX = Math.abs(changeX);
                float absY = Math.abs(changeY);
                if (brightnessGesture) {
                    // Vertical travel as permille of screen height, where a downward drag lowers
                    // brightness. For example, 192 px on a 1920 px screen changes progress by 100,
                    // which is about 25 of 255 levels.
                    float ffBrightnessProgress = 1000 * absY / (float) screenHeight;
                    if (changeY > 0) {
                        brightnessProgress -= ffBrightnessProgress;
                    } else {
                        brightnessProgress += ffBrightnessProgress;
                    }
                    int targetBrightness = (int) ((brightnessProgress * 255f) / (float) 1000);

                    // An out-of-range target moves the origin, so travel beyond the limit is not
                    // carried into the next event.
                    if (targetBrightness < 0 || targetBrightness > 255) {
                        downY = moveY;
                    }

                    if (brightnessProgress < 0) {
                        targetBrightness = 0;
                        brightnessProgress = 0;
                    }

                    if (brightnessProgress > 1000) {
                        targetBrightness = 255;
                        brightnessProgress = 1000;
                    }

                    // Applied only when the target moves the same way as the drag compared with
                    // the last applied brightness; the origin then advances.
                    boolean condition = false;
                    if (changeY > 0 && targetBrightness <= brightness) {
                        condition = true;
                    }
                    else if (changeY <= 0 && targetBrightness >= brightness) {
                        condition = true;
                    }
                    if (condition) {
                        downY = moveY;
                        setBrightness(targetBrightness, (int) (brightnessProgress / 10));
                    }
                }
                if (volumeGesture) {
                    // Volume uses the same permille scheme mapped to 0..maxVolume; for example,
                    // progress 500 with maxVolume 15 gives 7.
                    float ffVolumeProcess = 1000 * absY / (float) screenHeight;
                    if (changeY > 0) {
                        volumeProgress -= ffVolumeProcess;
                    } else {
                        volumeProgress += ffVolumeProcess;
                    }
                    int target = (int) (volumeProgress * maxVolume / (float) 1000);

                    if (target < 0 || target > maxVolume) {
                        downY = moveY;
                    }

                    if (volumeProgress < 0) {
                        target = 0;
                        volumeProgress = 0;
                    }

                    if (volumeProgress > 1000) {
                        target = maxVolume;
                        volumeProgress = 1000;
                    }

                    boolean condition = false;
                    if (changeY > 0 && target <= volume) {     // 当往下滑的时候，目标音量如果小于等于现在的音量，则设置
                        condition = true;
                    }
                    else if (changeY <= 0 && target >= volume) {    // 当往上滑的时候，目标音量如果大于等于现在的音量，则设置
                        condition = true;
                    }
                    if (condition) {
                        downY = moveY;
                        setVolume(target);
                        showVolume(volumeProgress);
                    }
                }

                if (seekGesture) {
                    // Horizontal travel as permille of screen width, where a rightward drag moves
                    // forward. For example, duration 600000 ms and progress 250 gives a target of
                    // 150000 ms.
                    float ffProcess = 1000 * absX / (float) screenWidth;
                    if (changeX > 0) {
                        seekProgress += ffProcess;
                    } else {
                        seekProgress -= ffProcess;
                    }

                    long seek = (long) (seekProgress * duration / (float) 1000);

                    // The target is clamped to 0..duration, with progress pinned to 0 or 1000 to
                    // match.
                    if (seek <= 0 || seek >= duration) {
                        downX = moveX;
                    }

                    if (seek <= 0) {
                        seek = 0;
                        seekProgress = 0;
                    }

                    if (seek >= duration) {
                        seek = (long) duration;
                        seekProgress = 1000;
                    }

                    boolean condition = false;
                    if (changeX > 0 && seek >= seekPosition) {     // 当往右滑的时候，目标进度如果大于等于现在的进度，则设置
                        condition = true;
                    }
                    else if (changeX <= 0 && seek <= seekPosition) {    // 当往左滑的时候，目标进度如果小于等于现在的进度，则设置
                        condition = true;
                    }
                    if (condition) {
                        downX = moveX;
                        showSeekProgress((int) duration, seek);
                    }


                }

                // No gesture yet: one is chosen once travel reaches touchSeekDistance on either
                // axis, and it stays fixed until the finger lifts.
                if (!brightnessGesture && !volumeGesture && !seekGesture) {
                    if (absY >= touchSeekDistance || absX >= touchSeekDistance) {
                        if (!touchDisabled) {
                            if (absY >= absX) {
                                // Screen sizes are fetched once and kept for the permille
                                // calculations.
                                if (screenHeight == 0) {
                                    screenHeight = DisplayUtil.getScreenHeight(context);
                                }
                                if (screenWidth == 0) {
                                    screenWidth = DisplayUtil.getScreenWidth(context);
                                }
                                // 左侧调节亮度
                                if (downX <= screenWidth / 2) {
                                    brightnessGesture = true;
                                    // Starts from the current system brightness; for example, 128
                                    // gives progress 501 and shows 50%.
                                    int currentBrightness = getBrightness();
                                    brightnessProgress = currentBrightness * 1000 / 255;
                                    setBrightness(currentBrightness, (int) (brightnessProgress / 10));
                                    overlayText.setVisibility(View.VISIBLE);
                                }
                                // 右侧调节音量
                                else {
                                    volumeGesture = true;
                                    // Starts from the volume field rather than reading the
                                    // AudioManager here.
                                    float currentVolume = getVolumeLevel();
                                    volumeProgress = currentVolume;
                                    showVolume(currentVolume);
                                    overlayText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Logger.logError(TAG, "ACTION_DOWN absX > absY");
                                if (screenWidth == 0) {
                                    screenWidth = DisplayUtil.getScreenWidth(context);
                                }
                                // Seeking needs a positive duration and is refused for video types
                                // 2 and 3.
                                if ((getSeekPermille() != -1)
                                        && (videoType != 3)
                                        && (videoType != 2)) {
                                    seekGesture = true;
                                    seekProgress = getSeekPermille();
                                    duration = getDuration();
                                    // Either way, the preview starts at the current playback
                                    // position.
                                    if (changeX > 0)
                                        showSeekProgress((int) duration, getCurrentPosition());
                                    else
                                        showSeekProgress((int) duration, getCurrentPosition());
                                    overlayText.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((seekGesture || brightnessGesture || volumeGesture) && control != null)
                                control.onGestureStart();

                            // The origin moves to where the gesture was chosen, so the threshold
                            // travel itself is not applied as a step.
                            downX = moveX;
                            downY = moveY;
                        }
                    }
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only a seek is committed on release, because brightness and volume were applied
                // while dragging.
                if (seekGesture) {
                    commitSeek();
                    onSeekFinished();
                }
                if ((seekGesture || brightnessGesture || volumeGesture) && control != null)
                    control.onGestureEnd();
                brightnessGesture = false;
                volumeGesture = false;
                seekGesture = false;
                // overlayText is hidden on every release, even when no gesture ran.
                overlayText.setVisibility(View.GONE);

            }
            // Returning true consumes every event, so this view keeps receiving the move and up
            // events of the touch.
            return true;
        }
    };
}
