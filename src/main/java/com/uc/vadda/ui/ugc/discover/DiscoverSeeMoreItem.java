/*
 * Shows a tappable see-more cell whose click sends the position from the last bind to its
 * listener. Before bind, or with a null listener, taps do nothing.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.uc.vadda.R;

public class DiscoverSeeMoreItem extends FrameLayout {
    public interface OnMoreClickListener {
        void onPositionClick(int position);
    }

    private int position;
    private OnMoreClickListener listener;

    public DiscoverSeeMoreItem(Context context) {
        this(context, null, 0);
    }

    public DiscoverSeeMoreItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverSeeMoreItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.ugc_dicover_seemore_list_item, this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositionClick(position);
                }
            }
        });
    }

    /**
     * Both values are overwritten on every bind, so a recycled cell reports its new position.
     */
    public void bind(int position, OnMoreClickListener listener) {
        this.position = position;
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }
}
