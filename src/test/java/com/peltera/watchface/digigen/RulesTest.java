/*
 * Checks pure helpers shared by the face and the weather: DateFormatter's strings for a line
 * count, a style index and a short flag; the mapping of condition ids to the face's numbers;
 * Fahrenheit to Celsius rounding; and word capitalisation. Expected dates are formatted from the
 * current moment in the default locale.
 */
package com.peltera.watchface.digigen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peltera.watchface.digigen.utils.DateFormatter;
import com.peltera.watchface.digigen.watchface.ConverterUtil;
import com.peltera.watchface.digigen.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.digigen.weather.OpenWeather.StringFormater;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/**
 * The plain rules that the face and the weather rest on.
 */
public class RulesTest {

    /**
     * Expected text uses the same pattern letters and locale as the code under test, so the checks
     * hold on any day and in any language.
     */
    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    @Test
    public void dateFormatsOrderWeekdayMonthAndDay() {
        // With one line, styles 0 to 3 give four orders of weekday, day and month. Passing true as
        // the third argument switches to abbreviated names.
        assertEquals(today("EEEE d MMMM"), new DateFormatter(1, 0, false).getDateStringArray()[0]);
        assertEquals(today("EEEE MMMM d"), new DateFormatter(1, 1, false).getDateStringArray()[0]);
        assertEquals(today("EEEE, MMMM d"), new DateFormatter(1, 2, false).getDateStringArray()[0]);
        assertEquals(today("d MMMM EEEE"), new DateFormatter(1, 3, false).getDateStringArray()[0]);
        assertEquals(today("EEE, MMM d"), new DateFormatter(1, 2, true).getDateStringArray()[0]);
        // With two lines, style 2 breaks after its comma: the weekday goes on the first line, and
        // month and day on the second.
        assertArrayEquals(new String[]{today("EEEE,"), today("MMMM d")},
                new DateFormatter(2, 2, false).getDateStringArray());
    }

    @Test
    public void unknownDateFormatGivesNull() {
        // Styles outside 0 to 3, on either side, leave the line null instead of falling back to
        // another style.
        assertNull(new DateFormatter(1, 4, false).getDateStringArray()[0]);
        assertNull(new DateFormatter(1, -1, false).getDateStringArray()[0]);
    }

    @Test
    public void conditionRangesAreInclusiveAndGapsFallBack() {
        // Range ends are checked on both sides. For example, 232 gives 4 but 233 gives 3200, which
        // is the value for ids in no range, 0 and negatives included.
        int[][] expected = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {501, 11}, {502, 12}, {504, 12},
                {511, 10}, {520, 11}, {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41},
                {611, 8}, {612, 8}, {615, 5}, {620, 5}, {621, 10}, {622, 10}, {701, 15}, {771, 15},
                {781, 2}, {800, 32}, {801, 44}, {804, 44}, {900, 2}, {902, 2}, {903, 25}, {904, 36},
                {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20}, {956, 24}, {959, 24}, {960, 37},
                {961, 2}, {962, 2},
                {199, 3200}, {233, 3200}, {299, 3200}, {613, 3200}, {614, 3200}, {805, 3200},
                {963, 3200}, {0, 3200}, {-1, 3200},
        };
        for (int[] pair : expected) {
            assertEquals("id " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }

    @Test
    public void fahrenheitToCelsiusRounds() {
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        assertEquals(100, ConverterUtil.convertFahrenheitToCelsius(212));
        // 0 °F is -17.8 °C and rounds to -18, not -17. 70 °F is 21.1 °C and gives 21.
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(21, ConverterUtil.convertFahrenheitToCelsius(70));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void capitalizeEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("light rain"));
        // The rest of each word is lowered, so hEAVY becomes Heavy. Runs of spaces and the empty
        // string pass through unchanged.
        assertEquals("Heavy Intensity Rain", StringFormater.capitalize("hEAVY intensity RAIN"));
        assertEquals("Clear", StringFormater.capitalize("clear"));
        assertEquals("", StringFormater.capitalize(""));
        assertEquals("Light  Rain", StringFormater.capitalize("light  rain"));
    }
}
