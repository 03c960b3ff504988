/*
 * Carries the inputs to CountdownHelper.show; scaleEndSize stays -1 unless set, which keeps the
 * view's default peak.
 */
package com.uc.vadda.ui.ugc.record.countdown;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CountdownParams {
    public Activity activity;
    public ViewGroup container;
    public FrameLayout.LayoutParams layoutParams;
    public CountdownView.CountdownCallback callback;
    public int maxCount;
    public float scaleEndSize = -1f;
}
