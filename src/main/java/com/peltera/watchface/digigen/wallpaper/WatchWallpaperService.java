/*
 * Runs the face as a live wallpaper. The engine marks itself active in the preferences, starts the
 * weather alarm when weather is on, and draws frames with a Runnable on the main looper that posts
 * itself again after each frame. Visibility starts and stops that loop, and surface or engine
 * teardown stops it too. onDestroy clears the active flag, so Utils.isFaceActive stops counting
 * the wallpaper.
 */
package com.peltera.watchface.digigen.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.peltera.watchface.digigen.utils.PelteraData;
import com.peltera.watchface.digigen.utils.Utils;
import com.peltera.watchface.digigen.watchface.DrawWatchFace;

/**
 * The live wallpaper: the face inside its watch frame, redrawn every "updateTime" ms while it is
 * visible.
 */
public class WatchWallpaperService extends WallpaperService {

    /**
     * Must name the same file that Utils and RefreshService read, or isFaceActive would not see
     * the flag.
     */
    private final String SHARED_PREF_NAME = "DigiGen_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    class WatchEngine extends Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        private SharedPreferences sharedPrefs;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private boolean visible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            Context context = WatchWallpaperService.this;

            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // commit writes the flag synchronously, so it is in place before any service check
            // runs.
            sharedPrefs.edit().putBoolean("isLiveWallpaperActive", true).commit();

            if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                PelteraData pelteraData = new PelteraData(context, "data", "PLACEHOLDER_DATA_KEY");
                // Example: a check 10 minutes ago leaves 35 of the 45 minutes, so the first alarm
                // comes in 35 minutes. With nothing stored the delay is 0 and the first alarm is
                // set for now.
                Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData,
                        "weatherLastChecked", Utils.WEATHER_INTERVAL));
            }

            // The frame is drawn at 1.48 times the face, so the face takes 60% of the screen's
            // smaller side for the frame to fit across it.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Example: on a 1080 by 2340 screen the face is 648 px and the frame about 959 px,
            // which fits within 1080.
            int size = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.6f);
            drawWatchFace = new DrawWatchFace(context, null, false, size);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // drawFrame uses this holder, so the surface must be created before the first visible
            // call. HomeScreen.showWallpaper follows that order.
            surfaceHolder = holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            drawWatchFace.onVisibilityChanged(visible);
            if (visible) {
                // Draws at once, and drawFrame schedules the following frames itself.
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing visible also stops a drawFrame already underway from posting another frame.
            visible = false;
            handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            visible = false;
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.onVisibilityChanged(false);
            // After this, refreshServiceAction can stop the refresh service if no widget remains.
            sharedPrefs.edit().putBoolean("isLiveWallpaperActive", false).commit();
        }

        private void drawFrame() {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.onDraw();
                    // Receives half the canvas width, for example 540 on a 1080-px surface, after
                    // onDraw has rendered the face.
                    drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f);
                } finally {
                    // Posting in finally means the canvas is released even when drawing throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }

            // Removing first leaves at most one pending frame, so repeated visible calls never
            // speed up the loop.
            handler.removeCallbacks(drawRunnable);
            if (visible) {
                // Falls back to 30 ms when "updateTime" is unset.
                handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 30));
            }
        }
    }
}
