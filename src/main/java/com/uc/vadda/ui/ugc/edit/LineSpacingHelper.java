/*
 * Writes a TextView's line-spacing multiplier and extra into slots 0 and 1 of the caller's array,
 * which must hold at least two elements.
 */
package com.uc.vadda.ui.ugc.edit;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.TextView;

public class LineSpacingHelper {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void fillLineSpacing(float[] lineSpacing, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {


            lineSpacing[0] = textView.getLineSpacingMultiplier();
            lineSpacing[1] = textView.getLineSpacingExtra();

        } else {
            // Below Jelly Bean these getters are absent, so TextView's default multiplier 1 and
            // extra 0 are used.
            lineSpacing[0] = 1;
            lineSpacing[1] = 0;
        }
    }
}
