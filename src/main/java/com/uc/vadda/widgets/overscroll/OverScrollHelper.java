/*
 * Turns vertical drags into an elastic scroll of a view past its content edges. onTouchEvent waits
 * for the drag to pass the touch slop and sums the movement. Once a subclass reports the view at
 * the top or bottom, it animates the view's scroll toward half the distance moved since that
 * point, capped by the threshold. On up or cancel it animates back to zero through an overshoot
 * interpolator. The host must call continueScroll from computeScroll so that the Scroller's
 * positions are applied each frame.
 */
package com.uc.vadda.widgets.overscroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.Scroller;

public abstract class OverScrollHelper {

	/**
	 * Filled lazily from getThreshold on the first over-scroll, when the view has been measured;
	 * zero means it has not been computed yet.
	 */
	private int threshold;

	/**
	 * Y position where over-scrolling began in the current gesture; it is set once and cleared on
	 * up or cancel.
	 */
	private boolean anchorSet;
	private float anchorY;
	private float downY;
	private float lastY;
	private boolean dragging;
	private boolean overScrolling;
	/**
	 * Sum of move deltas since the last down, positive when the finger moves up.
	 */
	private int totalDrag;

	private boolean overScrollEnabled = true;
	private boolean topEnabled = true;
	private boolean bottomEnabled = true;

	private Scroller scroller;
	private ViewConfiguration viewConfig;
	private OverScrollListener listener;

	public OverScrollHelper(Context context) {
		// A tension of 0.75 makes the animation pass its target a little before it settles.
		scroller = new Scroller(context, new OvershootInterpolator(0.75f));
		viewConfig = ViewConfiguration.get(context);
	}

	public void continueScroll() {
		// When the Scroller has finished, the animation is over, so overScrolling is reset here
		// rather than in onTouchEvent.
		if (scroller.computeScrollOffset()) {
			getScrollableView().scrollTo(scroller.getCurrX(), scroller.getCurrY());
			getScrollableView().postInvalidate();
		} else {
			overScrolling = false;
		}
	}

	public void setOverScrollEnabled(boolean enabled) {
		this.overScrollEnabled = enabled;
	}

	public void setTopOverScrollEnabled(boolean enabled) {
		this.topEnabled = enabled;
	}

	public void setBottomOverScrollEnabled(boolean enabled) {
		this.bottomEnabled = enabled;
	}

	protected void animateToOrigin(int destX, int destY) {
		// Distances are measured from the scroller's last target, so a new target starts where the
		// previous animation was heading; only the vertical distance is used.
		int distanceX = destX - scroller.getFinalX();
		int distanceY = destY - scroller.getFinalY();
		animateScrollBy(0, distanceY);
	}

	protected void animateScrollBy(int dx, int dy) {
		// startScroll replaces any animation that is running. Example: a final Y of 30 and a dy of
		// -30 animates from 30 to 0.
		scroller.startScroll(0, scroller.getFinalY(), 0, dy);
		if (overScrolling) {
			getScrollableView().invalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDrag = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger ends the drag, so the next move has to pass the slop again.
			dragging = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				// Until the slop is passed, the anchor is reset and lastY follows the finger.
				lastY = event.getY();
				anchorY = 0;
				dragging = isDragBeyondSlop(event);
			} else {
				// Clears the slop origin, so the next gesture measures slop from its own first
				// move.
				downY = 0;
				// Positive when the finger moves up. Example: lastY 300 and an event Y of 280 give
				// a delta of 20.
				int delta = (int) (lastY - event.getY());
				totalDrag += delta;
				lastY = event.getY();
				overScrolling = handleOverScroll(totalDrag);
				if (overScrolling) {
					if (!anchorSet) {
						anchorSet = true;
						anchorY = lastY;
					}
					// Distance from the anchor, positive when the finger has moved up since
					// over-scrolling began.
					applyOverScroll((int) (anchorY - event.getY()));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragging = false;
			totalDrag = 0;
			anchorSet = false;
			// Returns the scroll to zero whether or not over-scrolling happened.
			animateToOrigin(0, 0);
			break;
		default:
			break;
		}

		// The host uses this to decide whether to keep move events from its own handling.
		return overScrolling;
	}

	private void updateThreshold() {
		threshold = getThreshold();
	}

	private boolean isDragBeyondSlop(MotionEvent event) {
		boolean isOverScrolling = false;
		// A zero downY marks the first move; a later move is compared with it against the system
		// touch slop.
		if (downY == 0) {
			downY = event.getY();
		} else if (Math.abs(downY - event.getY()) >= viewConfig.getScaledTouchSlop()) {
			isOverScrolling = true;
		}
		return isOverScrolling;
	}

	private boolean handleOverScroll(int drag) {
		boolean overScrolling = true;
		// Top is checked before bottom, so a view at both edges reports top only; the listener
		// fires on every qualifying move, not once per gesture.
		if (topEnabled && isAtTop(drag)) {
			if (listener != null) {
				listener.onOverScrollTop();
			}
		} else if (bottomEnabled && isAtBottom(drag)) {
			if (listener != null) {
				listener.onOverScrollBottom();
			}
		} else {
			overScrolling = false;
		}
		return overScrolling;
	}

	private void applyOverScroll(int diff) {
		if (threshold == 0) {
			updateThreshold();
		}
		// Example: a threshold of 500 and a diff of -700 clamp to -500, and the target becomes
		// -250, half the clamped distance.
		if (Math.abs(diff) > threshold) {
			diff = diff < 0 ? -threshold : threshold;
		}
		animateToOrigin(0, diff / 2);
	}

	protected abstract View getScrollableView();

	protected abstract boolean isAtTop(int delta);

	protected abstract boolean isAtBottom(int delta);

	protected abstract int getThreshold();

	public void setOverScrollListener(OverScrollListener listener) {
		this.listener = listener;
	}
}
