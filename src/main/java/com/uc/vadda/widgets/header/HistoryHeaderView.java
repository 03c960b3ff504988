/*
 * A tab header that also inflates view_history_header into the same frame, on top of the base and
 * tab children. It keeps a cancel label and a delete icon from that layout and starts in delete
 * mode. hideRightView is overridden to hide these two views instead of the base class's rightView.
 */
package com.uc.vadda.widgets.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;

public class HistoryHeaderView extends TabHeaderView{
    
    private TextView cancelText;
    private ImageView deleteImage;

    public HistoryHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_history_header, this);
        cancelText = (TextView) findViewById(R.id.cancel_tv);
        deleteImage = (ImageView) findViewById(R.id.delete_img);
        // Sets the selected state, which selector-based colours or drawables on the label can
        // react to.
        cancelText.setSelected(true);
        // This must run after the findViewById calls above, because it touches both views.
        showDeleteMode();
    }

    public HistoryHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public HistoryHeaderView(Context context) {
        this(context, null, 0);
    }
    
    @Override
    public void hideRightView() {
        cancelText.setVisibility(View.GONE);
        deleteImage.setVisibility(View.GONE);
    }
    
    /**
     * Delete mode shows only the delete icon and keeps the cancel label gone.
     */
    public void showDeleteMode() {
        cancelText.setVisibility(View.GONE);
        deleteImage.setVisibility(View.VISIBLE);
    }

}
