/*
 * Robolectric tests of the launcher preview. The first checks that the preview redraws while
 * resumed and freezes while paused, and that exactly one time-zone receiver exists while resumed
 * and none while paused. The second checks that the digital time follows time-zone broadcasts
 * until a zone is stored under "digitalTimeZoneSelectedId". Both sleep real time and idle the
 * looper together.
 */
package com.peltera.watchface.digigen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode renders real pixels, so bitmaps can be compared and single pixels read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The tests change the JVM-wide default zone, so it is captured here and restored after each
     * test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Opens the launcher screen and waits for the face's setup to finish on its background thread.
     */
    static ActivityController<MainActivity> open() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to about 10 s until the setup task has given the ImageView a drawable.
        for (int i = 0; i < 500 && preview(controller).getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    static ImageView preview(ActivityController<MainActivity> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (ImageView) content.getChildAt(0);
    }

    static Bitmap shown(ActivityController<MainActivity> controller) {
        Bitmap bitmap = ((BitmapDrawable) preview(controller).getDrawable()).getBitmap();
        // The copy keeps a snapshot that later redraws cannot alter, so sameAs compares two
        // moments.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    // the face reads the real clock, the refresh runs on Robolectric's
    private static void idle(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
        // Both the real clock and the looper's clock move by the same span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static long timeZoneReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)).count();
    }

    // the digital time, without the seconds beside it
    private static Bitmap digitalTime(ActivityController<MainActivity> controller) {
        // Crops a 100 by 40 region starting at (116, 200) from the preview.
        return Bitmap.createBitmap(shown(controller), 116, 200, 100, 40);
    }

    @Test
    public void previewRedrawsTheFaceAndResumesOnce() throws Exception {
        // without the hands, so that the background shows where it is looked at
        RuntimeEnvironment.getApplication().getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isAnalogSwitch", false).commit();
        ActivityController<MainActivity> controller = open();
        Bitmap first = shown(controller);
        assertEquals(320, first.getWidth());
        assertEquals(0xFF1C2233, first.getPixel(230, 120));

        // After 1.1 s at least one second has ticked, so the redrawn preview must differ.
        idle(1100);
        assertFalse(first.sameAs(shown(controller)));
        assertEquals(1, timeZoneReceivers());

        controller.pause();
        // Pausing must unregister the time-zone receiver.
        assertEquals(0, timeZoneReceivers());
        Bitmap paused = shown(controller);
        idle(1100);
        // While paused no refresh runs, so the preview stays the same across 1.1 s.
        assertTrue(paused.sameAs(shown(controller)));

        controller.resume();
        idle(1100);
        // Exactly one receiver after resuming, so resume registers again without leaving a
        // duplicate.
        assertEquals(1, timeZoneReceivers());
        assertFalse(paused.sameAs(shown(controller)));
    }

    @Test
    public void digitalTimeFollowsTimeZoneBroadcastsUnlessAZoneIsChosen() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isAnalogSwitch", false).commit();
        ActivityController<MainActivity> controller = open();
        Bitmap utc = digitalTime(controller);
        assertNotNull(utc);

        // the system moves to UTC+9 and tells the apps
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        idle(100);
        // UTC+9 shifts the hour, so the crop must change.
        assertFalse(utc.sameAs(digitalTime(controller)));

        // a chosen zone stays
        context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE).edit()
                .putString("digitalTimeZoneSelectedId", "Asia/Tokyo").commit();
        // Snapshot taken after the zone is stored but before the zone broadcast.
        Bitmap tokyo = digitalTime(controller);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"));
        idle(100);
        // Neither the new default zone nor the broadcast may move the time away from the stored
        // zone.
        assertTrue(tokyo.sameAs(digitalTime(controller)));
    }
}
