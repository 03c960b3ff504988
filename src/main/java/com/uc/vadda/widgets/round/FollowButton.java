/*
 * A horizontal, centred button built from the view_follow layout, with an icon and a
 * gradient-coloured label, that switches between a follow look and a following look.
 * setFollowState stores the flag and calls updateView, which changes the icon, text, label
 * colours, background shape and width together. Both widths are computed once in the constructor,
 * from 72 and 90 dp, through DeviceUtils.dipToPx. updateView edits the current layout params, so
 * the button must already have them, for example after it has been added to a parent.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.widgets.GradientColorTextView;

public class FollowButton extends LinearLayout {
    private ImageView iconView;
    private GradientColorTextView textView;
    private boolean followState;
    /**
     * Width that updateView applies in the unfollowed state.
     */
    private int followWidth;
    /**
     * Wider width that updateView applies in the followed state.
     */
    private int followingWidth;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.view_follow, this);
        // A LinearLayout skips onDraw by default; clearing this flag lets it draw.
        setWillNotDraw(false);
        followWidth = DeviceUtils.dipToPx(72, context);
        followingWidth = DeviceUtils.dipToPx(90, context);
        //init views
        iconView = (ImageView) findViewById(R.id.follow_plus);
        textView = (GradientColorTextView) findViewById(R.id.follow_tv);
        textView.setActive(false);
    }

    public void setIconImgRes(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setGradientColors(int startColorId, int endColorId) {
        textView.setColors(startColorId, endColorId);
    }

    public void setText(int textId) {
        textView.setText(getResources().getString(textId));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setFollowState(boolean state) {
        followState = state;
        updateView();
    }

    public boolean getFollowState() {
        return followState;
    }

    public void updateView() {
        // getLayoutParams returns null until the view has params, and params.width below needs
        // them, so call this only once the button is attached to a parent or has params set.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (followState) {
            iconView.setImageResource(R.drawable.userinfo_followed);
            textView.setText(R.string.follow_following);
            // Equal start and end colours give a flat label. Resource ids are passed here, not
            // resolved colours.
            this.setGradientColors(R.color.app_black, R.color.app_black);
            this.setBackgroundResource(R.drawable.shape_follow_button_border_following);
            params.width = followingWidth;
        } else {
            iconView.setImageResource(R.drawable.userinfo_follow);
            textView.setText(R.string.follow);
            this.setGradientColors(R.color.app_red, R.color.app_red);
            this.setBackgroundResource(R.drawable.shape_follow_button_border);
            params.width = followWidth;
        }
        // Setting the params again requests a new layout, so the new width takes effect.
        setLayoutParams(params);
    }
}
