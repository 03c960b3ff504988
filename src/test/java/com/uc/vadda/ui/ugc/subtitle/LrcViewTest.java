/*
 * Checks LrcView's parsing of timed lyric lines and its lookup of the line sung at a given time.
 */
package com.uc.vadda.ui.ugc.subtitle;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Duet lyrics: time tags, repeated tags, headers and the line shown at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LrcViewTest {
    @Test
    public void parsesTagsAndPicksTheLineSungAtATime() {
        // Five inputs give four lines. The header and the untagged line are dropped, and chorus's
        // two tags make rows at 3250 and 7000, with bridge at 5500 between them.
        List<LrcView.Line> lines = LrcView.parse(Arrays.asList(
                "[ar:someone]", "[00:01.50]first", "[00:03.250][00:07]chorus", "no tag", "[00:05.5]bridge"));
        assertEquals(4, lines.size());
        assertEquals(1500, lines.get(0).timeMs);
        assertEquals(3250, lines.get(1).timeMs);
        assertEquals(5500, lines.get(2).timeMs);
        // lineAt gives the latest line at or before the time, and an empty string before the
        // first. For example, 3000 falls after 1500 but before 3250, so it returns "first".
        assertEquals("", LrcView.lineAt(lines, 1499));
        assertEquals("first", LrcView.lineAt(lines, 3000));
        assertEquals("bridge", LrcView.lineAt(lines, 6999));
        assertEquals("chorus", LrcView.lineAt(lines, 7000));
    }
}
