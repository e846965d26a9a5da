/*
 * Runs the live wallpaper on a 720 by 1280 bitmap surface and samples pixels to find where the
 * framed face lands for each placement preference. It also checks that the engine keeps drawing,
 * and that destroying it stops drawing and clears the active flag. Preferences change while the
 * engine runs, and the looper is then advanced so the wallpaper redraws.
 */
package com.peltera.watchface.digigen.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.digigen.BitmapSurfaceHolder;
import com.peltera.watchface.digigen.HomeScreen;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face is 60% of the 320 px screen side, 192 px; its frame 1.48 times that, a ring whose
 * middle is 110 px from the face's centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchWallpaperServiceTest {

    private SharedPreferences sharedPrefs;

    @Before
    public void setUp() {
        sharedPrefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE);
    }

    private static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Compares colours channel by channel within 3 and ignores alpha, so blended edge pixels still
     * match.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3;
    }

    @Test
    public void wallpaperDrawsFaceInItsFrameAtThePlacement() {
        sharedPrefs.edit().putInt("widgetImage", 2).commit();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(720, 1280);
        WallpaperService.Engine engine = new HomeScreen().showWallpaper(holder);
        assertTrue(sharedPrefs.getBoolean("isLiveWallpaperActive", false));

        // placement 2: the frame's top 2.5% down; its centre at 32 + 142
        int gold = 0xFFC9A227;
        // 174 - 110 = 64 lies on the top of the ring. The centre is face, not background, and 600
        // is below the frame, so that pixel stays black.
        assertTrue(near(gold, holder.bitmap.getPixel(360, 174 - 110)));
        assertFalse(near(Color.BLACK, holder.bitmap.getPixel(360, 174)));
        assertTrue(near(Color.BLACK, holder.bitmap.getPixel(360, 600)));

        sharedPrefs.edit().putInt("wallpaperPlacement", 3).commit();
        idle(100);
        // Placement 3 puts the frame's bottom at 845, so its centre is at 703 and the ring's top
        // at 593. The earlier ring top at 64 is no longer drawn.
        assertTrue(near(gold, holder.bitmap.getPixel(360, 845 - 142 - 110)));
        assertFalse(near(gold, holder.bitmap.getPixel(360, 64)));

        sharedPrefs.edit().putInt("wallpaperPlacement", 1).commit();
        idle(100);
        // Placement 1 puts the bottom at 1101 and the centre at 959; this samples the ring's
        // bottom at 959 + 110.
        assertTrue(near(gold, holder.bitmap.getPixel(360, 1101 - 142 + 110)));

        int frames = holder.frames;
        idle(1000);
        // More than ten frames in one second shows that the engine redraws on its own, not only
        // when a preference changes.
        assertTrue(holder.frames > frames + 10);

        engine.onDestroy();
        frames = holder.frames;
        idle(1000);
        // Once onDestroy has run, no frame is drawn however long the looper runs.
        assertEquals(frames, holder.frames);
        assertFalse(sharedPrefs.getBoolean("isLiveWallpaperActive", true));
    }
}
