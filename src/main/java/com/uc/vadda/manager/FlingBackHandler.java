/*
 * Decides whether a touch gesture on an activity is a quick rightward fling and, if so, starts the
 * parallax back layout's finish animation. One shared instance keeps the down position, the down
 * time and a swiping flag between calls. Callers must therefore feed it a gesture's ACTION_DOWN
 * before its ACTION_UP.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.view.MotionEvent;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.parallaxbacklayout.ParallaxHelper;
import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;

/**
 * 处理滑动返回逻辑 , 用于提前滑动返回
 */

public class FlingBackHandler {
    private float downX = 0.0f ;
    private float downY = 0.0f ;
    private int flingDistance = 120;
    private boolean swiping ;
    private long downTime ;
    private FlingBackHandler(){
         // The threshold in pixels comes from a dimension resource and replaces the 120 default
         // before any gesture is handled.
         flingDistance = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.video_detail_fling_left_distance);
    }

    private static FlingBackHandler instance ;
    public static FlingBackHandler getInstance() {
        if (instance == null) {
            synchronized (FlingBackHandler.class) {
                if (instance == null) {
                    instance = new FlingBackHandler() ;
                }
            }
        }

        return instance ;
    }

    public boolean handleFlingBack(Activity target , MotionEvent event){
        if (target == null || event == null)  return false ;
        boolean ret = true ;
        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN: {
                // 从左边 右滑
                downTime = System.currentTimeMillis();
                swiping = true ;
                downX = event.getX() ;
                downY = event.getY() ;
                ret = false ;
                break;
            }
            case MotionEvent.ACTION_UP:{
                // All three checks must pass: at least flingDistance pixels rightward, vertical
                // drift under 0.577 times the horizontal travel (about 30 degrees from
                // horizontal), and under 300 ms since the down. With a 120 px threshold, a 150 px
                // swipe allows about 86 px of vertical drift.
                if (swiping && event.getX() - downX >= flingDistance) {
                    if (Math.abs(downY - event.getY()) < Math.abs(event.getX() - downX) * 0.577 ) {
                        if (System.currentTimeMillis() - downTime < 300) {
                            // Clearing the flag stops a second up without a new down from firing
                            // again. True is returned even when no back layout is found.
                            swiping = false ;
                            ParallaxBackLayout parallaxBackLayout = ParallaxHelper.getParallaxBackLayout(target);
                            if(parallaxBackLayout != null)
                                parallaxBackLayout.scrollToFinishActivity(200);
                            return true ;

                        }
                    }
                }

            }
             // An ACTION_UP that fails any check falls through to here, so true comes only from
             // the early return above.
             default: ret = false ;
        }

        return ret ;
    }
}
