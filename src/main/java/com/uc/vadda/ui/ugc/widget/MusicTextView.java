/*
 * Inflates a layout holding a music title label and sets its text through setMusicTitle.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;

/** 背景音乐文本控件 */

public class MusicTextView extends RelativeLayout {

    private LayoutInflater inflater;
    private TextView titleView;

    public MusicTextView(Context context) {
        // This constructor does not call init, so nothing is inflated and titleView stays null.
        super(context);
    }

    public MusicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MusicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr){
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_record_music_textview, this, true);

        titleView = (TextView) findViewById(R.id.ugc_record_music_title);
    }

    public void setMusicTitle(String title){
        // The null check keeps setMusicTitle from throwing when the view was made with the
        // single-argument constructor.
        if (titleView != null){
            titleView.setText(title);
        }
    }

}
