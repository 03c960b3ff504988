/*
 * Formats epoch-millisecond timestamps for display: a timestamp on the current local day shows
 * only the clock time, and any other shows a date. isToday picks the branch by formatting both
 * instants as yyyy-MM-dd in the default time zone and comparing the strings. formatTime and
 * formatDateTime share that check and differ only in the pattern used for other days.
 */
package com.uc.vadda.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static boolean isToday(long longDate) {
        Date comparedDate = new Date();
        comparedDate.setTime(longDate);
        Date nowdate = new Date();
        if (comparedDate == null) {
            return false;
        }
        // Comparing day strings compares whole calendar days in the default zone, so 00:01 today
        // matches but 23:59 yesterday does not.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String localDay = sdf.format(nowdate);
        String comparedDay = sdf.format(comparedDate);
        if (localDay.equals(comparedDay)) {
            return true;
        }
        return false;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String formatTime(long dateTime) {
        String time;
        if (isToday(dateTime)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            time = format.format(new Date(dateTime));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            time = format.format(new Date(dateTime));
        }

        return time;
    }

    public static String formatDateTime(long dateTime) {
        String time;
        if (isToday(dateTime)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            time = format.format(new Date(dateTime));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            time = format.format(new Date(dateTime));
        }

        return time;
    }
}
