package com.peltera.watchface.digigen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.digigen.widgets.ClockWidgetLarge;
import com.peltera.watchface.digigen.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;

import openweather.OpenWeatherStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as the phone and saves what it shows under target/: the launcher
 * screen twice, a few seconds apart; both widgets; the large widget after a weather update from the
 * OpenWeather stand-in; the live wallpaper. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        HomeScreen homeScreen = new HomeScreen();
        Context context = homeScreen.context;
        SharedPreferences sharedPrefs = context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE);

        // the launcher screen
        ActivityController<MainActivity> controller = MainActivityTest.open();
        HomeScreen.save(MainActivityTest.shown(controller), "preview-1.png");
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        HomeScreen.save(MainActivityTest.shown(controller), "preview-2.png");
        controller.pause().stop().destroy();

        // both widgets, with weather from the stand-in at the phone's place
        HttpServer server = OpenWeatherStub.start(Paths.get("stubs/openweather/readings.csv"), 0);
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isPhonePercent", true)
                .putString("weatherApiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather")
                .commit();
        homeScreen.place(ClockWidgetLarge.class, 1);
        homeScreen.place(ClockWidgetSmall.class, 2);
        HomeScreen.save(homeScreen.shown(1), "widget-large.png");
        HomeScreen.save(homeScreen.shown(2), "widget-small.png");

        homeScreen.moveTo(59.9, 10.7);
        homeScreen.fireWeatherAlarm();
        server.stop(0);
        HomeScreen.save(homeScreen.shown(1), "widget-weather.png");

        // the live wallpaper on a phone-sized surface
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(720, 1280);
        WallpaperService.Engine engine = homeScreen.showWallpaper(holder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        HomeScreen.save(holder.bitmap, "wallpaper.png");
        engine.onDestroy();

        System.out.println("Saved target/preview-1.png, preview-2.png, widget-large.png, widget-small.png, "
                + "widget-weather.png and wallpaper.png");
    }
}
