/*
 * Home-screen widget provider that keeps an isLargeWidgetActive flag in shared preferences in step
 * with whether this widget is placed, and starts or stops background work to match. Enabling
 * starts the refresh service, schedules the weather service when isWeatherSwitch is on, then
 * redraws the widgets. Disabling clears the flag and stops weather work only when
 * Utils.isFaceActive returns false. Each update sets the flag again and redraws.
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

public class ClockWidgetLarge extends AppWidgetProvider {
    // log tag
    private final String TAG = "ClockWidgetLarge";

    static final String UPDATE_TIME = "com.peltera.watchface.digigen.WIDGET_UPDATE";

    // Shared Preferences references
    private static SharedPreferences sharedPrefs;
    /**
     * Static, so every instance of this provider shares it; each callback assigns it again before
     * use, so none depends on another having run first.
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

        // commit() stores the flag synchronously, so it is already in place when updateWidgets
        // reads the same preferences below.
        prefEditor.putBoolean("isLargeWidgetActive", true ).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");

        Utils.refreshServiceAction(context, "Start");

        if(sharedPrefs.getBoolean("isWeatherSwitch", false))
        {
            Log.d(TAG, "isWeatherSwitch");
            // The window passed is 1,800,000 ms plus 900,000 ms, which is 2,700,000 ms or 45
            // minutes.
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

        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");

        Utils.refreshServiceAction(context.getApplicationContext(), "");

        // The false flag was committed before this check, which gets the same preferences object.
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

        // Setting the flag again on every update keeps it true whenever the system sends an
        // update, not only after onEnabled.
        prefEditor.putBoolean("isLargeWidgetActive", true ).commit();

        Utils.updateWidgets(context, sharedPrefs);

    }

}
