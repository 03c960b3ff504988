/*
 * Drives a panel with two 0–100 seek bars that set the mix weight of the original audio and of the
 * music, and animates the panel in and out through SlideHelper. Only user drags reach the
 * WeightListener, as a fraction in 0..1, while setWeights and the enable toggles move the bars
 * silently. Each bar's last value is kept in a field so it can be restored after a disable parks
 * the bar at 0. hide does nothing until the end of show's animation sets animationDone, and hide
 * reports onHidden when its own slide-out ends.
 */
package com.uc.vadda.ui.ugc.edit;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.uc.vadda.R;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.slide.SlideHelper;

public class EffectWeightController {
    private Context context;
    private SeekBar originalSeekBar, musicSeekBar;

    private View anchorView;

    private WeightListener listener;

    public interface WeightListener {
        void onOriginalWeightChanged(float weight);
        void onMusicWeightChanged(float weight);

        void onHidden();
    }

    /**
     * Last progress of each bar, 0..100. User drags, setWeights and disabling write it, and
     * re-enabling reads it back.
     */
    private int originalProgress, musicProgress;
    private SlideHelper slideHelper;
    /**
     * Becomes true only when the show animation ends and starts false, so a hide before any show,
     * or during the show animation, is ignored.
     */
    private boolean animationDone = false;

    public EffectWeightController(Context context, View v) {
        this.context = context;
        anchorView = v;
        initSeekBars();
    }

    private void initSeekBars() {
        originalSeekBar = (SeekBar) anchorView.findViewById(R.id.ugc_edit_original_weight);
        originalSeekBar.setMax(100);
        originalSeekBar.setProgress(100);
        originalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls also arrive here with fromUser false, and
                // skipping them keeps setWeights and the enable toggles from echoing back to the
                // listener.
                if (fromUser) {
                    originalProgress = progress;
                    // Progress maps linearly to weight; e.g. 35 gives 0.35.
                    float weight = progress / 100.0f;
                    if (listener != null) {
                        listener.onOriginalWeightChanged(weight);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        musicSeekBar = (SeekBar) anchorView.findViewById(R.id.ugc_edit_music_weight);
        musicSeekBar.setMax(100);
        musicSeekBar.setProgress(100);
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    musicProgress = progress;
                    float weight = progress / 100.0f;
                    if (listener != null) {
                        listener.onMusicWeightChanged(weight);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Disabling saves the current progress and shows 0 with the disabled thumb, and enabling puts
     * the saved progress back. A second disable without an enable in between saves 0, which a
     * later enable then restores.
     */
    public void setMusicEnabled(boolean enabled) {
        musicSeekBar.setEnabled(enabled);
        if (enabled) {
            musicSeekBar.setProgress(musicProgress);
            musicSeekBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum));
        } else {
            musicProgress = musicSeekBar.getProgress();
            musicSeekBar.setProgress(0);
            musicSeekBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum_dis));
        }
    }

    public void setOriginalEnabled(boolean enabled) {
        originalSeekBar.setEnabled(enabled);
        if (enabled) {
            originalSeekBar.setProgress(originalProgress);
            originalSeekBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum));
        } else {
            originalProgress = originalSeekBar.getProgress();
            originalSeekBar.setProgress(0);
            originalSeekBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum_dis));
        }
    }

    /**
     * Weights are fractions of max and are truncated; e.g. 0.337 gives progress 33. SeekBar clamps
     * progress into 0..max, so reading the bars back stores the clamped value, not the raw
     * product.
     */
    public void setWeights(float originWeight, float musicWeight) {
        originalSeekBar.setProgress((int)(originalSeekBar.getMax() * originWeight));
        musicSeekBar.setProgress((int)(musicSeekBar.getMax() * musicWeight));

        originalProgress = originalSeekBar.getProgress();
        musicProgress = musicSeekBar.getProgress();
    }

    public void setListener(WeightListener l) {
        listener = l;
    }

    public boolean isAnchorVisible() {
        return anchorView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        anchorView.setVisibility(View.VISIBLE);
        // The helper is created lazily and shared by show and hide, and both set reverse mode, so
        // whichever runs first configures it the same way.
        if (slideHelper == null) {
            slideHelper = new SlideHelper(anchorView);
            slideHelper.setReverse(true);
        }

        // Cleared before each show so that a hide during the bounce is dropped.
        animationDone = false;

        slideHelper.animateWithBounce(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationDone = true;
            }
        });
    }

    public void hide() {
        if (!animationDone) {
            return;
        }

        // hide on an already hidden panel does nothing and fires no onHidden.
        if (isAnchorVisible()) {
            if (slideHelper == null) {
                slideHelper = new SlideHelper(anchorView);
                slideHelper.setReverse(true);
            }

            slideHelper.animateWithQuart(new AnimatorEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (anchorView.getVisibility() == View.VISIBLE) {
                        anchorView.setVisibility(View.GONE);
                    }

                    if (listener != null) {
                        listener.onHidden();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });
        }
    }
}
