/*
 * Listens to every global layout pass while attached. It takes the keyboard height as the root
 * view's height minus the bottom of the visible window frame. The listener hears only changes
 * between shown and hidden, so repeated layouts with the keyboard open produce one call.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Tells its listener when the soft keyboard opens or closes, and how tall it is, by comparing the
 * visible part of the window with the screen.
 */
public class KeyboardLayout extends RelativeLayout {

    public interface KeyboardListener {
        void onKeyboardChanged(boolean isShow, int keyboardHeight);
    }

    private KeyboardListener listener;
    /**
     * Last reported state. It starts false, so a keyboard already open when the view attaches is
     * reported on the first layout pass.
     */
    private boolean keyboardShown;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            getWindowVisibleDisplayFrame(visible);
            int screenHeight = getRootView().getHeight();
            // Example: a 1920 px root with a visible bottom of 1100 gives 820, which is above 1920
            // / 6 = 320, so the keyboard counts as shown.
            int keyboardHeight = screenHeight - visible.bottom;
            // Less than a sixth of the screen is taken to be a navigation bar, not a keyboard.
            boolean shown = keyboardHeight > screenHeight / 6;
            if (shown != keyboardShown) {
                keyboardShown = shown;
                if (listener != null) {
                    // A hidden keyboard is reported with height 0, even when a navigation bar
                    // takes some space.
                    listener.onKeyboardChanged(shown, shown ? keyboardHeight : 0);
                }
            }
        }
    };

    public KeyboardLayout(Context context) {
        super(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before super so it does not keep running after the view leaves
        // the window it measures.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }
}
