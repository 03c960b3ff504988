/*
 * Remembers which string resources a TextView shows so they can be reloaded in the new language
 * when LanguageManager reports a change. attach reads the android:text and android:hint resource
 * references from the layout attributes and registers itself as a listener. setTextResId and
 * setText keep the remembered text id in step with what the view currently shows.
 */
package com.uc.vadda.language;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocalizedText implements LanguageListener {
    private TextView textView;
    private Context context;
    private int textResId;
    private int hintResId;
    private int arrayResId;
    private int arrayIndex;

    public void attach(TextView textView, AttributeSet attrs) {
        this.textView = textView;
        this.context = textView.getContext();

        if (attrs != null) {
            // XML resource references come in as "@<id>"
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if (text != null && text.length() >= 2) {
                try {
                    // A literal value such as "OK" makes parseInt throw, which leaves textResId at
                    // 0, so that text is never reloaded.
                    textResId = Integer.parseInt(text.substring(1));
                } catch (NumberFormatException e) {
                }
            }

            String hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
            if (hint != null && hint.length() >= 2) {
                try {
                    hintResId = Integer.parseInt(hint.substring(1));
                } catch (NumberFormatException e) {
                }
            }
        }
        LanguageManager.getInstance().addListener(this);
    }

    public void setTextResId(int resId) {
        textResId = resId;
        textView.setText(resId);
    }

    public void setText(String text) {
        // Clearing the id stops a later language change from replacing this literal text.
        textResId = 0;
        textView.setText(text);
    }

    @Override
    public void onLanguageChanged() {
        // Any failure, such as a missing resource or an array index out of range, is swallowed,
        // and the view keeps its current text.
        try {
            // A text resource id takes priority over the array entry; the hint is handled
            // separately below.
            if (textResId > 0) {
                textView.setText(textResId);
            } else if (arrayResId > 0) {
                Resources resources = context.getResources();
                String[] array = resources.getStringArray(arrayResId);
                textView.setText(array[arrayIndex]);
            }

            if (hintResId > 0) {
                textView.setHint(hintResId);
            }
        } catch (Exception e) {
        }
    }
}
