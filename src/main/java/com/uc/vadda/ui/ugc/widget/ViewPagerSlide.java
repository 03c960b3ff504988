/*
 * A ViewPager that, while forbidSlide is true, never intercepts touch events, so its children get
 * drags first instead of the pager taking them as page swipes.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerSlide extends ViewPager {
	
	public ViewPagerSlide(Context context) {
		super(context);
	}

	public ViewPagerSlide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True by default, so interception stays off until setForbidSlide(false) is called.
	 */
	private boolean forbidSlide = true;
	
	public void setForbidSlide(boolean bFlag){
		forbidSlide = bFlag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(forbidSlide){
			return false;
		}else{
			return super.onInterceptTouchEvent(event);
		}
	}

}
