/*
 * A ToggleButton whose on, off and current text are all blanked in the constructor, so only its
 * background shows the checked state. It also stores a user id that callers set and read back.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The like switch of a video: its background shows the state, it has no text, and it keeps the id
 * of the user whose video it likes.
 */
public class LikeToggleButton extends ToggleButton {
    private String userId;

    public LikeToggleButton(Context context) {
        // Delegates to the two-argument constructor so the text blanking runs here too.
        this(context, null);
    }

    public LikeToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextOn("");
        setTextOff("");
        setText("");
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
