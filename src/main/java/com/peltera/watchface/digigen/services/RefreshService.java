/*
 * Keeps one receiver registered for minute ticks and battery changes for as long as the service
 * lives. Each broadcast redraws the widgets through Utils.updateWidgets. A battery broadcast first
 * stores the new percent, so that redraw already sees it. onCreate registers the receiver and
 * onDestroy unregisters it, so they pair up. Starting the service again only returns START_STICKY.
 */
package com.peltera.watchface.digigen.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.digigen.utils.Utils;

/**
 * While it runs, keeps the "phoneBattery" preference in step with the phone's battery broadcasts
 * and redraws the widgets every minute and on each battery change.
 */
public class RefreshService extends Service {

    /**
     * The same file name appears in Utils and the wallpaper, so the widget flags that
     * updateWidgets checks are read from this file.
     */
    private final String SHARED_PREF_NAME = "DigiGen_Prefs";

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Both extras fall back to 100 when absent. For example, level 57 with scale 100
                // stores "57%", and level 3 with scale 4 stores "75%".
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Stored as a percent string, the form getBatteryPercent reads
                sharedPrefs.edit().putString("phoneBattery", Math.round(level * 100f / scale) + "%").commit();
            }

            // Runs for every broadcast, so a minute tick redraws the widgets even when the battery
            // has not changed.
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_TIME_TICK reaches only receivers registered at run time. Battery changes are a
        // sticky broadcast, so the current level arrives soon after registering.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound.
        return null;
    }
}
