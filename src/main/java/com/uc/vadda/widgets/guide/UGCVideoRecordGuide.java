/*
 * FrameLayout holding a single ImageView, built in code, that shows a fixed guide drawable.
 */
package com.uc.vadda.widgets.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.vadda.R;

public class UGCVideoRecordGuide extends FrameLayout {
    ImageView guideImage;

    public UGCVideoRecordGuide(Context context) {
        super(context);
        initView();
    }

    public UGCVideoRecordGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UGCVideoRecordGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        guideImage = new ImageView(getContext());
        guideImage.setImageResource(R.drawable.icon_video_guide_record);
        guideImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added without layout params, so FrameLayout gives it match_parent in both directions and
        // center-crop scaling fills the frame.
        addView(guideImage);
    }
}
