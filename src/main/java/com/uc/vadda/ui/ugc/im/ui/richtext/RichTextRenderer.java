/*
 * Turns chat text into a spannable with emoji images and coloured, clickable URLs, and installs
 * link click handling only when a link was found.
 */
package com.uc.vadda.ui.ugc.im.ui.richtext;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiUtils;

import java.util.regex.Matcher;

/**
 * Shows chat text with its emoji and with web links as clickable spans in linkColor.
 */
public class RichTextRenderer {

    public static void render(TextView view, String content, int linkColor) {
        // Null or empty content clears the view, so a recycled row keeps no old text.
        if (TextUtils.isEmpty(content)) {
            view.setText("");
            return;
        }
        SpannableString text = EmojiUtils.toEmojiSpannable(view.getContext(), view.getTextSize(), content);
        if (text == null) {
            // Falls back to plain text when the emoji conversion gives nothing.
            text = new SpannableString(content);
        }
        boolean linked = false;
        // Matches run on content, and their offsets index straight into text.
        Matcher m = Patterns.WEB_URL.matcher(content);
        while (m.find()) {
            String url = m.group();
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            text.setSpan(new CustomURLSpan(url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(linkColor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            linked = true;
        }
        view.setText(text);
        if (linked) {
            view.setMovementMethod(LinkClickMovementMethod.getInstance());
        }
    }
}
