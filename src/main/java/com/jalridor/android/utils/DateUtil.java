/*
 * Formats and compares timestamps kept as text in the pattern MM-dd-yyyy HH:mm:ss, which
 * getCurrentDateTime produces and the other methods parse back. Each call builds its own formatter
 * and calendar in the default time zone. A string that fails to parse is printed and turned into
 * an empty result or false.
 */
package com.jalridor.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

    public static String getCurrentDateTime() {
        Calendar c = GregorianCalendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        return df.format(c.getTime());
    }

    public static String getTime(String inputStr) {
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        try {
            Date d = df.parse(inputStr);
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(d);
            String s = "";
            // Calendar.HOUR runs from 0 to 11, so noon and midnight read as 0 and are shown as 12;
            // a parsed 13:05 gives "1:05 PM", with minutes padded to two digits.
            s += ((c.get(Calendar.HOUR) == 0) ? "12" : c.get(Calendar.HOUR)) + ":" + String.format("%1$02d", c.get(Calendar.MINUTE)) + " "
                    + ((c.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
            return s;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDate(String inputStr) {
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        String s = "";
        try {
            Date d = df.parse(inputStr);
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(d);
            // Month names are always English; day 5 of the third month gives "5 March " followed
            // by the year.
            s += c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + c.get(Calendar.YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static boolean isSameDay(String dateStr1, String dateStr2) {
        boolean isSameDay = false;
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        try {
            Date d1 = df.parse(dateStr1);
            Date d2 = df.parse(dateStr2);
            Calendar c1 = GregorianCalendar.getInstance();
            c1.setTime(d1);
            Calendar c2 = GregorianCalendar.getInstance();
            c2.setTime(d2);
            // Only the calendar day counts, so two times hours apart on the same date match.
            if (c2.get(Calendar.YEAR) == c1.get(Calendar.YEAR) && c2.get(Calendar.MONTH) == c1.get(Calendar.MONTH) &&
                    c2.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH)) {
                isSameDay = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isSameDay;
    }
}
