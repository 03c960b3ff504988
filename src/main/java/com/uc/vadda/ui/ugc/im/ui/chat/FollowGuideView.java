/*
 * Shows a horizontal follow prompt inflated from follow_guide_layout, with an avatar and two
 * buttons. bind loads the avatar only when the URL is non-empty. It wires the follow button to
 * report the given userId and the hide button to report a dismissal to the listener, each doing
 * nothing when the listener is null.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.util.ImageLoaderManager;

public class FollowGuideView extends LinearLayout {
    public FollowGuideView(Context context) {
        this(context, null);
    }

    public FollowGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        this.setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.follow_guide_layout, this);
    }

    /**
     * Each call replaces both click listeners; with an empty URL the avatar view keeps whatever it
     * showed before.
     */
    public void bind(final String avatarUrl, final String userId, final FollowGuideListener o) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoaderManager.getInstance().displayImageDirect(avatarUrl, (ImageView) findViewById(R.id.iv_follow_guide_avator), ImageLoaderManager.buildOptions());
        }

        findViewById(R.id.follow_guide_follow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (o != null) {
                    o.onFollow(userId);
                }
            }
        });

        findViewById(R.id.follow_guide_hide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (o != null) {
                    o.onDismiss();
                }
            }
        });
    }
}
