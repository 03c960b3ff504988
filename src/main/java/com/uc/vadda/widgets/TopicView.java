/*
 * Draws nothing but an opaque black background set in its constructors; any see-through effect
 * comes from alpha applied by callers.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dark mask laid over a topic's cover; callers set how opaque it is.
 */
public class TopicView extends View {

    public TopicView(Context context) {
        this(context, null);
    }

    public TopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }
}
