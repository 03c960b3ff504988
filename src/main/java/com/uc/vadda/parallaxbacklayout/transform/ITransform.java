/*
 * Contract for translating and clipping a canvas from the layout's drag edge and the child view's
 * current position.
 */
package com.uc.vadda.parallaxbacklayout.transform;

import android.graphics.Canvas;
import android.view.View;

import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;

/**
 * contract to implement Back transform
 */
public interface ITransform {

    void transform(Canvas canvas, ParallaxBackLayout layout, View childView);
}
