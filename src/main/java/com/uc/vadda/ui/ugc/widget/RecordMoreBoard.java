/*
 * Shows a slide-in panel of recording options: a five-step speed picker, a three-step countdown
 * picker and a mix-sound row that can replace the speed row. Each picker is a RadioGroup. Its
 * change listener stores the chosen value in speed or countdown, logs an analytics event and
 * animates an indicator image under the checked button. setSpeed and setCountDown go the other
 * way, storing a value and then checking the matching button. show slides the board in and sets
 * animationDone when it ends, dismiss runs only after that, dismissImmediately hides at once, and
 * both dismiss paths report through DismissListener.
 */
package com.uc.vadda.ui.ugc.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.ui.animation.slide.SlideHelper;
import com.uc.vadda.util.DensityUtil;

/**
 * Holds the selected speed factor and countdown seconds as plain fields, so getSpeed and
 * getCountdown read them without touching the views.
 */
public class RecordMoreBoard extends RelativeLayout {

    /**
     * Callbacks for both dismiss paths: onDismissing fires before the board is hidden, and
     * onDismissed fires after it has been set to GONE.
     */
    public interface DismissListener {

        void onDismissing();

        void onDismissed();
    }

    private LayoutInflater inflater;

    private RadioGroup speedGroup;
    private RadioButton verySlowButton;
    private RadioButton slowButton;
    private RadioButton standardButton;
    private RadioButton quickButton;
    private RadioButton veryQuickButton;
    /**
     * Speed factor, defaulting to 1 for the standard button. Only 1/3, 1/2, 1, 2 and 3 map to a
     * button. Any other value passed to setSpeed is returned by getSpeed but checks no button and
     * leaves the indicator where it is.
     */
    private float speed = 1;

    private RadioGroup countdownGroup;
    private RadioButton countdown0sButton;
    private RadioButton countdown3sButton;
    private RadioButton countdown10sButton;
    /**
     * Countdown in seconds, defaulting to 0. Only 0, 3 and 10 map to a button.
     */
    private int countdown = 0;

    private ImageView speedBg;
    private ImageView countdownBg;

    private TextView speedText;
    private TextView countDownText;

    private View spaceView;
    private SlideHelper animationHelper;
    private DismissListener listener;

    /**
     * Set false after the first onLayout so the one-time sizing and indicator placement are not
     * repeated on later layouts.
     */
    private boolean firstLayout = true;
    /**
     * Becomes true only when show's slide-in animation ends. dismiss does nothing while it is
     * false, including before the first show.
     */
    private boolean animationDone = false;

    private View speedLayout;
    private LinearLayout mixSoundLayout;
    private ImageView mixSoundSwitcher;
    private OnClickListener switchClickListener;
    private View mixSoundDivider;

