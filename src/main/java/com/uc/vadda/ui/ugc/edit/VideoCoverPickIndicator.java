/*
 * Draws a draggable window over a strip: two handle bitmaps flank a selected region of fixed
 * width, the areas outside it are dimmed, and thin bars mark its top and bottom edges. setSize
 * must run before the first draw, since it supplies the widths and height and scales the handle
 * bitmaps to them. A touch centres the window on the finger, clamps it inside the view, reports
 * the new left edge to the PositionListener and redraws, while setCurrent moves it without
 * notifying anyone.
 */
package com.uc.vadda.ui.ugc.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class VideoCoverPickIndicator extends View implements View.OnTouchListener {
    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private Paint paint;
    private int handleWidth;
    private int selectedWidth;
    private int height;
    /**
     * X of the left handle's left edge; the window spans position to position + 2 * handleWidth +
     * selectedWidth, and onTouch keeps it between 0 and getWidth() - 2 * handleWidth -
     * selectedWidth.
     */
    private float position;
    private int borderHeight;
    /**
     * Each dimmed area reaches this many pixels under the neighbouring handle instead of stopping
     * at its edge.
     */
    private int clipInset;

    private PositionListener positionListener;

    public VideoCoverPickIndicator(Context context) {
        super(context);
        initView();
    }

    public VideoCoverPickIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoCoverPickIndicator(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        leftHandle = BitmapFactory.decodeResource(getResources(), R.drawable.lf_ic_handle_left);
        rightHandle = BitmapFactory.decodeResource(getResources(), R.drawable.lf_ic_handle_right);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.ugc_edit_picker_indicator));

        borderHeight = DensityUtil.dipToPx(getContext(), 2.0f);
        clipInset = DensityUtil.dipToPx(getContext(), 4.0f);

        setOnTouchListener(this);
    }

    /**
     * Ratios come from the left handle only, e.g. a 30x60 source with handleWidth 20 and height
     * 120 gives scales 0.667 and 2. The fields are replaced by the scaled copies, so a later call
     * scales from the current size to the new one.
     */
    private void scaleHandles() {
        int handleLeftWidth = leftHandle.getWidth();
        int handleLeftHeight = leftHandle.getHeight();

        int newWidth = handleWidth, newHeight = height;
        float widthScaleRatio = newWidth * 1.0f / handleLeftWidth;
        float heightScaleRatio = newHeight * 1.0f / handleLeftHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(widthScaleRatio, heightScaleRatio);

        // both handles are scaled with the left handle's size
        leftHandle = Bitmap.createBitmap(leftHandle, 0, 0, handleLeftWidth,
                handleLeftHeight, matrix, true);
        rightHandle = Bitmap.createBitmap(rightHandle, 0, 0, handleLeftWidth,
                handleLeftHeight, matrix, true);
    }

    /**
     * Until this runs all sizes are 0 and the handles keep their decoded size, so it must come
     * before the view is drawn or touched.
     */
    public void setSize(int selectedWidth, int height, int handleWidth) {
        this.selectedWidth = selectedWidth;
        this.height = height;
        this.handleWidth = handleWidth;
        scaleHandles();
    }

    /**
     * Only stores the value: no listener call and no invalidate, so the change shows on the next
     * redraw the caller triggers.
     */
    public void setCurrent(float position) {
        this.position = position;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left dim runs from a fixed margin of handleWidth to clipInset past the left handle's
        // start; it is skipped when the window sits at 0.
        if (position > 0) {
            canvas.save();
            canvas.clipRect(handleWidth, 0, position + clipInset, getHeight());
            canvas.drawColor(0x99000000);
            canvas.restore();
        }
        // The right dim is drawn only while the window is short of its rightmost position, and it
        // stops handleWidth before the view's right edge.
        if (position < getWidth() - selectedWidth - handleWidth * 2) {
            canvas.save();
            canvas.clipRect(position + handleWidth * 2 + selectedWidth - clipInset, 0, getWidth() - handleWidth, getHeight());
            canvas.drawColor(0x99000000);
            canvas.restore();
        }

        // Each handle is clipped to its own handleWidth by height cell, so a larger bitmap cannot
        // spill over the window.
        canvas.save();
        canvas.clipRect(position, 0, position + handleWidth, height);
        canvas.drawBitmap(leftHandle, position, 0, null);
        canvas.restore();

        canvas.save();
        canvas.clipRect(position + handleWidth + selectedWidth, 0, position + handleWidth * 2 + selectedWidth, height);
        canvas.drawBitmap(rightHandle, position + handleWidth + selectedWidth, 0, null);
        canvas.restore();

        // Border bars span only the selected region, at the top and bottom of the view's full
        // height.
        canvas.save();
        canvas.translate(position + handleWidth,  0);
        canvas.drawRect(0, 0, selectedWidth, borderHeight, paint);
        canvas.drawRect(0, getHeight() - borderHeight, selectedWidth, getHeight(), paint);
        canvas.restore();
    }

    /**
     * Centres the window on x and clamps it. Example: view 1000 wide, handleWidth 20,
     * selectedWidth 100: x 40 gives 0, x 960 gives 860, x 500 gives 500 - 20 - 50 = 430.
     * selectedWidth / 2 is integer division. Every event, moves and ups included, is consumed and
     * reported.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        float x = e.getX();
        if (x < handleWidth + selectedWidth / 2) {
            position = 0;
        } else if (x > getWidth() - handleWidth - selectedWidth / 2) {
            position = getWidth() - handleWidth * 2 - selectedWidth;
        } else {
            position = x - handleWidth - selectedWidth / 2;
        }
        if (positionListener != null) {
            positionListener.onPositionChanged(position);
        }
        invalidate();
        return true;
    }

    public interface PositionListener {
        void onPositionChanged(float position);
    }
}
