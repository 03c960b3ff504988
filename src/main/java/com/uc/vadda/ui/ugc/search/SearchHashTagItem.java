/*
 * Renders one hashtag row of the search results with its keyword and video count. It implements
 * SearchShowable by storing the shown flag in the entity's selected field and using the entity's
 * URL as the search id.
 */
package com.uc.vadda.ui.ugc.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UGCSearchEntity;

public class SearchHashTagItem extends LinearLayout implements SearchShowable {

    private UGCSearchEntity hashTag;

    private TextView titleView;
    private TextView videoNumView;

    public SearchHashTagItem(Context context) {
        this(context, null);
    }

    public SearchHashTagItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHashTagItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        inflate(context, R.layout.search_hashtag_list_item, this);

        titleView = (TextView) findViewById(R.id.hashtag_title);
        videoNumView = (TextView) findViewById(R.id.video_num);
    }

    /**
     * item must not be null; the count is converted to text, so 12 shows as "12".
     */
    public void bind(UGCSearchEntity item) {
        this.hashTag = item;
        titleView.setText(item.getKeyword());
        videoNumView.setText(String.valueOf(item.getCount()));
    }

    @Override
    public boolean hasShown() {
        // Before bind there is no entity, and the row counts as already shown.
        return (hashTag == null) ? true : hashTag.selected;
    }

    @Override
    public String getSearchId() {
        return (hashTag == null) ? "" : hashTag.getUrl();
    }

    @Override
    public void setShowFlag(boolean flag) {
        if (hashTag != null) {
            hashTag.selected = flag;
        }
    }
}
