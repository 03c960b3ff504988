/*
 * Shows one of two onboarding overlays and runs their animations. bindRecyclerView looks up the
 * comment-guide views and loops a hand that scrolls the list up and down; showLikeGuide looks up
 * the like-guide views and loops a hand nudge with a heart pulse; animateTransition shakes one
 * view while another slides. The setup methods fill the shared view fields the create methods
 * read, so they run first. mainAnimatorSet holds what a tap or reset cancels, hintAnimator the
 * last fade or slide-out.
 */
package com.uc.vadda.ui.ugc.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailAnimator;

import java.util.ArrayList;
import java.util.List;

public class GuideManager implements VideoDetailAnimator {

	/**
	 * Both setup methods cast this to Activity, so it must be one.
	 */
	private Context context;

	private FrameLayout guideLayout;
	// 手势视图
	private ImageView gestureView;
	private ImageView heartView;
	// 指示文本
	private TextView indicatorView;
	// 指导视图容器
	private View guideContainer;

    private RecyclerView recyclerView;

    /**
     * Never reset here, so a second guide on the same instance starts counting where the first
     * stopped.
     */
    private int loopCount = 0;
	private AnimatorSet mainAnimatorSet;
	// 用于隐藏提示，关闭时，只需取消就行了
	private Animator hintAnimator;

	public GuideManager(Context context) {
		this.context = context;
	}

