/*
 * A FrameLayout title bar. The constructor reads a background colour, applies it, then inflates
 * view_header into itself and keeps the back image and title views. Setters forward the title text
 * and the back-click listener to those children. An optional right-hand view can be given as a
 * layout id or as a View; it is added right-aligned at full height and replaces any earlier one.
 * Subclasses call this constructor first, so backImage and titleView already exist when they add
 * their own children.
 */
package com.uc.vadda.widgets.header;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.language.widget.TextView;

public class HeaderView extends FrameLayout {
    
    private int backgroundColor = 0;
    protected ImageView backImage;
    protected TextView titleView;
    protected View rightView;
    private int rightLayoutRes;

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.HeaderView);
        try {
            // Index 0 is the first attribute of the HeaderView styleable, and bg_color is used
            // when that attribute is absent. If reading throws, the field stays 0, and
            // setBackgroundColor(0) is fully transparent.
            backgroundColor = ta.getColor(
                    0,
                    getResources().getColor(R.color.bg_color));
        } catch (Exception e) {
        } finally {
            if (null != ta) {
                // The finally block returns the TypedArray to its pool whether or not the read
                // succeeded.
                ta.recycle();
            }
        }
        setBackgroundColor(backgroundColor);
        initViews(context);
    }
    
    private void initViews(Context context) {
        // Passing this as root attaches the layout's children directly to this frame, so
        // findViewById below can reach them.
        inflate(context, R.layout.view_header, this);
        backImage = (ImageView) findViewById(R.id.back_img);
        titleView = (TextView) findViewById(R.id.title_tv);
    }
    
    public void setTitle(String msg) {
        titleView.setTextWithString(msg);
    }
    
    public void setTitleRes(int res) {
        titleView.setTextById(res);
    }
    
    public void setBackClickListener(OnClickListener listener) {
        backImage.setOnClickListener(listener);
    }
    
    public void setRightLayout(int layoutId) {
        rightLayoutRes = layoutId;
        // Valid resource ids are positive, so 0 or a negative id inflates nothing and keeps the
        // current right view. The null parent means the layout's own root params are ignored, and
        // setRightView supplies its own.
        if (rightLayoutRes > 0) {
          View v = LayoutInflater.from(getContext()).inflate(rightLayoutRes, null);
          setRightView(v);
        }
    }
    
    public void setRightView(View v) {
        // A null view is ignored and leaves any existing right view in place.
        if (v != null) {
            if(null != rightView){
                removeView(rightView);            
            }
            rightView = v;
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.RIGHT;
            addView(rightView, layoutParams);
        }
    }


    /**
     * Hides the view but keeps it in the hierarchy; a later setRightView still removes it.
     */
    public void hideRightView() {
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
        }
    }
    
}
