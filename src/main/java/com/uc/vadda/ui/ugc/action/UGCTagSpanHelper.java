/*
 * Splits a video caption into plain and tag segments and renders them as tappable text views.
 * parseTags walks the search entities in list order and cuts each matched keyword, and the text
 * before it, off the front of the caption. renderTags then prepends an @uploader segment and adds
 * one TextView per segment to a FlowLayout. Each search continues only in what is left of the
 * caption, so a keyword that appears only before an earlier entity's match stays inside plain
 * text.
 */
package com.uc.vadda.ui.ugc.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.topic.TopicLauncher;
import com.uc.vadda.widgets.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UGCTagSpanHelper {
    /**
     * Modifies the given list: the uploader segment is inserted at index 0 on every call, so
     * rendering the same list twice adds a second uploader segment. When there are no caption
     * segments, a "..." placeholder is appended after it.
     */
    public static void renderTags(final Context context, final UgcVideo video, final List<UGCTextSegment> segments, FlowLayout tagContainer) {
        tagContainer.removeAllViews();

        segments.add(0, makeAtSegment(video.getUploaderName()));
        if (segments.size() == 1)
            segments.add(makePlainSegment(""));

        for (int i = 0; i < segments.size(); i++) {
            final UGCTextSegment segment = segments.get(i);
            TextView textView = new TextView(context);
            textView.setText(segment.text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(Color.parseColor("#2c2c2c"));
            // Only the first view, the uploader segment, is bold and opens that user's profile.
            if (i == 0) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtils.openUserInfo(context, video.getUploaderUid(), "UGCVideoDetail");
                    }
                });
            }
            // Tag segments are highlighted and route taps by the tag's text. hashtag opens the
            // topic whose id is the url, and webview opens a web view with cover, url and keyword.
            // Any other text leaves the tap without effect.
            if (segment.tag != null) {
                textView.setTextColor(Color.parseColor("#FECB56"));
                textView.getPaint().setFakeBoldText(true);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ShareManager.ShareTarget.hashtag.toString().equals(segment.tag.getText())) {
                            TopicLauncher.launchTopicById(context, segment.tag.getUrl(), PageRoutes.PageName.video_detail.toString());
                        } else if (ShareManager.ShareTarget.webview.toString().equals(segment.tag.getText())) {
                            NavigationUtils.openWebView(context, segment.tag.getCover(), segment.tag.getUrl(), segment.tag.getKeyword(), true, PageRoutes.PageName.video_detail.toString());
                        }
                    }
                });
            }
            tagContainer.addView(textView);
        }
    }

    public static List<UGCTextSegment> parseTags(String caption, List<UGCSearchEntity> searchEntities) {
        List<UGCTextSegment> segments = new ArrayList<>();

        // Without entities the whole caption becomes one plain segment, or "..." when the caption
        // is empty.
        if (searchEntities == null || searchEntities.isEmpty()) {
            segments.add(makePlainSegment(caption));
            return segments;
        }

        int lastIndex = -1;
        for (int i = 0; i < searchEntities.size(); i++) {
            UGCSearchEntity searchEntity = searchEntities.get(i);
            // Empty keywords are skipped, and so is every remaining entity once the caption has
            // been consumed.
            if (TextUtils.isEmpty(searchEntity.getKeyword()) || TextUtils.isEmpty(caption)) {
                continue;
            }
            // The keyword is quoted, so it matches literally. The trailing \s* also consumes
            // spaces after the tag.
            Pattern pattern = Pattern.compile("(?i)" + escapeRegex(searchEntity.getKeyword()) + "\\s*");
            Matcher matcher = pattern.matcher(caption);
            if (matcher.find()) {
                int startIndex = matcher.start();
                int endIndex = matcher.end();

                String textBeforeTag = null;
                // lastIndex is always -1 here, so this holds exactly when the match does not start
                // at 0. Only a non-empty prefix becomes a plain segment.
                if (lastIndex < startIndex - 1 && startIndex <= caption.length()) {
                    UGCTextSegment segment = new UGCTextSegment();
                    // Example: caption "hi #a x" with keyword "#a" matches start 3, end 6. This
                    // gives a plain segment "hi ", then the tag segment "#a", and lastIndex
                    // returns to -1 because the caption is cut below.
                    segment.text = caption.substring(Math.max(0, lastIndex - 1), startIndex);
                    segments.add(segment);

                    textBeforeTag = segment.text;
                }
                UGCTextSegment segment = new UGCTextSegment();
                // The segment shows the entity's keyword rather than the caption's matched casing.
                // It also drops the trailing spaces the pattern consumed.
                segment.text = searchEntity.getKeyword();
                segment.tag = searchEntity;
                segments.add(segment);

                lastIndex = -1;

                // Removes the match, then the prefix just emitted, which sits at index 0. The next
                // entity therefore searches only the text after this tag.
                caption = matcher.replaceFirst("");
                if (!TextUtils.isEmpty(textBeforeTag)) {
                    StringBuilder builder = new StringBuilder(caption);
                    int position = caption.indexOf(textBeforeTag);
                    builder.delete(position, position + textBeforeTag.length());
                    caption = builder.toString();
                }
            }
        }
        // Whatever is left after the last tag becomes the final plain segment. A null caption with
        // entities yields an empty list.
        if (!TextUtils.isEmpty(caption)) {
            UGCTextSegment segment = new UGCTextSegment();
            segment.text = caption;
            segments.add(segment);
        }
        return segments;
    }

    private static UGCTextSegment makeAtSegment(String userName) {
        UGCTextSegment segment = new UGCTextSegment();
        segment.tag = null;
        segment.text = "@" + userName + ":";
        return segment;
    }

    private static UGCTextSegment makePlainSegment(String text) {
        UGCTextSegment segment = new UGCTextSegment();
        segment.tag = null;
        segment.text = TextUtils.isEmpty(text) ? "..." : text;
        return segment;
    }

    private static String escapeRegex(String regex) {
        if (TextUtils.isEmpty(regex)) {
            return "";
        }
        return Pattern.quote(regex);
    }
}
