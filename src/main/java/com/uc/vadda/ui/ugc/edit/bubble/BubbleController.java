/*
 * Connects a horizontal style picker to a single BubbleView inside the sticker container, along
 * with floating delete and transform handles. A pick in the adapter calls applyBubbleStyle, which
 * creates the view on first use, attaches it and hands it to the move, scale and rotate handlers.
 * Text goes through setBubbleText, which stores it in the shared BubbleRenderer and re-renders. A
 * layout listener on the view pins the two handles to its transformed top-right and bottom-left
 * corners. The handles are visible while text is set or keepVisible is on.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.paster.PasterGestureHelper;
import com.uc.vadda.ui.ugc.paster.StickerContainer;
import com.uc.vadda.util.DeviceUtils;

import java.util.List;

public class BubbleController {

    /**
     * Every registered style; the adapter shows this list and restoreBubble searches the same list
     * by resource id.
     */
    private List<DefaultBubbleStyle> bubbleList;

    private BubbleAdapter bubbleAdapter;

    private ViewGroup container;
    private ImageView transformButton;
    private ImageView deleteButton;
    private StickerContainer stickerContainer;
    /**
     * Holds the current style and text; the view renders from it and the text getters read from
     * it.
     */
    private BubbleRenderer bubbleRenderer;
    private RecyclerView recyclerView;
    private Context context;

    /**
     * Gesture handlers are created once in the constructor and receive the real bubble view later
     * through setBubbleView.
     */
    private ScaleGestureDetector scaleDetector;
    private BubbleGestureListener bubbleMover;
    private GestureDetectorCompat gestureDetector;
    private BubbleScaleListener scaleListener;
    private RotationGestureHandler rotateListener;
    private PasterGestureHelper pasterTouchHandler;

    /**
     * Stays null until applyBubbleStyle or restoreBubble creates it. The constructor builds the
     * gesture handlers with this null value, and they get the real view when it is first attached.
     */
    private BubbleView bubbleView;

    /**
     * When true, the handles stay visible even with empty text, and the renderer's always-render
     * flag is set.
     */
    private boolean keepVisible = false;

    /**
     * 16dp converted to pixels. It insets the bubble's bounds from each container edge and is
     * subtracted when the handles are placed.
     */
    private float edgePadding;

    private BubbleActionListener actionListener;

    /**
     * Order matters here: the sticker container is looked up before its touch listener is set,
     * both handles are found before updateControlVisibility, and the renderer exists before the
     * adapter's select listener is attached.
     */
    public BubbleController(Context context, RecyclerView recyclerView, ViewGroup container) {

        this.context = context;

        this.recyclerView = recyclerView;

        this.container = container;

        this.edgePadding = DeviceUtils.dipToPx(16.f, context);

        bubbleAdapter = new BubbleAdapter(this.context);

        this.recyclerView.setAdapter(bubbleAdapter);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        stickerContainer = (StickerContainer) this.container.findViewById(R.id.paster_view);

        // Always allows transforms; the scale and rotate handlers share this one guard.
        BubbleTransformGuard touchGuard = new BubbleTransformGuard() {

            @Override
            public boolean isTransformAllowed() {

                return true;
            }
        };

        // BubbleGestureListener runs this on a tap, per BubbleActionListener's note.
        // bubbleRenderer is only assigned further down this constructor, hence its null check.
        bubbleMover = new BubbleGestureListener(bubbleView, new Runnable() {

            @Override
            public void run() {

                if (actionListener != null && bubbleRenderer != null) {

                    actionListener.onBubbleSelected((DefaultBubbleStyle) bubbleRenderer.getStyle());
                }
            }
        });

        gestureDetector = new GestureDetectorCompat(context, bubbleMover);
        // With long press off, holding a finger still never reaches onLongPress in the gesture
        // listener.
        gestureDetector.setIsLongpressEnabled(false);

        scaleListener = new BubbleScaleListener(bubbleView);
        scaleListener.setGuard(touchGuard);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        rotateListener = new RotationGestureHandler(bubbleView);
        rotateListener.setGuard(touchGuard);

        pasterTouchHandler = new PasterGestureHelper(context, rotateListener);

        // Every event goes to all three detectors, so a drag, a pinch and a twist can act at the
        // same time. Returning true claims the whole gesture stream for the container.
        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);

                scaleDetector.onTouchEvent(event);

                pasterTouchHandler.onTouchEvent(event);

                return true;
            }
        });

        deleteButton = (ImageView) this.container.findViewById(R.id.ugc_cover_bubble_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deleting clears the text and leaves the view attached, with the renderer keeping
                // its style.
                setBubbleText("");

                setKeepVisible(false);

                // This second call is needed because the hide inside setBubbleText is skipped if
                // keepVisible was still true at that moment.
                updateControlVisibility(false);

                bubbleAdapter.clearSelection();

                if (actionListener != null) {

                    actionListener.onBubbleDeleted();
                }
            }
        });


        // Must run before updateControlVisibility, which dereferences both handles.
        setupTransformButton();
        updateControlVisibility(false);

        bubbleList = BubbleStyleRegistry.getAllStyles();

        bubbleAdapter.setStyles(bubbleList);

        // Created before the select listener is attached below, because applyBubbleStyle reads the
        // renderer first thing.
        bubbleRenderer = new BubbleRenderer(this.context);

        bubbleAdapter.setOnBubbleSelectListener(new BubbleAdapter.BubbleSelectListener() {

            @Override
            public void onBubbleSelected(DefaultBubbleStyle style) {

                applyBubbleStyle(style);
            }
        });
    }

    /**
     * The listener it installs reads bubbleView on each move. It converts touch points to the
     * handle's parent coordinates by adding the handle's left and top.
     */
    private void setupTransformButton() {

        transformButton = (ImageView) this.container.findViewById(R.id.ugc_cover_bubble_transform);

        // dragging the handle scales and rotates the bubble around its centre
        View.OnTouchListener l = new View.OnTouchListener() {

            // Last accepted pointer position in the handle's parent coordinates; each move is
            // measured against it.
            private float lastX, lastY;

            private void transformTo(float x, float y) {

                View view = bubbleView;

                // The centre includes translation but not scale or rotation. Those pivot at the
                // view's centre by default, so they do not move it.
                final float cx = view.getLeft() + view.getTranslationX() + view.getWidth() / 2;
                final float cy = view.getTop() + view.getTranslationY() + view.getHeight() / 2;

                float startDx = lastX - cx;
                float startDy = lastY - cy;

                float endDx = x - cx;
                float endDy = y - cy;

                // Ratio of the pointer's distances from the centre; for example, moving from 50 to
                // 75 pixels away gives 1.5.
                float scale = PointF.length(endDx, endDy) / PointF.length(startDx, startDy);

                // Change of direction in radians; for example, going from (50, 0) to (0, 50)
                // relative to the centre gives π/2, which becomes 90 degrees below.
                float angle = (float) (Math.atan2(endDy, endDx) - Math.atan2(startDy, startDx));

                // If the previous point lay exactly on the centre, the ratio is infinite or NaN.
                // Such a step is dropped and lastX and lastY are kept, so the next move is
                // measured from the last good point.
                if (!Float.isInfinite(scale) && !Float.isNaN(scale)
                        && !Float.isInfinite(angle) && !Float.isNaN(angle)) {

                    lastX = x;
                    lastY = y;

                    bubbleView.scaleBy(scale);
                    bubbleView.rotateBy((float) Math.toDegrees(angle));
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:

                        // Event coordinates are relative to the handle; adding its left and top
                        // puts them in the same space that transformTo compares with the bubble
                        // centre.
                        lastX = v.getLeft() + event.getX();
                        lastY = v.getTop() + event.getY();

                        break;

                    case MotionEvent.ACTION_MOVE:

                        final float x = v.getLeft() + event.getX();
                        final float y = v.getTop() + event.getY();

                        transformTo(x, y);

                        break;

                }

                // Returning true keeps the MOVE events that follow DOWN coming to this handle.
                return true;

            }

        };

        transformButton.setOnTouchListener(l);

    }

    public View getStickerContainer() {

        return stickerContainer;
    }

    public BubbleRenderer getBubbleRenderer() {

        return bubbleRenderer;
    }

    public void setActionListener(BubbleActionListener listener) {

        this.actionListener = listener;
    }

    /**
     * Rebuilds the bubble from saved state. It finds the first style whose resource id equals
     * state.width, attaches and bounds the view, renders it, reapplies the saved transform, uses
     * state.fontPath as the text and shows the handles. It does nothing if state or fontPath is
     * null or empty, or if no style matches.
     */
    public void restoreBubble(BubbleState state, int stickerWidth, int stickerHeight) {

        if (state != null && state.fontPath != null && state.fontPath.length() > 0) {

            for (DefaultBubbleStyle style : bubbleList) {
                if (style.getResourceId() == state.width) {

                    bubbleRenderer.setStyle(style);

                    if (bubbleView == null) {

                        bubbleView = new BubbleView(context);
                    }

                    if (bubbleView.getParent() == null) {

                        stickerContainer.addView(bubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        bubbleMover.setBubbleView(bubbleView);
                        scaleListener.setBubbleView(bubbleView);
                        rotateListener.setBubbleView(bubbleView);
                    }

                    // A size of zero or less falls back to the container's current size, which is
                    // itself 0 before the container's first layout.
                    if (stickerWidth <= 0) {

                        stickerWidth = stickerContainer.getWidth();
                    }

                    if (stickerHeight <= 0) {

                        stickerHeight = stickerContainer.getHeight();
                    }

                    // Bounds are inset by edgePadding; in a 1080x1920 container with 48-pixel
                    // padding they become 48, 48, 1032, 1872.
                    bubbleView.setBounds(
                            edgePadding,
                            edgePadding,
                            stickerWidth - edgePadding,
                            stickerHeight - edgePadding);

                    bubbleView.renderFrom(bubbleRenderer);

                    bubbleView.setRotation(state.rotation);
                    bubbleView.setTranslationX(state.translationX);
                    bubbleView.setTranslationY(state.translationY);
                    bubbleView.setScaleX(state.scale);
                    bubbleView.setScaleY(state.scale);

                    setBubbleText(state.fontPath);

                    // Each call adds another listener to the view; all of them compute the same
                    // handle positions.
                    bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            // Maps the view's top-right corner through its transform matrix, adds
                            // the layout offset and steps back by edgePadding. For example, a
                            // mapped x of 300 with getLeft 20 and padding 48 gives a left margin
                            // of 272 for the delete handle.
                            float[] point = new float[2];

                            point[0] = bubbleView.getWidth();
                            point[1] = 0;

                            bubbleView.getMatrix().mapPoints(point);

                            int left = (int) (point[0] + bubbleView.getLeft() - edgePadding);
                            int top = (int) (point[1] + bubbleView.getTop() - edgePadding);

                            positionDeleteButton(left, top);

                            // The same mapping applied to the bottom-left corner places the
                            // transform handle.
                            point[0] = 0;
                            point[1] = bubbleView.getHeight();

                            bubbleView.getMatrix().mapPoints(point);

                            left = (int) (point[0] + bubbleView.getLeft() - edgePadding);
                            top = (int) (point[1] + bubbleView.getTop() - edgePadding);

                            positionTransformButton(left, top);

                        }
                    });

                    updateControlVisibility(true);

                    // Highlights the restored style in the picker. The break stops at the first
                    // match, so later styles with the same resource id are never used.
                    bubbleAdapter.select(style);

                    break;
                }
            }

        }
    }

    /**
     * Returns the bubble to its untransformed layout position; bubbleView exists only after a
     * style has been applied or restored.
     */
    public void resetBubbleTransform() {

        bubbleView.setTranslationY(0);
        bubbleView.setTranslationX(0);
        bubbleView.setScaleY(1);
        bubbleView.setScaleX(1);
        bubbleView.setRotation(0);
    }

    public BubbleView getBubbleView() {

        return bubbleView;
    }

    /**
     * Applies a picked style: it notifies the listener when there is no text yet, creates and
     * attaches the view on first use, swaps the renderer's style, re-renders and highlights the
     * style in the picker.
     */
    public void applyBubbleStyle(DefaultBubbleStyle style) {

        final String text = getBubbleRenderer().getText();

        // With empty text the listener hears about the pick; with text present the style just
        // changes in place.
        if ((text == null || text.length() == 0)
                && actionListener != null) {
            actionListener.onBubbleSelected(style);
        }

        if (bubbleView == null) {
            bubbleView = new BubbleView(context);
            // Added only when the view is created here; it keeps the handles on the bubble's
            // rotated corners after every layout.
            bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    float[] point = new float[2];

                    point[0] = bubbleView.getWidth();
                    point[1] = 0;

                    bubbleView.getMatrix().mapPoints(point);

                    int left = (int) (point[0] + bubbleView.getLeft() - edgePadding);
                    int top = (int) (point[1] + bubbleView.getTop() - edgePadding);

                    positionDeleteButton(left, top);

                    point[0] = 0;
                    point[1] = bubbleView.getHeight();

                    bubbleView.getMatrix().mapPoints(point);

                    left = (int) (point[0] + bubbleView.getLeft() - edgePadding);
                    top = (int) (point[1] + bubbleView.getTop() - edgePadding);

                    positionTransformButton(left, top);

                }
            });

            // Bounds are set once from the container's size when the view is created; later calls
            // here leave them unchanged.
            int sW = stickerContainer.getWidth();
            int sH = stickerContainer.getHeight();

            bubbleView.setBounds(edgePadding, edgePadding, sW - edgePadding, sH - edgePadding);

        }

        if (bubbleRenderer.getStyle() != null
                && style.getResourceId() != bubbleRenderer.getStyle().getResourceId()) {
        }

        bubbleRenderer.setStyle(style);

        // Attaches only when the view has no parent, and at that point hands it to the move, scale
        // and rotate handlers.
        if (bubbleView.getParent() == null) {

            stickerContainer.addView(bubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            bubbleMover.setBubbleView(bubbleView);
            scaleListener.setBubbleView(bubbleView);
            rotateListener.setBubbleView(bubbleView);
        }

        // With empty text keepVisible is turned on; with text it is turned off and the text itself
        // makes the handles visible. Either way, both handles are shown once these two lines run.
        setKeepVisible(getBubbleText() == null || getBubbleText().length() == 0);

        updateControlVisibility(!(getBubbleText() == null || getBubbleText().length() == 0));

        // Renders after the style and the always-render flag are set, so the output reflects both.
        bubbleView.renderFrom(bubbleRenderer);

        bubbleAdapter.select(style);
    }

    /**
     * Stores the text in the shared renderer and re-renders the view if it exists. Non-empty text
     * shows the handles; null or empty text hides them unless keepVisible is on.
     */
    public void setBubbleText(String text) {

        if (text != null && !text.equals(getBubbleText())) {

        }

        bubbleRenderer.setText(text);

        if (bubbleView != null) {
            bubbleView.renderFrom(bubbleRenderer);
        }

        updateControlVisibility(!(text == null || text.length() == 0));

    }

    /**
     * Sets both the local flag read by updateControlVisibility and the renderer's always-render
     * flag, so the two stay in step.
     */
    public void setKeepVisible(boolean keepVisible) {

        this.keepVisible = keepVisible;
        bubbleRenderer.setAlwaysRender(keepVisible);
    }

    public void updateControlVisibility(boolean visible) {

        // INVISIBLE hides the handles but keeps their layout space and margins.
        if (visible || keepVisible) {

            deleteButton.setVisibility(View.VISIBLE);
            transformButton.setVisibility(View.VISIBLE);

        } else {

            deleteButton.setVisibility(View.INVISIBLE);
            transformButton.setVisibility(View.INVISIBLE);
            // Hiding also clears the picker's highlight, so no style stays selected while the
            // handles are gone.
            bubbleAdapter.clearSelection();
        }

    }

    /**
     * The cast requires the delete handle's layout parameters to be RelativeLayout ones; the
     * margins are pixel offsets within that parent.
     */
    public void positionDeleteButton(int left, int top) {

        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) (deleteButton.getLayoutParams());
        // The bubble's layout listener calls this after every layout; setting the same margins
        // again would request another layout, and so on every frame.
        if (l.leftMargin == left && l.topMargin == top) {
            return;
        }

        l.leftMargin = left;
        l.topMargin = top;

        deleteButton.setLayoutParams(l);

    }

    /**
     * Same as positionDeleteButton, but for the transform handle.
     */
    public void positionTransformButton(int left, int top) {

        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) (transformButton.getLayoutParams());
        // The bubble's layout listener calls this after every layout; setting the same margins
        // again would request another layout, and so on every frame.
        if (l.leftMargin == left && l.topMargin == top) {
            return;
        }

        l.leftMargin = left;
        l.topMargin = top;

        transformButton.setLayoutParams(l);

    }

    public void selectFirstStyle() {

        bubbleAdapter.clickFirst();
    }

    /**
     * Reads from the renderer, so it returns the last value passed to setBubbleText, which may be
     * null.
     */
    public String getBubbleText() {

        return bubbleRenderer.getText();
    }

    /**
     * onBubbleSelected fires when the bubble is tapped and on a style pick while the text is
     * empty. onBubbleDeleted fires after a delete.
     */
    public interface BubbleActionListener {

        void onBubbleSelected(DefaultBubbleStyle style);

        void onBubbleDeleted();
    }
}
