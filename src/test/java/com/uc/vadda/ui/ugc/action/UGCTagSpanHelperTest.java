/*
 * Checks UGCTagSpanHelper.parseTags on a caption with two hashtags, each given as a hashtag
 * entity. The expected string puts "|" before each segment's text: plain text keeps its trailing
 * space, each tag becomes its own segment, and the space after a tag belongs to neither, so
 * "#dance with" yields "|#dance|with".
 */
package com.uc.vadda.ui.ugc.action;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.ui.ugc.UGCSearchEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Video detail caption: the hashtags of a title become tag segments in caption order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UGCTagSpanHelperTest {
    @Test
    public void textBetweenTwoTagsStaysBetweenThem() {
        List<UGCTextSegment> segments = UGCTagSpanHelper.parseTags("Bhangra #dance with friends #food tonight",
                Arrays.asList(new UGCSearchEntity("hashtag", "#dance", "3001", 0, 0),
                        new UGCSearchEntity("hashtag", "#food", "3002", 0, 0)));
        StringBuilder texts = new StringBuilder();
        for (UGCTextSegment segment : segments) {
            texts.append('|').append(segment.text);
        }
        assertEquals("|Bhangra |#dance|with friends |#food|tonight", texts.toString());
    }
}
