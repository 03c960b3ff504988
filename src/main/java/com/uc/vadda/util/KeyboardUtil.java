/*
 * Delegates to KeyboardUtils; hideKeyboard and hideSoftInput make the same call, and showKeyboard
 * passes its arguments in the order (editText, activity).
 */
package com.uc.vadda.util;

import android.app.Activity;
import android.widget.EditText;

/**
 * Activity-level forms of the KeyboardUtils calls.
 */
public class KeyboardUtil {

    public static void hideKeyboard(Activity activity) {
        KeyboardUtils.hideKeyboardFromActivity(activity);
    }

    public static void hideSoftInput(Activity activity) {
        KeyboardUtils.hideKeyboardFromActivity(activity);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        KeyboardUtils.showKeyboard(editText, activity);
    }
}
