/*
 * Builds the trailing "see more" tile of a horizontal list. It keeps the position and listener
 * from its last bind and reports that position when tapped, doing nothing while no listener is
 * bound.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uc.vadda.R;

public class UGCDiscoverSeeMoreItem extends FrameLayout {

    private int position;

    private SeeMoreClickListener clickListener;

    public UGCDiscoverSeeMoreItem(Context context) {
        this(context, null, 0);
    }

    public UGCDiscoverSeeMoreItem(Context context, int width, int height) {
        this(context, null, 0);
        // Params are set only when both sizes are positive; zero or a negative value leaves the
        // view without explicit params.
        if(width > 0 && height > 0) {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
    }

    public UGCDiscoverSeeMoreItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverSeeMoreItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.ugc_dicover_seemore_list_item, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onSeeMore(position);
                }
            }
        });
    }

    public void bind(int position, SeeMoreClickListener listener) {
        this.position = position;
        this.clickListener = listener;
    }

    public int getPosition() {
        return position;
    }

    public interface SeeMoreClickListener {
        void onSeeMore(int position);
    }

}
