/*
 * Paints its text through a horizontal LinearGradient shader on the view's Paint and rebuilds that
 * shader whenever the colours, the active flag or the width change. When the view is inactive, has
 * no width yet, or has two equal colours, the shader is cleared and the normal text colour shows.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text painted with a left-to-right gradient between two colour resources while active, and in its
 * plain text colour while not.
 */
public class GradientColorTextView extends TextView {
    private int startColor;
    private int endColor;
    private boolean active = true;

    public GradientColorTextView(Context context) {
        super(context);
    }

    public GradientColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int startColorId, int endColorId) {
        // Resource ids are turned into colour values here, so later shader rebuilds need no
        // resource lookup.
        startColor = getResources().getColor(startColorId);
        endColor = getResources().getColor(endColorId);
        setActive(true);
    }

    public void setActive(boolean active) {
        this.active = active;
        updateShader();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        // getWidth() > 0 prevents a zero-width gradient before the first layout. onSizeChanged
        // rebuilds the shader once a width is known.
        boolean gradient = active && startColor != endColor && getWidth() > 0;
        getPaint().setShader(gradient
                ? new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP) : null);
        invalidate();
    }
}