    public RecordMoreBoard(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public RecordMoreBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public RecordMoreBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflater = LayoutInflater.from(context);
        // getId already holds the android:id from the attributes here, because the View
        // constructor reads it before initViews runs. The one-argument constructor has no id, so
        // it always gets the single-record layout.
        int layout = getId() == R.id.video_record_double_more_dialog ?

            R.layout.layout_double_record_more_dialog :

            R.layout.layout_record_more_dialog;

        inflater.inflate(layout, this, true);

        speedBg = (ImageView) findViewById(R.id.ugc_radio_speed_bg);
        speedText = (TextView) findViewById(R.id.ugc_speed_txt);
        countDownText = (TextView) findViewById(R.id.ugc_count_down_txt);

        verySlowButton = (RadioButton) findViewById(R.id.radioButtonVerySlow);
        slowButton = (RadioButton) findViewById(R.id.radioButtonSlow);
        standardButton = (RadioButton) findViewById(R.id.radioButtonStandard);
        quickButton = (RadioButton) findViewById(R.id.radioButtonQuick);
        veryQuickButton = (RadioButton) findViewById(R.id.radioButtonVeryQuick);
        speedGroup = (RadioGroup) findViewById(R.id.radioGroupSpeed);
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Starts at 2, the index of the standard button, so the standard branch need not
                // set it. The indices run from 0 for very slow to 4 for very quick.
                int modeItem = 2;
                if (checkedId == R.id.radioButtonVerySlow) {
                    modeItem = 0;
                    // Stored with the same (float) 1 / 3 expression that positionSpeedIndicator
                    // and checkSpeedRadio compare against, so their exact float equality matches.
                    speed = ((float)1 / 3);
                    moveIndicator(speedBg, verySlowButton, speedGroup);
                } else if (checkedId == R.id.radioButtonSlow) {
                    modeItem = 1;
                    speed = ((float) 1 / 2);
                    moveIndicator(speedBg, slowButton, speedGroup);
                } else if (checkedId == R.id.radioButtonStandard) {
                    speed = 1;
                    moveIndicator(speedBg, standardButton, speedGroup);
                } else if (checkedId == R.id.radioButtonQuick) {
                    modeItem = 3;
                    speed = 2;
                    moveIndicator(speedBg, quickButton, speedGroup);
                } else if (checkedId == R.id.radioButtonVeryQuick) {
                    modeItem = 4;
                    speed = 3;
                    moveIndicator(speedBg, veryQuickButton, speedGroup);
                }
                Analytics.getInstance().logEvent("ugc_video_generate",
                        "action", "speed_mode_click", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "mode_item", modeItem);
            }
        });
        speedLayout = findViewById(R.id.speed_layout);

        countdownBg = (ImageView) findViewById(R.id.ugc_radio_coundown_bg);
        countdown0sButton = (RadioButton) findViewById(R.id.radioButtonCountdown0s);
        countdown3sButton = (RadioButton) findViewById(R.id.radioButtonCountdown3s);
        countdown10sButton = (RadioButton) findViewById(R.id.radioButtonCountdown10s);
        countdownGroup = (RadioGroup) findViewById(R.id.radioGroupCountdown);
        countdownGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // 0 is the index of the 0 s button; the 3 s button logs 1 and the 10 s button logs
                // 2.
                int modeItem = 0;
                if (checkedId == R.id.radioButtonCountdown0s) {
                    countdown = 0;
                    moveIndicator(countdownBg, countdown0sButton, countdownGroup);
                } else if (checkedId == R.id.radioButtonCountdown3s) {
                    modeItem = 1;
                    countdown = 3;
                    moveIndicator(countdownBg, countdown3sButton, countdownGroup);
                } else if (checkedId == R.id.radioButtonCountdown10s) {
                    modeItem = 2;
                    countdown = 10;
                    moveIndicator(countdownBg, countdown10sButton, countdownGroup);
                }
                Analytics.getInstance().logEvent("ugc_video_generate",
                        "action", "speed_mode_click", "uid", ServiceLocator.getService(UgcDraftService.class).getCurrentUid(), "mode_item", modeItem);
            }
        });

        spaceView = findViewById(R.id.record_more_dialog_view_space);
        // Tapping the empty area of the board dismisses it, subject to the same animationDone and
        // visibility checks as dismiss.
        spaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mixSoundDivider = findViewById(R.id.mix_sound_divider);
        mixSoundLayout = (LinearLayout) findViewById(R.id.mix_sound_layout);
        mixSoundSwitcher = (ImageView) findViewById(R.id.mix_sound_switcher);
        // The mix-sound row starts hidden; showMixSound is the only place that reveals it.
        mixSoundDivider.setVisibility(View.GONE);
        mixSoundLayout.setVisibility(View.GONE);

        // RadioGroup.check fires the listeners above only when the checked id changes. On this
        // first call the defaults select standard speed and the 0 s countdown, so each listener
        // logs an event and starts an indicator animation.
        checkSpeedRadio();
        checkCountdownRadio();
        // Consume all touches so they do not reach the views underneath the board.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Button positions and widths are zero before layout, so the indicators can only be placed
        // here. Giving speedText the width of countDownText lines the two row labels up.
        if (firstLayout) {
            speedText.getLayoutParams().width = countDownText.getWidth();
            positionSpeedIndicator();
            positionCountdownIndicator();
            firstLayout = false;
        }
    }

    // Animates the indicator's left margin so it ends up centered under the given button.
    private void moveIndicator(final ImageView indicator, View button, View group) {
        // distance is what is still to travel, not an absolute position, so the final margin is
        // startMargin + distance, centered under the button. For example, button left
        // 100, group left 20, current margin 50, button width 60 and indicator width 40 give 100 +
        // 20 - 50 + 30 - 20 = 80, for a final margin of 130.
        final RelativeLayout.LayoutParams indiParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        final int distance = button.getLeft() + group.getLeft() - indiParams.leftMargin +
                (button.getWidth() / 2) - (indicator.getWidth() / 2);
        final int startMargin = indiParams.leftMargin;

        // startMargin and distance are captured once per call, so each frame sets the margin from
        // this call's starting point plus the eased share of distance, not from the margin the
        // previous frame wrote.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float percent = valueAnimator.getAnimatedFraction();
                final int offset = (int) (percent * distance);
                final int leftMargin = startMargin + offset;

                setIndicatorMargin(indicator, leftMargin);
            }
        });
        animator.start();
    }

    /**
     * setLayoutParams makes the view lay out again, which is what moves the indicator on each
     * animation frame.
     */
    private void setIndicatorMargin(ImageView view, int margin) {
        RelativeLayout.LayoutParams indiParams
                = (RelativeLayout.LayoutParams) view.getLayoutParams();
        indiParams.leftMargin = margin;
        view.setLayoutParams(indiParams);
    }

    /**
     * Snaps the indicator to the spot moveIndicator animates toward, centered under the button.
     * For example, button left 80, group left 10, button width 50 and indicator width 30 give 80 +
     * 10 + 25 - 15 = 100. The group's left is added because a button's left is measured within its
     * RadioGroup.
     */
    private void positionIndicator(ImageView indicator, View button, View group) {
        RelativeLayout.LayoutParams indiParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        indiParams.leftMargin = button.getLeft() + group.getLeft()
                + (button.getWidth() / 2) - (indicator.getWidth() / 2);
        indicator.setLayoutParams(indiParams);
    }

    /**
     * Called only from the first onLayout. For a speed outside the five listed values no branch
     * matches, and the indicator keeps its margin from the layout file.
     */
    private void positionSpeedIndicator() {
        if (speed == (float) 1 / 3) {
            positionIndicator(speedBg, verySlowButton, speedGroup);
        } else if (speed == (float) 1 / 2) {
            positionIndicator(speedBg, slowButton, speedGroup);
        } else if (speed == 1) {
            positionIndicator(speedBg, standardButton, speedGroup);
        } else if (speed == 2) {
            positionIndicator(speedBg, quickButton, speedGroup);
        } else if (speed == 3) {
            positionIndicator(speedBg, veryQuickButton, speedGroup);
        }
    }

    private void positionCountdownIndicator() {
        if (countdown == 0) {
            positionIndicator(countdownBg, countdown0sButton, countdownGroup);
        } else if (countdown == 3) {
            positionIndicator(countdownBg, countdown3sButton, countdownGroup);
        } else if (countdown == 10) {
            positionIndicator(countdownBg, countdown10sButton, countdownGroup);
        }
    }

    /**
     * Moves the stored speed onto the radio group. The group's listener then animates the
     * indicator and logs an event, but only if the matching button was not already checked.
     */
    private void checkSpeedRadio() {
        // Guards against a call before initViews has set up the group. There the value is only
        // stored.
        if (speedGroup == null) return;
        if (speed == 3) {
            speedGroup.check(R.id.radioButtonVeryQuick);
        } else if (speed == 2) {
            speedGroup.check(R.id.radioButtonQuick);
        } else if (speed == 1) {
            speedGroup.check(R.id.radioButtonStandard);
        } else if (speed == (float) 1/2) {
            speedGroup.check(R.id.radioButtonSlow);
        } else if (speed == (float) 1/3) {
            speedGroup.check(R.id.radioButtonVerySlow);
        }
    }

    /**
     * Works like checkSpeedRadio for the countdown; a value other than 0, 3 or 10 checks nothing.
     */
    private void checkCountdownRadio() {
        if (countdownGroup == null) return;
        if (countdown == 0) {
            countdownGroup.check(R.id.radioButtonCountdown0s);
        } else if (countdown == 3) {
            countdownGroup.check(R.id.radioButtonCountdown3s);
        } else if (countdown == 10) {
            countdownGroup.check(R.id.radioButtonCountdown10s);
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Stores the value before checking the button. For the five listed speeds, the listener that
     * check triggers writes the same value back into speed.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        checkSpeedRadio();
    }

    /**
     * Swaps the speed row for the mix-sound row and shifts the countdown indicator and group right
     * by 24 dp. The visibility check makes this happen once: after the first call the speed row is
     * GONE, so later calls do not shift the countdown row again.
     */
    public void showMixSound() {
        if (speedLayout.getVisibility() == View.VISIBLE) {
            speedLayout.setVisibility(View.GONE);
            mixSoundDivider.setVisibility(View.VISIBLE);
            mixSoundLayout.setVisibility(View.VISIBLE);
            LayoutParams lp = (LayoutParams) countdownBg.getLayoutParams();
            lp.leftMargin += DensityUtil.dpToPx(getContext(), 24);
            countdownBg.setLayoutParams(lp);
            lp = (LayoutParams) countdownGroup.getLayoutParams();
            lp.leftMargin += DensityUtil.dpToPx(getContext(), 24);
            countdownGroup.setLayoutParams(lp);
        }
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * Like setSpeed, stores first and then checks the button, which fires the countdown listener
     * if the selection changes.
     */
    public void setCountDown(final int countdown) {
        this.countdown = countdown;
        checkCountdownRadio();
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }


    /**
     * Reads only this view's visibility, which dismiss and dismissImmediately set to GONE.
     */
    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }


    public void show() {
        // The SlideHelper is created lazily and then kept, so show and dismiss share one helper
        // with reverse set. dismiss creates it the same way if show was never called.
        if (animationHelper == null) {
            animationHelper = new SlideHelper(this);
            animationHelper.setReverse(true);
        }
        // Cleared before the slide starts so a dismiss during the bounce is ignored; the end
        // listener sets it again.
        this.animationDone = false;
        animationHelper.animateWithBounce(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animationDone = true;
            }
        });
    }


    public void dismiss() {
        // Ignored until show's animation has ended, and also when the board is already hidden.
        if (animationDone) {
            if (!isShowing()) return;
            if (animationHelper == null) {
                animationHelper = new SlideHelper(this);
                animationHelper.setReverse(true);
            }
            // onDismissing fires as the slide-out starts. On end the board becomes GONE and
            // onDismissed follows, so listeners see the same order as with dismissImmediately.
            animationHelper.animateWithQuart(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getVisibility() == VISIBLE) {
                        setVisibility(View.GONE);
                    }
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    if (listener != null) {
                        listener.onDismissing();
                    }
                }
            });
        }
    }

    /**
     * Hides without animation and without the animationDone or visibility checks. It still calls
     * onDismissing before GONE and onDismissed after, so a listener gets both callbacks even if
     * the board was already hidden.
     */
    public void dismissImmediately() {
        if (listener != null) {
            listener.onDismissing();
        }
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void setMixSoundClickListener(OnClickListener listener) {
        this.switchClickListener = listener;
        // mixSoundSwitcher exists only after initViews, which every constructor runs.
        mixSoundSwitcher.setOnClickListener(switchClickListener);
    }
}