	private void setupCommentGuide() {
		Activity activity = (Activity) context;
		guideLayout = (FrameLayout) activity.findViewById(R.id.comment_new_guide_layout);
		gestureView = (ImageView) activity.findViewById(R.id.comment_new_guide_gesture);
		indicatorView = (TextView) activity.findViewById(R.id.comment_new_guide_indicator);
		guideContainer = activity.findViewById(R.id.comment_guide_container);
		// Consumes every touch. On release a running loop is cancelled and its cancel listener
		// hides the overlay; otherwise any running fade is cancelled and the overlay is hidden
		// here.
		guideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (mainAnimatorSet != null && mainAnimatorSet.isRunning()) {
						mainAnimatorSet.cancel();
					} else {
						if (hintAnimator != null && hintAnimator.isRunning()) {
                            hintAnimator.cancel();
						}
						guideLayout.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
	}

	private void setupLikeGuide() {
		Activity activity = (Activity) context;
		guideLayout = (FrameLayout) activity.findViewById(R.id.guide_layout);
		guideContainer = activity.findViewById(R.id.guide_container);
		heartView = (ImageView) activity.findViewById(R.id.img_heart);
		gestureView = (ImageView) activity.findViewById(R.id.img_hand);
		indicatorView = (TextView) activity.findViewById(R.id.like_indicator);
		guideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (mainAnimatorSet != null && mainAnimatorSet.isRunning()) {
						mainAnimatorSet.cancel();
					} else {
						if (hintAnimator != null && hintAnimator.isRunning()) {
							hintAnimator.cancel();
						}
						guideLayout.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
	}

	@Override
	public void bindRecyclerView(RecyclerView recyclerView) {
        // Setup comes first because the factories read the view fields, and recyclerView must be
        // set before the loop is built because both steps scroll it.
        setupCommentGuide();
		this.recyclerView = recyclerView;
		guideLayout.setVisibility(View.VISIBLE);
		Animator entranceAnimator = createEntranceAnimator();
		// This local is the loop set, not the hintAnimator field; the sequence plays the entrance
		// once, then the loop.
		Animator hintAnimator = createRepeatingGuideAnimator();
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playSequentially(entranceAnimator, hintAnimator);
		animatorSet.start();
	}

	@Override
	public void animateTransition(View out, View in, Animator.AnimatorListener listener) {
		Animator slideInAnimator = GuideAnimations.createSlideInAnimator(out);
		// Both slide animators read the translation now, so the slide-out starts from the original
		// position, not from where the slide-in left it.
		hintAnimator = GuideAnimations.createSlideOutAnimator(out);
		mainAnimatorSet = new AnimatorSet();
		Animator shakeAnimator = GuideAnimations.createShakeAnimator(in);
		// before() follows the shake, not the slide-in: the view slides in over 600 ms, waits
		// until the 4750 ms shake ends, then slides out, about 5350 ms in all.
		mainAnimatorSet.play(shakeAnimator)
			.with(slideInAnimator)
			.before(hintAnimator);
		mainAnimatorSet.addListener(listener);
		mainAnimatorSet.start();
	}

	@Override
	public void reset() {
		// Only the loop or transition set is cancelled; a final fade already running keeps going.
		if (mainAnimatorSet != null && mainAnimatorSet.isRunning()) {
			mainAnimatorSet.cancel();
		}
	}

	@Override
	public void showLikeGuide(Animator.AnimatorListener listener) {
		setupLikeGuide();
		guideLayout.setVisibility(View.VISIBLE);
		Animator entranceAnimator = createEntranceAnimator();
		// Forwards only the entrance's start; the end is forwarded after the final fade.
		entranceAnimator.addListener(new AnimatorEndListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}
		});
		mainAnimatorSet = GuideAnimations.createHeartAndHandAnimator(gestureView, heartView);
		// loopCount is checked before it is incremented, so from 0 the hand and heart play three
		// times: restarts at 0 and 1, final fade at 2. The caller's end callback fires only after
		// that fade.
		mainAnimatorSet.addListener(new AnimatorListenerAdapter() {
			// Cancel is followed by onAnimationEnd, so this flag stops that end from restarting
			// the loop or fading; it is never cleared.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
				guideLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) {
					return;
				}
				if (loopCount >= 2) {
					Animator fadeAnimator = createFinalFadeAnimator();
					fadeAnimator.addListener(new AnimatorEndListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							if (listener != null) {
								listener.onAnimationEnd(animation);
							}
						}
					});
					fadeAnimator.start();
				} else {
					mainAnimatorSet.start();
				}
				loopCount++;
			}
		});
		// This local shadows the field: it plays the entrance once, then the heart and hand set,
		// which restarts itself from the listener above.
		AnimatorSet mainAnimatorSet = new AnimatorSet();
		mainAnimatorSet.playSequentially(entranceAnimator, this.mainAnimatorSet);
		mainAnimatorSet.start();
	}

	/**
	 * Fades in the hand, indicator and any heart while the container scales from 0 and the overlay
	 * fades in, all 300 ms together.
	 */
	private Animator createEntranceAnimator() {
		AnimatorSet entranceAnimatorSet = new AnimatorSet();
		List<View> viewList = new ArrayList<>(2);
		viewList.add(gestureView);
		viewList.add(indicatorView);
		// heartView is set only by the like guide, so a comment guide shown later on this instance
		// fades it in too.
		if (heartView != null){
			viewList.add(heartView);
		}
		Animator fadeInAllAnimator = GuideAnimations.createFadeInAllAnimator(viewList);
		Animator scaleAnimator = GuideAnimations.createScaleAnimator(guideContainer);
		entranceAnimatorSet
			.play(fadeInAllAnimator)
			.with(scaleAnimator)
			.with(GuideAnimations.createFadeInAnimator(guideLayout));
		return entranceAnimatorSet;
	}

	private Animator createRepeatingGuideAnimator() {
		// Assigning the field is what lets a tap or reset cancel the loop.
		mainAnimatorSet = new AnimatorSet();
		mainAnimatorSet.playSequentially(createFirstStepAnimator(), createSecondStepAnimator());
		mainAnimatorSet.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				cancelled = true;
				guideLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (cancelled) {
					return;
				}
                loopCount++;
				// loopCount is incremented before the check, so from 0 the loop plays twice: a
				// restart at 1, the final fade at 2.
				if (loopCount < 2) {
					mainAnimatorSet.start();
				} else {
					Animator fadeOutAnimator = createFinalFadeAnimator();
					fadeOutAnimator.start();
				}
			}
		});
		return mainAnimatorSet;
	}

	/**
	 * The hand swings from -50 to -20 degrees while hand and indicator rise 120 dp and the list
	 * scrolls the same distance, over one second.
	 */
	private Animator createFirstStepAnimator() {
		AnimatorSet firstStepAnimator = new AnimatorSet();
		List<View> directionViews = new ArrayList<>();
		directionViews.add(gestureView);
		directionViews.add(indicatorView);
        directionViews.add(recyclerView);
        ValueAnimator rotateAnimator = GuideAnimations.createRotateAnimator(gestureView);
		firstStepAnimator
			.play(rotateAnimator)
			.with(GuideAnimations.createScrollUpAnimator(directionViews, context));
		return firstStepAnimator;
	}

	/**
	 * Everything returns with a bounce over one second while the hand fades out in the first 300
	 * ms.
	 */
	private Animator createSecondStepAnimator() {
		AnimatorSet secondStepAnimator = new AnimatorSet();
        List<View> directionViews = new ArrayList<>();
		directionViews.add(gestureView);
		directionViews.add(indicatorView);
        directionViews.add(recyclerView);
        ValueAnimator scrollDownAnimator = GuideAnimations.createScrollDownAnimator(directionViews, context);
		secondStepAnimator.play(scrollDownAnimator)
			.with(GuideAnimations.createFadeOutAnimator(gestureView));
		return secondStepAnimator;
	}

	private Animator createFinalFadeAnimator() {
		List<View> viewList = new ArrayList<>();
		viewList.add(gestureView);
		viewList.add(indicatorView);
        viewList.add(guideLayout);
		if (heartView != null) {
			viewList.add(heartView);
		}
        // Stored in the field so a tap after the loop ends cancels this fade; either path hides
        // the overlay.
        hintAnimator = GuideAnimations.createFadeOutAllAnimator(viewList);
		hintAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				guideLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				guideLayout.setVisibility(View.GONE);
			}
		});
		return hintAnimator;
	}
}
