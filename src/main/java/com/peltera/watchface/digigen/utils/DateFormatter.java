package com.peltera.watchface.digigen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as text, split over a number of lines. The format is the "dateFormat" preference:
 * 0 weekday day month, 1 weekday month day, 2 weekday, month day, 3 day month weekday.
 */
public class DateFormatter {

    private static final String[][] FORMATS = {
            {"EEEE", "d MMMM"},
            {"EEEE", "MMMM d"},
            {"EEEE,", "MMMM d"},
            {"d MMMM", "EEEE"},
    };

    private final int lines;
    private final int format;
    private final boolean abbreviated;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        this.format = format;
        this.abbreviated = abbreviated;
    }

    /**
     * One line holds the whole date; with more, the two parts go on the first two lines. An
     * unknown format leaves every line null.
     */
    public String[] getDateStringArray() {
        String[] dateStrings = new String[lines];
        if (format < 0 || format >= FORMATS.length) {
            return dateStrings;
        }

        Date today = new Date();
        String first = format(FORMATS[format][0], today);
        String second = format(FORMATS[format][1], today);

        if (lines == 1) {
            dateStrings[0] = first + " " + second;
        } else {
            dateStrings[0] = first;
            dateStrings[1] = second;
        }
        return dateStrings;
    }

    private String format(String pattern, Date date) {
        if (abbreviated) {
            pattern = pattern.replace("EEEE", "EEE").replace("MMMM", "MMM");
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
