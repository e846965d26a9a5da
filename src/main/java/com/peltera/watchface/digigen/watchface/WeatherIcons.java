/*
 * Maps a condition code to one of nine drawables through a switch, grouping several codes per
 * icon. Each call decodes the chosen drawable as a new bitmap.
 */
package com.peltera.watchface.digigen.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.digigen.R;

/**
 * Icons for the condition codes that ConvertCondition gives, one per kind of weather. -1 (nothing
 * stored) and 3200 (unknown) show the no-data icon.
 */
public class WeatherIcons {

    /**
     * Nothing is cached, so every call decodes the resource again.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getWeatherIconId(condition));
    }

    private static int getWeatherIconId(int condition) {
        // Codes sharing an icon fall through together. For example, 9, 11 and 12 all return the
        // rain drawable.
        switch (condition) {
            case 2:
            case 4:
            case 37:
                return R.drawable.weather_storm;
            case 9:
            case 11:
            case 12:
                return R.drawable.weather_rain;
            case 5:
            case 8:
            case 10:
            case 17:
                return R.drawable.weather_sleet;
            case 14:
            case 16:
            case 25:
            case 41:
                return R.drawable.weather_snow;
            case 15:
            case 20:
                return R.drawable.weather_fog;
            case 24:
                return R.drawable.weather_wind;
            case 32:
            case 36:
                return R.drawable.weather_clear;
            case 44:
                return R.drawable.weather_cloudy;
            // Every code not listed, including any negative code, gets the no-data icon.
            default:
                return R.drawable.weather_no_data;
        }
    }
}
