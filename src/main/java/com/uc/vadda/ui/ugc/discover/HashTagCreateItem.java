/*
 * A full-width row that heads an activity section: it shows the section title and, when
 * UgcUtils.isCodecSupported is true, a create button, with taps on the row reported through
 * onHashTagClick.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.UgcUtils;

public class HashTagCreateItem extends LinearLayout {

    private FeedState data;
    private DiscoverActionListener listener;
    private TextView hashtagText;
    private TextView createButton;

    public HashTagCreateItem(Context context) {
        this(context, null);
    }

    public HashTagCreateItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HashTagCreateItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.discover_hashtag_create_item, this);
        createButton = (TextView) findViewById(R.id.hashtag_create);
        hashtagText = (TextView) findViewById(R.id.hashtag_tx);
        // The click handler is installed only when the codec check passes at construction;
        // otherwise the row ignores taps entirely.
        if (UgcUtils.isCodecSupported()) {
            createButton.setVisibility(VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // Feed position is always 0 and from is always 3, whatever position the
                        // row was bound at.
                        listener.onHashTagClick(data, 0, 3);
                    }
                }
            });
        } else {
            createButton.setVisibility(GONE);
        }
        // A fixed 20dp height with a 16dp top margin, set as RecyclerView params so the row fits
        // the adapter's list.
        int height = getResources().getDimensionPixelSize(R.dimen.general_size_20dp);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.general_size_16dp);
        setLayoutParams(params);
    }

    /**
     * Only the feed state and listener are kept; position, refer, more param and handler are
     * ignored, and an empty title leaves the previous text in a recycled row.
     */
    public void bind(FeedState feedState, int position, String referFrom, String moreParam, Handler handler, DiscoverActionListener listener) {
        data = feedState;
        this.listener = listener;
        if (feedState != null && !TextUtils.isEmpty(feedState.getSessionId())) {
            hashtagText.setText(feedState.getSessionId());
        }
    }

}
