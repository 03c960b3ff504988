/*
 * Paints a left-to-right two-color gradient rounded rectangle behind the frame's children.
 * setGradientColor stores the colors, the first onLayout builds the shader and path from the view
 * size, and onDraw fills that path before the children draw.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WallPaintFrameLayout extends FrameLayout {
    private LinearGradient gradient;
    private int[] gradientColors = new int[2];
    private int[] padding = new int[4];
    private float[] radii = new float[8];
    private Paint paint = new Paint();
    private Path path = new Path();

    protected SubItemClickListener subItemClickListener;

    public WallPaintFrameLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this enables it so the gradient path gets painted.
        setWillNotDraw(false);
    }

    public WallPaintFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public WallPaintFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setSubItemClickListener(SubItemClickListener l) {
        this.subItemClickListener = l;
    }

    public void setGradientColor(int[] colors) {
        if (colors != null && colors.length >= 2) {
            gradientColors[0] = colors[0];
            gradientColors[1] = colors[1];
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The shader and path are built once, so colors must be set before the first layout, and
        // later size changes keep the first bounds.
        if (gradient == null) {
            RectF rf = new RectF(padding[0], padding[1], (r - l) - padding[2], (b - t) - padding[3]);
            // Null positions spread the two colors evenly from the rectangle's left edge to its
            // right; padding and radii are never written here, so the rectangle fills the view
            // with square corners.
            gradient = new LinearGradient(rf.left, 0, rf.right, 0, gradientColors, null, Shader.TileMode.REPEAT);
            paint.setShader(gradient);
            path.addRoundRect(rf, radii, Path.Direction.CW);
        }
    }
}
