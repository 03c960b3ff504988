/*
 * Button that keeps its resource-based text and hint in the selected language by delegating to a
 * LocalizedText helper created in the constructor.
 */
package com.uc.vadda.language.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.uc.vadda.language.LocalizedText;

public class Button extends android.widget.Button {
    LocalizedText helper;

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHelper(attrs);
    }

    private void initHelper(AttributeSet attrs) {
        helper = new LocalizedText();
        helper.attach(this, attrs);
    }

    /**
     * Use this instead of setText so the id is remembered and the text is reloaded when the
     * language changes.
     */
    public void setTextById(int id) {
        helper.setTextResId(id);
    }

    /**
     * Drops any remembered id, so this text stays as given across language changes.
     */
    public void setTextWithString(String text) {
        helper.setText(text);
    }
}
