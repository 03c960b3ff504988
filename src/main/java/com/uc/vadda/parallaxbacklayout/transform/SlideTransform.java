/*
 * Moves the canvas by the child's full offset for each drag edge, so the content travels with the
 * child rather than lagging it. Only the right and bottom cases also clip.
 */
package com.uc.vadda.parallaxbacklayout.transform;

import android.graphics.Canvas;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;

import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;

public class SlideTransform implements ITransform{

    @Override
    public void transform(Canvas canvas, ParallaxBackLayout layout, View childView) {

        int edgeFlag = layout.getEdgeFlag();
        int width = layout.getWidth();
        int height = layout.getHeight();
        int systemLeft = layout.getSystemLeft();
        int systemTop = layout.getSystemTop();

        if (edgeFlag == ViewDragHelper.EDGE_LEFT) {
            // E.g. left 300, width 1080 and systemLeft 0 translate by -780, which puts a 1080-wide
            // content's right edge at the child's left.
            canvas.translate(childView.getLeft() - childView.getWidth() - systemLeft, 0);
        }else if (edgeFlag == ViewDragHelper.EDGE_TOP) { // 如果是下拉 Top同理
            canvas.translate(0, childView.getTop() - childView.getHeight() + systemTop);
        } else if (edgeFlag == ViewDragHelper.EDGE_RIGHT) {
            // Content starts at the child's right edge, and the clip keeps drawing to the right of
            // systemLeft.
            canvas.translate(childView.getRight() - systemLeft, 0);
            canvas.clipRect(systemLeft, 0, width, height);
        } else if (edgeFlag == ViewDragHelper.EDGE_BOTTOM) {
            // 如果是上拉
            canvas.translate(0, childView.getBottom() - systemTop);
            // Clip keeps drawing below systemTop and within the child's right edge.
            canvas.clipRect(0, systemTop, childView.getRight(), height);

        }
    }

}
