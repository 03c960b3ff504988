/*
 * Builds, without starting, the animators used by the onboarding guide overlays: each factory
 * returns a ValueAnimator or AnimatorSet whose update listener writes scale, alpha, rotation,
 * translation or a RecyclerView scroll onto the views it was given. Callers combine and start
 * them. The slide and nudge factories read the view's translation when called, and that value, not
 * the one at start time, is their base. The scroll pairs keep a running offset inside their
 * listener and clear it when a restart is seen.
 */
package com.uc.vadda.ui.ugc.guide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.util.DensityUtil;

import java.util.List;

class GuideAnimations {

	/**
	 * Scales both axes together from 0 to full size over 300 ms, so the view grows from nothing.
	 */
	static ValueAnimator createScaleAnimator(final View target) {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(300);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setScaleX(v);
				target.setScaleY(v);
			}
		});
		return animator;
	}

	/**
	 * One animator drives the alpha of every listed view, keeping them in step; an empty list
	 * changes nothing.
	 */
	static ValueAnimator createFadeInAllAnimator(final List<View> views) {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(300);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				for (View view : views) {
					view.setAlpha(v);
				}
			}
		});
		return animator;
	}

	static ValueAnimator createFadeInAnimator(final View target) {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(300);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setAlpha(v);
			}
		});
		return animator;
	}

	static ValueAnimator createRotateAnimator(final ImageView target) {
		ValueAnimator animator = ValueAnimator.ofFloat(-50, -20);
		animator.setDuration(1000);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float r = (float) animation.getAnimatedValue();
				target.setRotation(r);
			}
		});
		return animator;
	}

	/**
	 * Moves the listed views up by 120 dp over one second. A RecyclerView is scrolled by the
	 * change since the last frame, because scrolling is relative; other views get the absolute
	 * offset as translation. Example: if dpToPx returns 360, values run 0 to -360, and a frame at
	 * -10 after -4 scrolls by 6 pixels.
	 */
	static ValueAnimator createScrollUpAnimator(final List<View> views, Context context) {
		final float h = -DensityUtil.dpToPx(context, 120);
		ValueAnimator animator = ValueAnimator.ofFloat(0, h);
		animator.setDuration(1000);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInOutQuad));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			private float lastOffset = 0;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				// A value at the start means a restart, so the offset is cleared; otherwise the
				// first frame of a second run would scroll back the whole previous distance at
				// once.
				if (Math.abs(v) < 0.0001f) {
					lastOffset = 0;
				}
				for (View view : views) {
					if (view instanceof RecyclerView) {
						// The cast truncates each step toward zero while lastOffset takes the
						// exact value, so fractions of a pixel are not carried forward.
						view.scrollBy(0, (int) -(v - lastOffset));
						lastOffset = v;
					} else {
						// Forcing alpha to 1 each frame makes views faded by an earlier step, such
						// as the hand in the scroll-down step, visible again when the loop
						// repeats.
						view.setAlpha(1);
						view.setTranslationY(v);
					}
				}
			}
		});
		return animator;
	}

	/**
	 * Mirror of scroll-up: values run from -120 dp back to 0 with a bouncing ease-out, so
	 * everything settles where it began.
	 */
	static ValueAnimator createScrollDownAnimator(final List<View> views, Context context) {
		final float h = -DensityUtil.dpToPx(context, 120);
		ValueAnimator animator = ValueAnimator.ofFloat(h, 0);
		animator.setDuration(1000);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBounce));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			private float lastOffset = 0;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				// Here the start value is h, so the offset is set to h and the first frame's
				// scroll step is zero.
				if (Math.abs(v - h) < 0.0001f) {
					lastOffset = h;
				}
				for (View view : views) {
					if (view instanceof RecyclerView) {
						view.scrollBy(0, (int) -(v - lastOffset));
						lastOffset = v;
					} else {
						// Alpha is left alone here, so a fade running alongside keeps control of
						// it.
						view.setTranslationY(v);
					}
				}
			}
		});
		return animator;
	}

	static ValueAnimator createShakeAnimator(final View target) {
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(4750);

		// Maps the elapsed time to a rotation angle: three shakes, each lasting 750ms
		animator.setInterpolator(new TimeInterpolator() {
			@Override
			public float getInterpolation(float input) {
				// Returns degrees, not a fraction: with the 0 to 1 range above, the evaluator
				// passes this value through unchanged, so the listener receives an angle. Time
				// from 750 to 2000 and from 2750 to 4000 ms stays at 0.
				float degree = 0;
				float deegreePerTime = 0.4f;
				float remap = input * 4750;

				if (remap <= 750 || (remap >= 2000 && remap <= 2750) || (remap >= 4000 && remap <= 4750)) {
					// The later windows are shifted back so one curve serves all three.
					if (remap >= 4000)
						remap -= 4000;
					else if (remap >= 2000) remap -= 2000;
					// Five 150 ms linear segments zigzag 0 to -30, -30 to 30, 30 to -30, -30 to
					// 30, then 30 to 0, each meeting the next without a jump. Example: input 0.5
					// gives remap 2375, shifted to 375, so degree is 150 - 150 = 0.
					if (remap < 150)
						degree = -remap / 5;
					else if (remap < 300)
						degree = remap * deegreePerTime - 90;
					else if (remap < 450)
						degree = 150 - remap * deegreePerTime;
					else if (remap < 600)
						degree = remap * deegreePerTime - 210;
					else
						degree = -remap / 5 + 150;
				}
				return degree;
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				if (target != null) {
					target.setRotation(v);
				}
			}
		});
		return animator;
	}

	/**
	 * Fades in while moving 20 dp left over 600 ms with the default interpolator.
	 */
	static ValueAnimator createSlideInAnimator(final View target) {
		final float startX = target.getTranslationX();
		final int distance = DensityUtil.dpToPx(target.getContext(), 20);
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setAlpha(v);
				target.setTranslationX(startX - v * distance);
			}
		});
		return animator;
	}

	/**
	 * Fades out while moving 20 dp right from the translation read here, not where a slide-in may
	 * have left the view.
	 */
	static ValueAnimator createSlideOutAnimator(final View target) {
		final float startX = target.getTranslationX();
		final int distance = DensityUtil.dpToPx(target.getContext(), 20);
		ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setAlpha(v);
				target.setTranslationX(startX + (1 - v) * distance);
			}
		});
		return animator;
	}

	static ValueAnimator createFadeOutAnimator(final ImageView target) {
		ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
		animator.setDuration(300);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setAlpha(v);
			}
		});
		return animator;
	}

	static ValueAnimator createFadeOutAllAnimator(final List<View> views) {
		ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
		animator.setDuration(300);
		animator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.Linear));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				for (View view : views) {
					view.setAlpha(v);
				}
			}
		});
		return animator;
	}

	static AnimatorSet createHeartAndHandAnimator(ImageView target, ImageView heartTarget) {
		AnimatorSet animatorSet = new AnimatorSet();
		Animator nudgeAnimator = createNudgeAnimator(target);
		Animator pulseAnimator = createPulseAnimator(heartTarget);
		// Each after(long) adds a delay the nudge waits for; both delays begin when the set
		// starts, so the longer, 360 ms, governs, and with() starts the pulse alongside the nudge.
		animatorSet.play(nudgeAnimator).after(360)
			.with(pulseAnimator).after(340);
		return animatorSet;
	}

	/**
	 * Moves the image left and down by the same amount in three chained steps sharing one
	 * listener: out to 4 dp in 200 ms, back and out again in two 100 ms legs from the repeat, then
	 * home in 200 ms, 600 ms in all.
	 */
	static Animator createNudgeAnimator(final ImageView target) {
		final int distance = DensityUtil.dpToPx(target.getContext(), 4);
		final float startX = target.getTranslationX();
		final float startY = target.getTranslationY();
		ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int v = (int) animation.getAnimatedValue();
				target.setTranslationX(startX - v);
				target.setTranslationY(startY + v);
			}
		};
		AnimatorSet animatorSet = new AnimatorSet();
		ValueAnimator valueAnimator1 = ValueAnimator.ofInt(0, distance);
		valueAnimator1.setDuration(200);
		valueAnimator1.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInCubic));
		valueAnimator1.addUpdateListener(updateListener);
		ValueAnimator valueAnimator2 = ValueAnimator.ofInt(distance, 0);
		valueAnimator2.setDuration(100);
		valueAnimator2.setRepeatCount(1);
		valueAnimator2.setRepeatMode(ValueAnimator.REVERSE);
		valueAnimator2.addUpdateListener(updateListener);
		ValueAnimator valueAnimator3 = ValueAnimator.ofInt(distance, 0);
		valueAnimator3.setDuration(200);
		valueAnimator3.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutCubic));
		valueAnimator3.addUpdateListener(updateListener);
		animatorSet.playSequentially(valueAnimator1, valueAnimator2, valueAnimator3);
		return animatorSet;
	}

	/**
	 * Scale rises from 0 to 1.2 over 300 ms while alpha goes 0 to 1 and back to 0 in two 150 ms
	 * legs, so the heart ends enlarged but fully transparent.
	 */
	static Animator createPulseAnimator(final ImageView target) {
		AnimatorSet animatorSet = new AnimatorSet();
		ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(0, 1.2f);
		valueAnimator1.setDuration(300);
		valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setScaleX(v);
				target.setScaleY(v);
			}
		});
		ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0, 1);
		valueAnimator2.setDuration(150);
		valueAnimator2.setRepeatCount(1);
		valueAnimator2.setRepeatMode(ValueAnimator.REVERSE);
		valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = (float) animation.getAnimatedValue();
				target.setAlpha(v);
			}
		});
		animatorSet.playTogether(valueAnimator1, valueAnimator2);
		return animatorSet;
	}

}
