/*
 * Places and removes the large and small clock widgets through HomeScreen and checks the
 * preferences, services and alarms they drive. Placing the large widget marks it active and starts
 * RefreshService, and with weather on it schedules an alarm aimed at WeatherService. Battery and
 * minute-tick broadcasts redraw the widgets. The services stop and the alarm is cleared only when
 * the last widget is removed.
 */
package com.peltera.watchface.digigen.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.digigen.HomeScreen;
import com.peltera.watchface.digigen.services.RefreshService;
import com.peltera.watchface.digigen.weather.OpenWeather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContextWrapper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    private HomeScreen homeScreen;
    private SharedPreferences sharedPrefs;
    private ShadowContextWrapper system;

    @Before
    public void setUp() {
        homeScreen = new HomeScreen();
        sharedPrefs = homeScreen.context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE);
        system = shadowOf(homeScreen.context);
    }

    /**
     * Returns the class named by a started or stopped service intent, or null when no such intent
     * was recorded.
     */
    private static String startedClass(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void placingLargeWidgetShowsFaceAndStartsServices() throws Exception {
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isAnalogSwitch", false).commit();
        homeScreen.place(ClockWidgetLarge.class, 1);

        assertTrue(sharedPrefs.getBoolean("isLargeWidgetActive", false));
        assertEquals(RefreshService.class.getName(), startedClass(system.getNextStartedService()));
        // With isWeatherSwitch on, the next scheduled alarm's pending intent starts
        // WeatherService.
        assertEquals(WeatherService.class.getName(),
                startedClass(shadowOf(homeScreen.alarms().peekNextScheduledAlarm().operation).getSavedIntent()));

        // the 260 px face drawn 1.4 times as large, and scaled to the screen's 320 px
        Bitmap shown = homeScreen.shown(1);
        assertEquals(320, shown.getWidth());
        // Requires an exact match with the face background. The analog hands are off, so nothing
        // covers the sampled point.
        assertEquals(0xFF1C2233, shown.getPixel(190, 190));
    }

    @Test
    public void smallWidgetShowsBesideTheLarge() throws Exception {
        homeScreen.place(ClockWidgetSmall.class, 2);
        assertTrue(sharedPrefs.getBoolean("isSmallWidgetActive", false));
        assertEquals(224, homeScreen.shown(2).getWidth());

        homeScreen.place(ClockWidgetLarge.class, 1);
        assertEquals(320, homeScreen.shown(1).getWidth());
        // Placing the large widget afterwards leaves the small one at its own 224 px.
        assertEquals(224, homeScreen.shown(2).getWidth());
    }

    @Test
    public void batteryAndMinuteTicksRedrawTheWidgets() throws Exception {
        sharedPrefs.edit().putBoolean("isPhoneSwitch", true).putBoolean("isPhonePercent", true).commit();
        homeScreen.place(ClockWidgetSmall.class, 2);
        Bitmap full = homeScreen.shown(2);
        // RefreshService is created and started before the broadcasts, so they are sent while it
        // runs.
        Robolectric.buildService(RefreshService.class).create().startCommand(0, 1);

        homeScreen.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 42 of scale 100 is stored as 42%, once the main looper has run the receiver.
        assertEquals("42%", sharedPrefs.getString("phoneBattery", ""));
        Bitmap low = homeScreen.shown(2);
        assertFalse(full.sameAs(low));

        homeScreen.context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The tick must produce a new bitmap. Only identity is compared, not content, because the
        // minute shown may be unchanged.
        assertNotSame(low, homeScreen.shown(2));
    }

    @Test
    public void removingStopsServicesOnlyWhenNoFaceIsLeft() throws Exception {
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).commit();
        homeScreen.place(ClockWidgetLarge.class, 1);
        homeScreen.place(ClockWidgetSmall.class, 2);

        homeScreen.removeLast(ClockWidgetLarge.class, 1);
        assertFalse(sharedPrefs.getBoolean("isLargeWidgetActive", true));
        // While the small widget is still placed, no service is stopped and the weather alarm
        // stays scheduled.
        assertNull(system.getNextStoppedService());
        assertEquals(1, homeScreen.alarms().getScheduledAlarms().size());

        homeScreen.removeLast(ClockWidgetSmall.class, 2);
        assertFalse(sharedPrefs.getBoolean("isSmallWidgetActive", true));
        assertEquals(RefreshService.class.getName(), startedClass(system.getNextStoppedService()));
        // Removing the last widget stops RefreshService first, then WeatherService, and cancels
        // every alarm.
        assertEquals(WeatherService.class.getName(), startedClass(system.getNextStoppedService()));
        assertTrue(homeScreen.alarms().getScheduledAlarms().isEmpty());
    }
}
