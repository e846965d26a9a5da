package com.peltera.watchface.digigen.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.digigen.R;
import com.peltera.watchface.digigen.services.RefreshService;
import com.peltera.watchface.digigen.watchface.DrawWatchFace;
import com.peltera.watchface.digigen.weather.OpenWeather.WeatherService;
import com.peltera.watchface.digigen.widgets.ClockWidgetLarge;
import com.peltera.watchface.digigen.widgets.ClockWidgetSmall;

public class Utils {

    private static final String SHARED_PREF_NAME = "DigiGen_Prefs";

    // 45 minutes, the interval that the widget providers and the wallpaper measure from
    // weatherLastChecked
    public static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR + 900000;

    /**
     * Decodes the drawable and scales it to the given width, keeping its proportions.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float width) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        int height = Math.round(width * bitmap.getHeight() / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
    }

    /**
     * Draws the face into every placed widget of each kind whose flag is set.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, R.dimen.large_widget_face_size);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, R.dimen.small_widget_face_size);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int faceSizeId) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true,
                context.getResources().getDimensionPixelSize(faceSizeId));
        drawWatchFace.createWatchWidget();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(
                appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * True while a widget or the live wallpaper shows the face.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false)
                || sharedPrefs.getBoolean("isLiveWallpaperActive", false);
    }

    /**
     * "Start" starts the refresh service; any other action stops it unless a face is still active.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * Milliseconds until the time stored under key plus interval; 0 once that has passed or when
     * nothing is stored.
     */
    public static long timeToCheck(PelteraData pelteraData, String key, long interval) {
        long remaining = pelteraData.getLong(key, 0) + interval - System.currentTimeMillis();
        return Math.max(remaining, 0);
    }

    /**
     * "Start" sets the repeating alarm that starts the weather service, first after delay;
     * "Stop" stops the service.
     */
    public static void weatherServiceAction(Context context, String action, long delay) {
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay,
                    WEATHER_INTERVAL, getWeatherIntent(context));
        } else if (action.equals("Stop")) {
            context.stopService(new Intent(context, WeatherService.class));
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWeatherIntent(context));
    }

    private static PendingIntent getWeatherIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
