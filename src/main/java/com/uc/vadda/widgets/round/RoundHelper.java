/*
 * Contract for background helpers: init reads attributes, attachTo installs the background, and
 * setCircle and isCircle manage the round-ends flag.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface RoundHelper {
	public void init(Context context, AttributeSet attrs, int defStyleAttr);
	public void attachTo(View view);
	public void setCircle(boolean circle, int height);
	public boolean isCircle();
}
