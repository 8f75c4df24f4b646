/*
 * Compares dates by calendar day and formats them with the device's locale time and date formats
 * for a given time zone.
 */
package util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    public static boolean isSameDay(Date a, Date b) {
        // Both calendars use the default time zone, so two instants count as the same day only in
        // that zone; the year check keeps, for example, day 5 of two different years apart.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The clock time in the device's time format.
     */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // Setting the zone on the returned format makes the output show that zone's wall-clock
        // time, not the device's.
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * The day in the device's date format.
     */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
