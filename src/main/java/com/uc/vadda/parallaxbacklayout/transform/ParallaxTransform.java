/*
 * For each drag edge, shifts and clips the canvas by a quarter of the dragged child's offset, so
 * the drawn content lags the child. Edges other than the four handled leave the canvas unchanged.
 */
package com.uc.vadda.parallaxbacklayout.transform;

import android.graphics.Canvas;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;

import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;

/**
 * Parallax effect navigate implemention
 *
 */
public class ParallaxTransform implements ITransform{

    /**
     * Divisor on the child's offset: the canvas moves one pixel for every four the child moves.
     */
    private final int scale = 4;

    @Override
    public void transform(Canvas canvas, ParallaxBackLayout layout, View childView) {

        int edgeFlag = layout.getEdgeFlag();
        int width = layout.getWidth();
        int height = layout.getHeight();
        int systemLeft = layout.getSystemLeft();
        int systemTop = layout.getSystemTop();

        if (edgeFlag == ViewDragHelper.EDGE_LEFT) {
            // E.g. width 1080 and child left 400 give x = (400 - 1080) / 4 = -170, so the canvas
            // shifts 170 px left and clips to 0..910 in the shifted space.
            int x = (childView.getLeft() - width) / scale;
            canvas.translate(x, 0);
            canvas.clipRect(0, 0, x + width, childView.getBottom());
        } else if (edgeFlag == ViewDragHelper.EDGE_TOP) { // 如果是下拉 Top同理
            // Same idea vertically, using the child's height; the clip bottom also adds systemTop.
            int y = (childView.getTop() - childView.getHeight()) / scale;
            canvas.translate(0, y);
            canvas.clipRect(0, 0, childView.getRight(), y + childView.getHeight() + systemTop);
        } else if (edgeFlag == ViewDragHelper.EDGE_RIGHT) {
            // Offset from the child's right edge less systemLeft, quartered; e.g. left -300, width
            // 1080 and systemLeft 0 give x = 195.
            int x = (childView.getLeft() + childView.getWidth() - systemLeft) / scale;
            canvas.translate(x, 0);
            canvas.clipRect(x + systemLeft, 0, width, childView.getBottom());
        } else if (edgeFlag == ViewDragHelper.EDGE_BOTTOM) {
            // 如果是上拉
            int y = (childView.getBottom() - systemTop) / scale;
            // y is the child's bottom less systemTop, quartered, and the clip starts below that
            // shift plus systemTop.
            canvas.translate(0, y);
            canvas.clipRect(0, y + systemTop, childView.getRight(), height);
        }
    }
}
