/*
 * Runs the weather alarm against a local OpenWeather stub that serves two readings from a
 * temporary CSV, and checks what is stored in PelteraData and the preferences. The phone's
 * position picks the nearest reading. Failed fetches leave the stored weather and the last-check
 * time untouched. Utils.timeToCheck is also checked on its own.
 */
package com.peltera.watchface.digigen.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.peltera.watchface.digigen.HomeScreen;
import com.peltera.watchface.digigen.utils.PelteraData;
import com.peltera.watchface.digigen.utils.Utils;
import com.peltera.watchface.digigen.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import openweather.OpenWeatherStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Weather fetched from the OpenWeather stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {

    /**
     * Half an hour plus 900000 ms is 45 minutes, or 2700000 ms. This is the period that
     * timeToCheck is measured against.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_HALF_HOUR + 900000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HomeScreen homeScreen;
    private SharedPreferences sharedPrefs;
    private PelteraData pelteraData;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        homeScreen = new HomeScreen();
        sharedPrefs = homeScreen.context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE);
        pelteraData = new PelteraData(homeScreen.context, "data", "TEST_KEY");

        Path readings = folder.newFile("readings.csv").toPath();
        // Each row gives a name, latitude, longitude, condition id, description and a temperature
        // in kelvin.
        Files.writeString(readings, "Oslo,59.91,10.75,600,light snow,270.15\n"
                + "Lisbon,38.72,-9.14,800,clear sky,295.15\n");
        server = OpenWeatherStub.start(readings, 0);
        // The URL is built from the port the started server reports, so the app's fetch reaches
        // this stub.
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherApiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather")
                .commit();

        // The point 59.9, 10.7 is nearest the Oslo row.
        homeScreen.moveTo(59.9, 10.7);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }


    @Test
    public void alarmFetchesStoresAndShowsTheNearestReading() throws Exception {
        homeScreen.place(ClockWidgetLarge.class, 1);
        homeScreen.fireWeatherAlarm();

        // Oslo: 270.15 K is 26.6 °F, light snow is condition 600
        assertEquals(14, pelteraData.getInt("weatherCondition", -1));
        // 26.6 °F is stored rounded to 27. The display is in Celsius here, and (27 - 32) × 5 / 9 =
        // -2.8, shown as -3°.
        assertEquals(27, pelteraData.getInt("currentTemp", 0));
        // Almost the whole interval remains, so the check time was recorded just now.
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", INTERVAL) > INTERVAL - 60000);
        assertEquals("-3°", sharedPrefs.getString("temp", ""));

        sharedPrefs.edit().putBoolean("isCelciusRadio", false).commit();
        homeScreen.moveTo(38.7, -9.1);
        homeScreen.fireWeatherAlarm();
        assertEquals(32, pelteraData.getInt("weatherCondition", -1));
        // Lisbon's 295.15 K is 71.6 °F, shown as 72° now that Celsius is off. Its condition 800
        // maps to 32.
        assertEquals("72°", sharedPrefs.getString("temp", ""));
    }

    @Test
    public void failedAnswerKeepsTheStoredWeather() throws Exception {
        homeScreen.place(ClockWidgetLarge.class, 1);
        pelteraData.putInt("currentTemp", 60);
        pelteraData.putInt("weatherCondition", 44);

        server.stop(0);
        homeScreen.fireWeatherAlarm();
        assertEquals(60, pelteraData.getInt("currentTemp", 0));
        assertEquals(44, pelteraData.getInt("weatherCondition", -1));
        // With nothing listening, the fetch fails and the last-check time stays at 0, so
        // timeToCheck still reports 0.
        assertEquals(0, pelteraData.getLong("weatherLastChecked", 0));

        // an answer that is not the weather
        server = OpenWeatherStub.start(folder.newFile("empty.csv").toPath(), 0);
        // The stopped server has been replaced, so tearDown stops this new one.
        sharedPrefs.edit().putString("weatherApiUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/nothing").commit();
        homeScreen.fireWeatherAlarm();
        assertEquals(60, pelteraData.getInt("currentTemp", 0));
    }

    @Test
    public void timeToCheckCountsFromTheLastCheck() {
        assertEquals(0, Utils.timeToCheck(pelteraData, "weatherLastChecked", INTERVAL));

        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - 600000);
        long remaining = Utils.timeToCheck(pelteraData, "weatherLastChecked", INTERVAL);
        // Ten minutes after the last check, the rest of the interval remains, with up to a minute
        // allowed for the test to run.
        assertTrue(remaining <= INTERVAL - 600000 && remaining > INTERVAL - 660000);

        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - INTERVAL - 1);
        // A check older than the interval gives 0, not a negative remainder.
        assertEquals(0, Utils.timeToCheck(pelteraData, "weatherLastChecked", INTERVAL));
    }
}
