/*
 * Adds a PagerSlidingTab to the base header, centred and filling the bar's height with a wrapped
 * width. The margins are 28dp left, 12dp right and 2dp bottom. Centre gravity applies within the
 * space left after those margins, so the tab sits slightly right of the true centre. The tab is
 * created here and exposed through a getter for callers to configure.
 */
package com.uc.vadda.widgets.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.uc.vadda.R;
import com.uc.vadda.widgets.PagerSlidingTab;

public class TabHeaderView extends HeaderView{
     
    private PagerSlidingTab pagerTab;

    public TabHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagerTab = new PagerSlidingTab(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.general_size_2dp);
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.general_size_28dp);
        layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.general_size_12dp);
        addView(pagerTab, layoutParams);
    }

    public TabHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabHeaderView(Context context) {
        this(context, null);
    }
    
    /**
     * Returns the same instance created in the constructor; it is never null after construction.
     */
    public PagerSlidingTab getPagerSlidingTab() {
        return pagerTab;
    }

}
