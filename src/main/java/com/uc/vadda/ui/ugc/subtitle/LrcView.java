/*
 * Parses LRC text into time-sorted Line entries, and load swaps them in from a worker thread. On
 * each updateTime call, the view shows the entry that lineAt picks for that time. parse and lineAt
 * are static and pure, so they work on any list. The view holds only the current list, which is
 * replaced whole rather than changed in place.
 */
package com.uc.vadda.ui.ugc.subtitle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the line of an LRC lyrics file that is sung at the recording's current time. Lines look
 * like "[01:02.50]text"; a line may carry several time tags, and lines without one (such as
 * "[ar:...]" headers) are skipped.
 */
public class LrcView extends TextView {
    public interface LoadListener {
        void onLoaded();
    }

    /**
     * Minutes and seconds take any number of digits, and the optional fraction follows a dot or a
     * colon.
     */
    private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread assigns it and the main thread reads it.
     */
    private volatile List<Line> lines = new ArrayList<>();

    public static class Line implements Comparable<Line> {
        public final long timeMs;
        public final String text;

        Line(long timeMs, String text) {
            this.timeMs = timeMs;
            this.text = text;
        }

        @Override
        public int compareTo(Line other) {
            // Ordered by time only; lines with equal times compare equal.
            return timeMs < other.timeMs ? -1 : timeMs == other.timeMs ? 0 : 1;
        }
    }

    public LrcView(Context context) {
        super(context);
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The timed lines of LRC text, sorted by time. Fractions of a second count as hundredths
     * with two digits and as thousandths with three.
     */
    public static List<Line> parse(List<String> rawLines) {
        List<Line> result = new ArrayList<>();
        for (String raw : rawLines) {
            Matcher m = TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Tags count only while they follow each other from the start of the line. The first
            // gap or text ends the run, so a tag inside the text stays part of it. Example:
            // "[00:01.5][00:03.25]hi" gives 1500 ms and 3250 ms, both with the text "hi".
            while (m.find() && m.start() == end) {
                long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
                String fraction = m.group(3);
                if (fraction != null) {
                    ms += fraction.length() == 3 ? Long.parseLong(fraction)
                            : Long.parseLong(fraction) * (fraction.length() == 1 ? 100 : 10);
                }
                times.add(ms);
                end = m.end();
            }
            // A line with no leading tag adds nothing, which is how headers and plain text drop
            // out.
            String text = raw.substring(end).trim();
            for (long t : times) {
                result.add(new Line(t, text));
            }
        }
        // Collections.sort is stable, so entries with equal times keep their file order, and
        // lineAt shows the later one.
        Collections.sort(result);
        return result;
    }

    /**
     * Reads the file on a worker thread; the listener hears the end on the main thread, with
     * hasLyrics telling whether any timed line was found.
     */
    public void load(final File file, final LoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> raw = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        raw.add(line);
                    }
                } catch (IOException e) {
                    // A read error throws away what was read, leaving no lyrics.
                    raw.clear();
                }
                lines = parse(raw);
                // The listener runs on the main thread after lines is set, so hasLyrics is already
                // current there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                });
            }
        }, "lrc-load").start();
    }

    public boolean hasLyrics() {
        return !lines.isEmpty();
    }

    /**
     * The text sung at timeMs: the last line starting at or before it, or "" before the first.
     */
    public static String lineAt(List<Line> lines, long timeMs) {
        // Expects lines sorted by time, as parse returns them. Example with "a" at 1000 ms and "b"
        // at 3000 ms: 500 gives "", both 1000 and 2999 give "a", and 5000 gives "b".
        String text = "";
        for (Line line : lines) {
            if (line.timeMs > timeMs) {
                break;
            }
            text = line.text;
        }
        return text;
    }

    public void updateTime(long timeMs) {
        // setText needs the main thread, so this must be called from it.
        setText(lineAt(lines, timeMs));
    }
}
