/*
 * Splash fields, filled from JSON by SplashOperateAdapter, read by SplashManager.
 */
package com.uc.vadda.splash;

import com.uc.vadda.operate.ItemRange;

public class SplashItem extends ItemRange{
    String subItemId;
    int maxShow;
    String type;
    String url;
    long duration;
    String poster;
}
