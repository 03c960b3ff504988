/*
 * Shows, hides and detects the soft keyboard through InputMethodManager. Hiding uses a window
 * token, taken either from a given EditText or from the activity's focused view. Detection infers
 * an open keyboard from how much of the screen the visible window frame covers, measured against
 * DeviceUtils' cached screen height.
 */
package com.uc.vadda.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    public static void showKeyboard(EditText editText, Context context) {
        if (null == editText || null == context) {
            return;
        }

        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput targets this field; toggleSoftInput then acts on the current input window
        // without regard to which view has focus.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    public static void hideKeyboard(EditText editText, Context context) {
        if (null == editText || null == context) {
            return;
        }

        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view there is no token, so nothing is hidden. Failures from the input
        // service are ignored.
        View view = activity.getCurrentFocus();
        if (null != view) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean isKeyboardShown(Activity activity) {
        if (null == activity) {
            return false;
        }

        Rect r = new Rect();
        Window window = activity.getWindow();
        if (null != window) {
            View view = window.getDecorView();
            if (null != view) {
                view.getWindowVisibleDisplayFrame(r);

                // A visible frame between 20% and 80% of the screen height counts as the keyboard
                // being shown. On a 2000px screen a 1200px frame qualifies, but a full 1950px
                // frame does not.
                return r.height() < 0.8 * DeviceUtils.getScreenHeight(activity)
                        && r.height() > 0.2 * DeviceUtils.getScreenHeight(activity);
            }
        }

        return false;
    }

}
