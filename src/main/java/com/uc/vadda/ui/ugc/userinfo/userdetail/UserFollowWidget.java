/*
 * Follow button built on FollowView whose appearance comes from an int state and a separate
 * enabled flag. updateView hides it when the flag is off or the state is 0 or 1. State 2 shows an
 * icon with red "follow" text, and state 3 shows the followed icon with no text. setFollowState
 * redraws at once, while setEnable only stores the flag, which takes effect at the next
 * updateView. The profile screen therefore disables first and then sets a state. collapse and
 * expand replace the layout params with a fixed square or a weighted fill, so the parent must be a
 * LinearLayout.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.widgets.round.FollowView;

public class UserFollowWidget extends FollowView {

    private int followState = 0;
    /**
     * This flag is separate from the View's own enabled state. Only updateView and callers of
     * getEnable read it.
     */
    private boolean enabled = true;
    private int itemMargin;

    public UserFollowWidget(Context context) {
        this(context, null);
    }

    public UserFollowWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserFollowWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyle(context);
        // With the initial state 0, the first redraw leaves the widget GONE.
        updateView();
    }

    public void setEnable(boolean enable) {
        // Stores the flag only. Nothing redraws until updateView runs again.
        this.enabled = enable;
    }

    public boolean getEnable() {
        return this.enabled;
    }

    public void setFollowState(int state) {
        this.followState = state;
        updateView();
    }

    private void initStyle(Context context) {
        // Sets 6dp corner radii and a 1dp stroke. The 9dp margin is the left margin used by both
        // collapse and expand.
        int rxy = DeviceUtils.dipToPx(6f, context);
        setRX(rxy);
        setRY(rxy);
        setStrokeWidth(DeviceUtils.dipToPx(1f, context));

        itemMargin = DeviceUtils.dipToPx(9f, context);
    }

    @Override
    public void updateView() {
        if (!this.enabled) {
            setVisibility(GONE);
            return;
        }

        // 0 and 1 hide the widget, 2 shows the follow button, 3 the followed state
        switch (followState) {
            case 0:
            case 1:
                setVisibility(GONE);
                break;
            case 2:
                setVisibility(VISIBLE);
                setIconVisibility(View.VISIBLE);
                setIconImgRes(R.drawable.userinfo_follow);
                setText(R.string.follow);
                setTextVisibility(View.VISIBLE);
                setGradientColors(R.color.app_red, R.color.app_red);
                break;
            case 3:
                setVisibility(VISIBLE);
                setIconVisibility(View.VISIBLE);
                setIconImgRes(R.drawable.userinfo_followed);
                setText("");
                setTextVisibility(View.GONE);
                setGradientColors(R.color.userinfo_follewed_bg, R.color.userinfo_follewed_bg);
                // Text color is set only here, so state 2 keeps whatever text color was set
                // before.
                setTextGradientColors(R.color.app_black, R.color.app_black);
        }
    }

    public void collapse() {
        int height = DeviceUtils.dipToPx(32f, getContext());
        // New params replace any from XML, keeping only the 9dp left margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
        lp.leftMargin = itemMargin;
        setLayoutParams(lp);
    }

    public void expand() {
        // Width 0 with weight 1 makes the widget take the remaining width of a horizontal
        // LinearLayout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = itemMargin;
        lp.weight = 1;
        setLayoutParams(lp);
    }
}
