/*
 * Mask drawing contract for a host view: call init once when the view is constructed,
 * onSizeChanged on each resize, then draw on each frame.
 */
package com.uc.vadda.widgets.maskview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;

public interface MaskDelegate {

	void init(final Context context, final AttributeSet attrs, final int defStyle);

	void onSizeChanged(Resources res, int w, int h, int oldw, int oldh);

	void draw(Canvas canvas);
}
