/*
 * Plays the launcher and the system around the app under Robolectric. It binds widget ids and
 * sends provider intents in launcher order, reads back the bitmap a widget received, and sets a
 * permitted location. It fires the scheduled weather alarm and runs the WeatherService that alarm
 * targets, and it drives a wallpaper engine through create, surface and visibility. Waits sleep
 * real time while idling the main looper, because WeatherService works on a background thread and
 * finishes with stopSelf in onPostExecute.
 */
package com.peltera.watchface.digigen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.digigen.wallpaper.WatchWallpaperService;
import com.peltera.watchface.digigen.weather.OpenWeather.WeatherService;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part, with Robolectric as the phone: a home screen that places and removes widgets
 * and shows what they were given, and the system that fires the weather alarm.
 */
public class HomeScreen {

    public final Application context = RuntimeEnvironment.getApplication();
    public final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    public void place(Class<? extends AppWidgetProvider> providerClass, int widgetId) throws Exception {
        ComponentName provider = new ComponentName(context, providerClass);
        // Checked before binding, so only the first widget of a provider gets ENABLED, as a
        // launcher sends it.
        boolean first = appWidgetManager.getAppWidgetIds(provider).length == 0;
        shadowOf(appWidgetManager).bindAppWidgetId(widgetId, provider);

        // A fresh provider instance for each intent, the way the system delivers broadcasts.
        AppWidgetProvider receiver = providerClass.getDeclaredConstructor().newInstance();
        if (first) {
            receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        // The UPDATE lists only the new id.
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    /**
     * Removes the last widget of that kind.
     */
    public void removeLast(Class<? extends AppWidgetProvider> providerClass, int widgetId) throws Exception {
        AppWidgetProvider receiver = providerClass.getDeclaredConstructor().newInstance();
        // DELETED comes before DISABLED. DISABLED is sent unconditionally, which is why the caller
        // must pass the last widget of that kind.
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        receiver.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    public Bitmap shown(int widgetId) {
        // The cast needs the view inflated for the widget to be an ImageView. Otherwise it throws
        // ClassCastException.
        ImageView imageView = (ImageView) shadowOf(appWidgetManager).getViewFor(widgetId);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * The phone is at that place, and the app may know it.
     */
    public void moveTo(double lat, double lon) {
        // Granted first, because getLastLocation returns null without the coarse location
        // permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current time so it is the newest fix among the providers.
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) context.getSystemService(Application.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so the network provider must be on for
        // its fix to be found.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Application.ALARM_SERVICE));
    }

    /**
     * Fires the weather alarm, starts the service it asks for and waits until the service is done.
     */
    public void fireWeatherAlarm() throws Exception {
        // Reads the next scheduled alarm without removing it, so its PendingIntent can be checked
        // after firing.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Fails fast if the next alarm does not start the weather service.
        if (!intent.getComponent().getClassName().equals(WeatherService.class.getName())) {
            throw new AssertionError("the alarm starts " + intent.getComponent());
        }
        // startId 1 is the id that WeatherTask later passes to stopSelf.
        ServiceController<WeatherService> controller =
                Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        waitUntilStopped(controller.get());
    }

    /**
     * Chooses the live wallpaper and shows it on the holder's surface.
     */
    public WallpaperService.Engine showWallpaper(BitmapSurfaceHolder holder) {
        // Same order as the system: engine created, surface created, then visible. The visible
        // call draws the first frame.
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class)
                .create().get().onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        return engine;
    }

    public static void waitUntilStopped(Service service) throws InterruptedException {
        // Polls for at most 500 rounds of 20 ms, about 10 s. Each round idles the main looper so
        // onPostExecute can run. On timeout it returns without failing, leaving the check to the
        // caller.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void save(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory, and writing fails if target/ does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
