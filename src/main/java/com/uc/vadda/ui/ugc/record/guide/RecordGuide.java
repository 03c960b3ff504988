/*
 * Shows and hides three record-screen guide bubbles: a tap tip, a pause tip and a flash-light tip.
 * Each show builds a UgcGuide of a fixed dp size with a translucent black background and a
 * centered arrow, adds it to the parent, places it at x, y and shows it. Each hide calls
 * hide(true) and drops the reference, so hiding twice is harmless. The tap and pause tips are
 * built anew on every show and the field keeps only the newest. The light tip is built only when
 * none is held and hides itself after five seconds.
 */
package com.uc.vadda.ui.ugc.record.guide;

import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.uc.vadda.R;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.mediaplayer.network.DisplayUtil;

public class RecordGuide {

    private UgcGuide tapTipGuide;
    private UgcGuide pauseTipGuide;
    private UgcGuide lightTipGuide;

    public void hideTapTip() {
        if (tapTipGuide != null) {
            tapTipGuide.hide(true);
            // Clearing the reference makes later hides no-ops.
            tapTipGuide = null;
        }
    }

    public void showTapTip(ViewGroup parent, int x, int y) {
        // 205 by 30 dp, converted to pixels for the parent's display.
        tapTipGuide = new UgcGuide(parent.getContext(), DisplayUtil.dipToPx(parent.getContext(), 205), DisplayUtil.dipToPx(parent.getContext(), 30));
        tapTipGuide.setText(R.string.ugc_double_record_tap_tips);
        // ARGB 0x99 alpha over black, about 60% opaque.
        tapTipGuide.setBackgroudColor(Color.parseColor("#99000000"));
        // Arrow on the bottom edge, centered.
        tapTipGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
        parent.addView(tapTipGuide);
        tapTipGuide.positionViews(x, y);
        tapTipGuide.show();
    }

    public void hidePauseTip() {
        if (pauseTipGuide != null) {
            pauseTipGuide.hide(true);
            pauseTipGuide = null;
        }
    }

    public void showPauseTip(ViewGroup parent, int x, int y) {
        pauseTipGuide = new UgcGuide(parent.getContext(), DisplayUtil.dipToPx(parent.getContext(), 180), DisplayUtil.dipToPx(parent.getContext(), 42));
        pauseTipGuide.setText(R.string.ugc_double_record_pause_tips);
        pauseTipGuide.setBackgroudColor(Color.parseColor("#99000000"));
        pauseTipGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER, 0);
        parent.addView(pauseTipGuide);
        pauseTipGuide.positionViews(x, y);
        pauseTipGuide.show();
    }

    /**
     * Does nothing when no pause tip is showing.
     */
    public void startPauseTipAnimation(Animation animation) {
        if (pauseTipGuide != null) {
            pauseTipGuide.startAnimation(animation);
        }
    }

    public void showLightTip(final ViewGroup parent, int x, int y) {
        // While a light tip is held, further calls add nothing.
        if (lightTipGuide == null) {
            lightTipGuide = new UgcGuide(parent.getContext(), DisplayUtil.dipToPx(parent.getContext(), 100), DisplayUtil.dipToPx(parent.getContext(), 30));
            lightTipGuide.setText(R.string.ugc_record_camera_open_light);
            lightTipGuide.setBackgroudColor(Color.parseColor("#99000000"));
            // Unlike the other two tips, this arrow sits on the top edge.
            lightTipGuide.setArrow(GuideBackgroud.ArrowSide.TOP, GuideBackgroud.ArrowAlign.CENTER, 0);
            parent.addView(lightTipGuide);
            lightTipGuide.positionViews(x, y);
            lightTipGuide.show();

            // Hides the tip 5000 ms later through the parent's handler; if it was already hidden,
            // hideLightTip does nothing.
            parent.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLightTip();
                }
            }, 5*1000);
        }

    }

    public void hideLightTip() {
        if (lightTipGuide != null) {
            lightTipGuide.hide(true);
            lightTipGuide = null;
        }
    }
}
