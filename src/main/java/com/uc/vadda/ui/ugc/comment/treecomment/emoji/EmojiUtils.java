/*
 * Scans text for bracketed letter codes with one regex and checks each match against EmojiTable.
 * The contains methods stop at the first known code, the count methods tally known codes per
 * table, and toEmojiSpannable overlays each known code with a bitmap sized to the text.
 * getScreenHeightGap separately measures how far the physical display height exceeds the height
 * DeviceUtils reports.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;

import com.uc.vadda.util.DeviceUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {
    /**
     * Only ASCII letters between brackets match, so a code with digits or spaces, or an empty
     * "[]", is never looked up.
     */
    private static Pattern EMOJI_PATTERN = Pattern.compile("\\[[a-zA-Z]+\\]");

    /**
     * 是否包含 emoji 表内定义过的 emoji
     *
     * @param text 文本内容
     * @return 是否包含 emoji 表内定义过的 emoji
     */
    public static boolean containsEmoji(String text) {
        final Matcher matcher = EMOJI_PATTERN.matcher(text);
        // Bracketed words that are not table keys, such as "[abc]", are skipped; the scan returns
        // true only once some match is a key.
        while (matcher.find()) {
            String emoji = matcher.group();
            if (EmojiTable.getEmojiResId(emoji) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否包含 Unicode emoji
     *
     * @param text 文本内容
     * @return 是否包含 Unicode emoji 表内定义过的 emoji
     */
    public static boolean containsUnicodeEmoji(String text) {
        final Matcher matcher = EMOJI_PATTERN.matcher(text);
        while (matcher.find()) {
            String emoji = matcher.group();
            final Integer resId = EmojiTable.getUnicodeEmojis().get(emoji);

            if (resId != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIplEmoji(String text) {
        final Matcher matcher = EMOJI_PATTERN.matcher(text);
        while (matcher.find()) {
            String emoji = matcher.group();
            final Integer resId = EmojiTable.getIplEmojis().get(emoji);

            if (resId != null) {
                return true;
            }
        }
        return false;
    }

    public static SpannableString toEmojiSpannable(Context context, float textSize, String text) {
        final SpannableString spannable = new SpannableString(text);
        final Resources resources = context.getResources();
        // The span leaves the code's characters in the text, so getText still returns the bracket
        // codes while the image covers them.
        final Matcher matcher = EMOJI_PATTERN.matcher(spannable);
        while (matcher.find()) {
            String emoji = matcher.group();
            int start = matcher.start();
            final Integer resId = EmojiTable.getEmojiResId(emoji);
            if (resId != null) {
                // Slightly larger than the text: e.g. a 40.5 px size truncates to 40 and gives 40
                // * 6 / 5 = 48 px squares.
                final int size = ((int) textSize) * 6 / 5;
                // The bitmap is decoded and scaled anew for each match, so repeated codes each get
                // their own bitmap.
                final Bitmap src = BitmapFactory.decodeResource(resources, resId);
                Bitmap bitmap = Bitmap.createScaledBitmap(src, size, size, true);
                spannable.setSpan(new ImageSpan(context, bitmap), start, start + emoji.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public static Map<String, Integer> countUnicodeEmojis(String text) {
        Map<String, Integer> map = new HashMap<>();
        final Matcher matcher = EMOJI_PATTERN.matcher(text);
        while (matcher.find()) {
            String emoji = matcher.group();
            final Integer resId = EmojiTable.getUnicodeEmojis().get(emoji);

            if (resId != null) {
                // E.g. "[cry][cry][CSK]" gives {"[cry]"=2} here, since only unicode codes are
                // counted; countIplEmojis would give {"[CSK]"=1}.
                if (map.containsKey(emoji)) {
                    map.put(emoji, map.get(emoji) + 1);
                } else {
                    map.put(emoji, 1);
                }
            }
        }
        return map;
    }

    public static Map<String, Integer> countIplEmojis(String text) {
        Map<String, Integer> map = new HashMap<>();
        final Matcher matcher = EMOJI_PATTERN.matcher(text);
        while (matcher.find()) {
            String emoji = matcher.group();
            final Integer resId = EmojiTable.getIplEmojis().get(emoji);

            if (resId != null) {
                if (map.containsKey(emoji)) {
                    map.put(emoji, map.get(emoji) + 1);
                } else {
                    map.put(emoji, 1);
                }
            }
        }
        return map;
    }

    static int getScreenHeightGap(Activity activity) {
        int totalScreenHeight = 0;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            // getRealMetrics is reached by reflection. If the lookup or the call throws, the total
            // stays 0 and the method returns 0.
            Class<?> cls = Class.forName("android.view.Display");
            Method get = cls.getMethod("getRealMetrics", DisplayMetrics.class);
            get.invoke(display, dm);
            totalScreenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 真实屏幕高度与可用高度之差
        int heightDifference = 0;
        // On the brand and SDK combinations in isLegacyDevice, the gap is reported as 0 whatever
        // the real metrics say.
        if (totalScreenHeight > 0 && !isLegacyDevice()) {
            heightDifference = totalScreenHeight - DeviceUtils.getScreenHeight(activity);
        }
        return heightDifference;
    }

    private static boolean isLegacyDevice() {
        // Brand names are compared case-sensitively with Build.BRAND.
        return (Build.BRAND.equals("Huawei") && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                || (Build.BRAND.equals("google") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                || (Build.BRAND.equals("Sony") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }
}
