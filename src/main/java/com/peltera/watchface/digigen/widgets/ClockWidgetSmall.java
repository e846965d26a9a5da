/*
 * Home-screen widget provider that records in shared preferences, under isSmallWidgetActive,
 * whether this widget is placed, and starts or stops background services to match. On enable it
 * starts the refresh service and, if isWeatherSwitch is true (false when missing), the weather
 * service, then redraws the widgets. On disable it clears the flag and stops weather work unless
 * Utils.isFaceActive returns true. Updates set the flag again and redraw.
 */
package com.peltera.watchface.digigen.widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.digigen.utils.PelteraData;
import com.peltera.watchface.digigen.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
    // log tag
    private final String TAG = "ClockWidgetSmall";

    static final String UPDATE_TIME = "com.peltera.watchface.digigen.WIDGET_UPDATE";

    // Shared Preferences references
    private static SharedPreferences sharedPrefs;
    /**
     * Static and shared across instances; each callback reopens the preferences and reassigns it.
     */
    private static SharedPreferences.Editor prefEditor;
    private final String SHARED_PREF_NAME = "DigiGen_Prefs";

    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");

        super.onEnabled(context);

        // Preferences
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // Committed before updateWidgets runs, so that call already sees this widget as active.
        prefEditor.putBoolean("isSmallWidgetActive", true ).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");

        Utils.refreshServiceAction(context, "Start");

        if(sharedPrefs.getBoolean("isWeatherSwitch", false))
        {
            // The window is half an hour plus 900,000 ms, giving 2,700,000 ms or 45 minutes, the
            // same value onDisabled uses.
            long timeToStart = Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HALF_HOUR + 900000);
            Utils.weatherServiceAction(context, "Start", timeToStart);
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");

        super.onDisabled(context);

        // Get reference to SharedPreferences
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");

        Utils.refreshServiceAction(context.getApplicationContext(), "");

        // Weather work is stopped only here, and only when isFaceActive returns false; the cleared
        // flag is written before this check.
        if(!Utils.isFaceActive(sharedPrefs))
        {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_HALF_HOUR + 900000));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d(TAG, "onUpdate()");

        // Get reference to SharedPreferences
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // Each update writes true again, so the flag holds while the widget receives updates even
        // without a fresh onEnabled.
        prefEditor.putBoolean("isSmallWidgetActive", true ).commit();

        Utils.updateWidgets(context, sharedPrefs);

    }

}
