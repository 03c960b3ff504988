/*
 * Turns touches over a sticker container into sticker edits and listener calls. onDown picks the
 * topmost active sticker under the finger. onScroll drags it and slides in a delete region at the
 * left edge. handleActionUp ends the drag and shrinks and removes the sticker if released inside
 * that region. Flings and double taps call the listener's onFinish, onChange or onCancel only when
 * the previous release did not end a drag. State carried between callbacks includes dragEnabled,
 * the offsets, inDeleteRegion and shouldDragPrev.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.log.Logger;

public class StickerGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final String logTag = StickerGestureListener.class.getSimpleName();
    private Context context;
    private StickerItem.StickerListener stickerListener;

    /**
     * Starts true, becomes true again only when onDown hits a sticker, and is set false on every
     * handleActionUp.
     */
    private boolean dragEnabled = true;
    /**
     * True from the scroll that first shows the delete region until the next release; read through
     * getDeleting.
     */
    private boolean deleting = false;

    private FrameLayout deleteRegion;
    private int deleteRegionWidth;
    /**
     * Holds which side of the region the last scroll ended on, so the background changes only when
     * the finger crosses its edge.
     */
    private boolean inDeleteRegion = false;

    /**
     * Running translation of the dragged sticker, seeded in onDown from its translateX and
     * translateY.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;

    /**
     * Copied from dragEnabled at each release and cleared on each down; while true, flings and
     * double taps are not passed to the listener.
     */
    private boolean shouldDragPrev = false;

    private StickerContainer container;
    private StickerItem selectedSticker;

    public StickerGestureListener(Context context, StickerContainer container, StickerItem sticker, FrameLayout deleteRegion,
                                  StickerItem.StickerListener listener) {
        super();
        this.container = container;
        this.selectedSticker = sticker;
        this.deleteRegion = deleteRegion;
        this.context = context;
        this.stickerListener = listener;

        // Width in pixels of the left strip where releasing a drag deletes the sticker.
        deleteRegionWidth = this.context.getResources().getDimensionPixelSize(R.dimen.paster_delete_region_w);
        Logger.logObject(logTag, "deleteRegionWidth=" + deleteRegionWidth);
    }

    public void setSelectedSticker(StickerItem sticker) {
        this.selectedSticker = sticker;
    }

    public boolean getDragEnabled() {
        return dragEnabled;
    }

    public boolean getDeleting() {
        return deleting;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Logger.logObject(logTag, "onDoubleTap shouldDragPrev=" + shouldDragPrev);
        // GestureDetector calls onDoubleTap before onDown for the same down event, so
        // shouldDragPrev still holds the value from the previous release here.
        if (!shouldDragPrev && stickerListener != null && stickerListener.canHandle()) {
            stickerListener.onCancel();
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Logger.logObject(logTag, "onDoubleTapEvent");
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Logger.logObject(logTag, "onSingleTapConfirmed");
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Logger.logObject(logTag, "onSingleTapUp");
        return super.onSingleTapUp(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Logger.logObject(logTag, "onShowPress");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Logger.logObject(logTag, "onScroll");
        if (getDragEnabled() && selectedSticker != null) {
            // GestureDetector reports distance as the previous position minus the current one, so
            // negating it moves the sticker with the finger. For example, translateX 50 and a 10
            // px move right give distanceX -10 and offsetX 60.
            offsetX += (-distanceX);
            offsetY += (-distanceY);
            selectedSticker.setOffset(offsetX, offsetY);
            // Only the first scroll of a drag finds the region GONE, so it is shown and onDragStart
            // fires once per drag.
            if (deleteRegion != null && deleteRegion.getVisibility() == View.GONE) {
                showDeleteRegion();
                deleting = true;
                stickerListener.onDragStart();
            }

            int top = deleteRegion.getTop();
            int bottom = deleteRegion.getBottom();
            int touchX = (int) e2.getX();
            int touchY = (int) e2.getY();
            int pointerCount = e2.getPointerCount();

            // The touch counts as inside when there is exactly one pointer, x is at most
            // deleteRegionWidth, and y lies within the region's top and bottom. With width 100, a
            // touch at x 80 in that span enters; a touch at x 120 leaves.
            if (pointerCount != 1 || touchX > deleteRegionWidth || touchY < top || touchY > bottom) {
                if (inDeleteRegion) {
                    exitDeleteRegion();
                }
                inDeleteRegion = false;
            } else {
                if (!inDeleteRegion) {
                    enterDeleteRegion();
                }
                inDeleteRegion = true;
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Logger.logObject(logTag, "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Logger.logObject(logTag, "onFling shouldDragPrev=" + shouldDragPrev);
        // The distance in pixels between down and up that moveX must pass. The velocity only has
        // to be non-zero.
        final int X_DISTANCE_THRESHOLD = 120;
        if (!shouldDragPrev && stickerListener != null && stickerListener.canHandle()) {
            float moveX = e2.getX() - e1.getX();
            float moveY = e2.getY() - e1.getY();
            // A fling counts as horizontal when the x movement is at least twice the y movement.
            // moveX 150 with moveY 60 passes, since 150 ≥ 120; moveX 150 with moveY 80 does not.
            boolean isHorizonScroll = Math.abs(moveX) >= Math.abs(moveY) * 2;
            if (isHorizonScroll) {
                // A rightward fling past the threshold calls onFinish and a leftward one calls
                // onChange. For example, moveX -130 with moveY 20 calls onChange, while moveX 100
                // calls neither.
                if (moveX > X_DISTANCE_THRESHOLD && Math.abs(velocityX) > 0) {
                    stickerListener.onFinish();
                } else if (moveX < 0 - X_DISTANCE_THRESHOLD && Math.abs(velocityX) > 0) {
                    stickerListener.onChange();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Logger.logObject(logTag, "onDown");

        // A destroyed selection is dropped first, so it is neither hidden nor dragged below.
        if (selectedSticker != null && selectedSticker.isDestroyed()) {
            selectedSticker = null;
        }
        shouldDragPrev = false;
        boolean isNoneHit = true;
        //先要判断点击区域能否命中选中的元素
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            StickerItem sticker = (StickerItem) child.getTag();
            if (sticker != null) {
                if (sticker.isActiveAt(0L) && sticker.hitTest(e.getX(), e.getY())) {
                    if (selectedSticker != null && selectedSticker != sticker && !selectedSticker.isHidden()) {
                        selectedSticker.hide();
                    }
                    selectedSticker = sticker;
                    stickerListener.onSelected(sticker);
                    if (sticker.isHidden()) {
                        sticker.show();
                    }
                    dragEnabled = true;
                    isNoneHit = false;
                    break;
                } else if (selectedSticker != sticker && sticker.isActiveAt(0L)) {
                    sticker.hide();
                }
            }
        }

        //未点中任何元素，隐藏当前选中贴纸的展示框
        if (isNoneHit && selectedSticker != null && !selectedSticker.isHidden()) {
            selectedSticker.hide();
        }

        // Seeding the offsets from the current translation makes onScroll continue from where the
        // sticker sits instead of jumping.
        if (dragEnabled && selectedSticker != null) {
            offsetX = selectedSticker.translateX;
            offsetY = selectedSticker.translateY;
        }

        return false;
    }

    /**
     * Ends a touch sequence. It is not a detector callback, so it runs only when called directly
     * on release.
     */
    public void handleActionUp() {
        Logger.logObject(logTag, "onActionUp isEnterDeleteRegion=" + inDeleteRegion);

        if (selectedSticker != null) {
            selectedSticker.hide();
        }
        // Recorded before dragEnabled is cleared, so the next fling or double tap can tell whether
        // this release ended a drag.
        shouldDragPrev = dragEnabled;
        //单指滑动抬起，关闭滑动
        dragEnabled = false;
        deleting = false;
        if (deleteRegion != null && deleteRegion.getVisibility() == View.VISIBLE) {
            hideDeleteRegion();
        }

        //单指在删除区域抬起，删除贴纸
        if (inDeleteRegion && selectedSticker != null) {
            // Shrinks from full size to zero on both axes around the sticker's centre, shifted by
            // its translation, used as an absolute pixel pivot.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1,
                    0,
                    1,
                    0,
                    selectedSticker.getWidth() / 2 + selectedSticker.getTranslateX(),
                    selectedSticker.getHeight() / 2 + selectedSticker.getTranslateY()
            );

            scaleAnimation.setDuration(200);
            // fillAfter keeps the sticker at zero size until onAnimationEnd removes it.
            scaleAnimation.setFillAfter(true);
            // Held in a final local because the next onDown may replace selectedSticker before the
            // 200 ms animation ends.
            final StickerItem droppedSticker = selectedSticker;
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    droppedSticker.remove();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            selectedSticker.getView().startAnimation(scaleAnimation);
        }

        // Cleared only after the deletion check, which needs the value left by the last scroll.
        inDeleteRegion = false;
    }


    private void showDeleteRegion() {
        // Resets to the normal background so each drag starts without the hover look.
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
        deleteRegion.setVisibility(View.VISIBLE);
        Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.in_from_left);
        animationIn.setDuration(300);
        animationIn.setFillAfter(true);
        deleteRegion.startAnimation(animationIn);
    }

    private void hideDeleteRegion() {
        Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.out_to_left);
        animationOut.setDuration(300);
        animationOut.setFillAfter(true);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                deleteRegion.clearAnimation();
                // Becoming GONE, after clearAnimation drops the filled-after slide-out, is what
                // lets the next drag's first scroll show the region and call onDragStart again.
                deleteRegion.setVisibility(View.GONE);
                deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        deleteRegion.startAnimation(animationOut);
    }

    private void enterDeleteRegion() {
        Logger.logObject(logTag, "enterDeleteRegion");
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg_hover);
    }

    private void exitDeleteRegion() {
        Logger.logObject(logTag, "exitDeleteRegion");
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
    }
}
