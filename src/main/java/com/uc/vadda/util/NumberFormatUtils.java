/*
 * Turns counts into short display strings. Below 10000 it returns the plain number; from 10000 up
 * it passes a thousands figure with one truncated decimal into the ugc_format_number_thousand
 * string resource. Both overloads share the arithmetic. The String overload first maps empty input
 * and the literal "null" to an empty string and then parses. Both overloads return an empty string
 * on any exception, such as an unparsable string.
 */
package com.uc.vadda.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;

public class NumberFormatUtils {

    public static String formatCount(String countString) {
        String result;
        if (TextUtils.isEmpty(countString) || "null".equals(countString)) {
            result = "";
        } else {
            try {
                int count = Integer.valueOf(countString);
                if (count < 0) {
                    // Negative counts clamp to 0 and display as "0".
                    count = 0;
                }
                if (count < 10000) {
                    result = String.valueOf(count);
                } else {
                    // first is the whole thousands and second the next digit, truncated rather
                    // than rounded: 12345 gives 12 and 3, so "12.3"; 20050 gives a second digit of
                    // 0 and just "20".
                    int first = count / 1000;
                    int second = count % 1000 / 100;
                    Resources resources = BaseApplication.getAppContext().getResources();
                    if (second > 0) {
                        result = resources.getString(R.string.ugc_format_number_thousand, first + "." + second);
                    } else {
                        result = resources.getString(R.string.ugc_format_number_thousand, first + "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "";
            }

        }

        return result;
    }

    public static String formatCount(int countInt) {
        String result;
        try {
            int count = countInt;
            if (count < 0) {
                count = 0;
            }
            if (count < 10000) {
                result = String.valueOf(count);
            } else {
                int first = count / 1000;
                int second = count % 1000 / 100;
                Resources resources = BaseApplication.getAppContext().getResources();
                if (second > 0) {
                    result = resources.getString(R.string.ugc_format_number_thousand, first + "." + second);
                } else {
                    result = resources.getString(R.string.ugc_format_number_thousand, first + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }
}
