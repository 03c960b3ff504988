/*
 * Builds an Android Toast whose view is inflated from one of two layouts, picked by a byte type,
 * and puts the given text into that layout's content TextView. The factory methods construct it.
 * setGravity is the only member that returns the configured Toast, so callers position and show
 * that returned Toast themselves.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;

/**
 * 自定义toast View，主要针对toast文字的显示。
 */
public class CustomToast {
    public static final byte ROUND_RECT = 1;
    public static final byte RECT = 2;

    private Toast toast;

    /**
     * Any type other than ROUND_RECT or RECT leaves view null and throws a RuntimeException. For
     * example, make(ctx, text, d, (byte) 3) fails before any Toast exists.
     */
    private CustomToast(Context context, CharSequence contentStr, int duration, byte type) {
        View view = null;
        switch (type) {
            case ROUND_RECT:
                view = LayoutInflater.from(context).inflate(R.layout.custom_toast_round_rect, null);
                break;
            case RECT:
                view = LayoutInflater.from(context).inflate(R.layout.custom_toast_rect, null);
                break;
        }
        if (view == null) {
            throw new RuntimeException("toast type is invalid.");
        }

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        TextView contentTv = view.findViewById(R.id.content);
        contentTv.setText(contentStr);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
    }

    // 圆角矩形
    public static CustomToast makeRoundRect(Context context, CharSequence contentStr, int duration) {
        return make(context, contentStr, duration, ROUND_RECT);
    }

    public static CustomToast make(Context context, CharSequence contentStr, int duration, byte type) {
        return new CustomToast(context, contentStr, duration, type);
    }

    public Toast setGravity(int gravity, int xOffset, int yOffset) {
        if (toast != null) {
            toast.setGravity(gravity, xOffset, yOffset);
        }

        return toast;
    }
}
