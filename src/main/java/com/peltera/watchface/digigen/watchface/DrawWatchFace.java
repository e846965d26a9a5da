package com.peltera.watchface.digigen.watchface;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.digigen.R;
import com.peltera.watchface.digigen.utils.DateFormatter;
import com.peltera.watchface.digigen.utils.PelteraData;
import com.peltera.watchface.digigen.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own GoogleApiClient connection and failure listener. The callbacks only log, apart
 * from onConnected, which also clears stepsRequested; all drawing state lives in the fields below
 * and is shared by the setup, theme and draw methods.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for every Log call in this class.
     */
    private final String TAG = "DrawWatchFace";

    /**
     * Values stored under the "screenMode" preference. OUTLINE_MODE is the default wherever the
     * preference is read. GRAYSCALE_MODE and GLOW_MODE each have their own theme branch. Any other
     * value, FULL_COLOR_MODE included, falls through to the full user theme in
     * setAmbientScreenColors.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private final int GLOW_MODE = 3;
    
    private Context context;
    private ImageView imageView;
    /**
     * When true, onDraw stops pushing the bitmap into the ImageView, and setLiveWallpaper(Canvas,
     * float) composites palletBitmap onto a wallpaper canvas instead.
     */
    private boolean isLiveWallpaper = false;
    /**
     * Selects the widget path. In that path onDraw reloads weather, frame, colours and zones on
     * every call and builds widgetBitmap. The second hand, the seconds arc and the digital seconds
     * are hidden, the start-up hand sweep is skipped, and no time zone receiver is registered.
     */
    private boolean isWidget;
    /**
     * Created only in SetupTask.onPostExecute for the non-widget path. While it is null, start,
     * updateSeconds and endWatchRefresh do nothing.
     */
    private Handler mHandler;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    /**
     * Reset to the current time whenever the time zone broadcast arrives.
     */
    protected Time time;
    /**
     * analogCalendar drives the hand angles in setTime. digitalCalendar (below) drives the digital
     * time text and the date formats. Each can carry its own time zone, set in setTimeZones.
     */
    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    private Date date;
    private DateFormat dateFormat;
    private SimpleDateFormat dayOfWeekFormat;
    private int messageIncrement = 0;

    private boolean digital_mLowBitAmbient;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000L;

    /**
     * Only logs and clears stepsRequested; it requests nothing from the connected client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");

        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    private PutDataRequest requestToSend;
    private boolean stepsRequested;

    /**
     * sharedPrefs holds every user setting and live value the draw code reads (switches, colours,
     * ambient flags, battery strings, step totals, complication data). It is assigned in
     * setupEverything, so no draw or theme method may run before that.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Shared editor. Each write in this class is followed by commit(), which writes synchronously
     * before returning.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Separate store read for the weather condition and the stored current temperature.
     */
    private PelteraData pelteraData;
    /**
     * Set true by onVisibilityChanged. Until then onDraw skips the face layers but still applies
     * the mask.
     */
    private boolean isWatchfaceReady = false;
    /**
     * Guards the receiver so that repeated register or unregister calls do not register it twice
     * or unregister it when it is not registered.
     */
    private boolean isTimeZoneReceiverRegistered = false;

    /*General*/
    private String steps;
    /**
     * Ratio of the screen width to the width of the reference background drawable, set in
     * setImageScale. Every drawable is resized by it, and the hand shadow offsets use it. Example:
     * a 400 px screen with an 800 px drawable gives 0.5, so a 600 px hand image becomes 300 px.
     */
    private float scale;
    private int backgroundRotateDegree;
    private int screenMode;
    private String dateString1;

    /**
     * Name of the preferences file. getIcon also splits this string on "_" to build the prefix of
     * icon file names.
     */
    private final String SHARED_PREF_NAME = "DigiGen_Prefs";

    /**
     * Re-read from the "stepsTotal" preference each time the step complication is drawn.
     */
    private int stepsTotal = 0;
    /**
     * Initialised from pelteraData with -1 as the value for "none stored".
     */
    private int weatherCondition;
    private boolean isAbrev = false;

    /**
     * Passed to DateFormatter as its line count when the date text is built.
     */
    private int dateLines = 1;

    private String mAmString, mPmString;
    /**
     * Temperature text drawn in the step/weather slot. setupEverything seeds it, and setTemp
     * replaces it with a value from pelteraData in the chosen unit.
     */
    private String currentTemp = "-°";
    private int tempInCelcius;
    private int tempInFahrenheit;

    /**
     * Colour slot ids passed to setupOptions as its position argument. Only their distinctness
     * matters. Most slots map to a multiply filter on one or more paints. GRAYSCALE_GLOW_COLOR
     * tints backgroundBitmapPaint, which draws the background, hand shadows and plate tops.
     */
    public static final int NUMBER_COLOR = 10;
    public static final int WALLPAPER_TINT_COLOR = 14;
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int GLOW_COLOR = 6;
    public static final int GRAYSCALE_GLOW_COLOR = 18;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    public static final int TEXT_COLOR = 11;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int AMBIENT_COLOR = 9;

    /**
     * Complication slot ids, also used as keys into the layout SparseArrays. COMPLICATION_IDS
     * lists the four slots that get a position and size. PHONE and WEATHER have no layout entries
     * and appear only in getIcon file names.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH,
            COMPLICATION_STEP};

    /*Theme colors*/
    private int ambientColor;
    private int background1Color;
    private int background2Color;
    private int highlightColor;
    private int highlight2Color;
    private int glowColor;
    private int glow1Color;
    private int glow2Color;
    private int numbersColor;
    private int secondsColor;
    private int minutesColor;
    private int hoursColor;
    private int wallpaperTintColor;

    /**
     * Wraps palletBitmap. Every face layer is drawn through it, so all output shares the same
     * pixels.
     */
    private Canvas canvas;
    /**
     * While false, onDraw paints only a plain circle. scaleAllImages and setWeather clear it while
     * they rebuild bitmaps and set it back when done.
     */
    private boolean drawClock;

    /**
     * Square ARGB_8888 drawing target, screenSize on each side. The ImageView, the widget and the
     * wallpaper all show this same bitmap.
     */
    private Bitmap palletBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundTopBitmap;
    private Bitmap largeMarkersBitmap;
    private Bitmap smallMarkersBitmap;
    private Bitmap smallMarkersGlowBitmap;
    private Bitmap numbersBitmap;
    private Bitmap numbersColorBitmap;
    private Bitmap numbersColorGlowBitmap;
    private Bitmap plateBitmap;
    private Bitmap plateBottomBitmap;
    private Bitmap digitalPlateBitmap;
    private Bitmap digitalTopPlateBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap dateTopPlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    private Bitmap batteryPlateBottomBitmap;
    private Bitmap batteryPlateSingleBitmap;
    private Bitmap batteryPlateBothBitmap;
    private Bitmap batteryPlateTopBitmap;
    /**
     * Frame image laid over the face for widget and wallpaper output, chosen by the "widgetImage"
     * preference in setupWidgetImage.
     */
    private Bitmap emptyWatch;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;

    private Bitmap hourHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap hourHandColorGlowBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap minuteHandColorGlowBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap secondHandColorBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap secondHandColorGlowBitmap;
    private Bitmap canvasMaskBitmap;

    /**
     * Output of widget-mode onDraw: a 1.4 × screenSize square holding the face with the frame on
     * top. getWidgetBitmap reads it.
     */
    private Bitmap widgetBitmap;

    private Paint backgroundPaint;
    /**
     * Carries the GRAYSCALE_GLOW_COLOR multiply filter. Also used for the plate top layers and the
     * hour and minute shadows, so that colour tints those as well.
     */
    private Paint backgroundBitmapPaint;
    /**
     * Filled circle drawn over the whole background when "isBackgroundSwitch" is on. setupOptions
     * sets its colour and then alpha 95, so the background shows through.
     */
    private Paint background1ColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint tickPaint;
    private Paint numbersBitmapPaint;
    /**
     * DST_IN paint for the mask: destination pixels are kept only where the mask bitmap is opaque,
     * which clips the face to the mask's shape.
     */
    private Paint canvasMaskPaint;
    /**
     * shortcutPaint draws third-party images in full colour. shortcutBWPaint has a zero-saturation
     * colour matrix for ambient and grayscale drawing.
     */
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private Paint mHandCenterPaintBitmap;

    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;

    private Paint colorSecondsTintBitmapPaint;
    private Paint secondsOutterTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorHighlightTintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint colorGlowTintBitmapPaint;
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;

    private Paint digitalHourPaint;
    private Paint datePaint;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalBitmapPaint;
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherTextPaint;
    private Paint stepTextPaint;
    private Paint weatherBitmapPaint;

    /*Complications*/
    private Paint complication1TextPaint;
    private Paint complication2TextPaint;
    private Paint complicationLongTextPaint;
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;
    /**
     * Holds paints only for COMPLICATION_DIGITAL and COMPLICATION_DATE. Looking up any other id
     * returns null, so only those two slots may use it.
     */
    private SparseArray<Paint> compShortTextPaintArray;
    /**
     * Per-slot layout in pixels (centre, width, height), filled in scaleAllImages from fractions
     * of the screen size.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;

    /*Handler */
    private Runnable refreshWatchRunnable;


    /*texts*/
    private String dateString2;

    private int text1Color;
    private int text2Color;

    private float digital_mLineHeight;
    static final String DIGITAL_COLON_STRING = ":";
    /**
     * Alpha applied to the ambient tint paints; 255 is fully opaque.
     */
    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;

    /*layout*/
    private boolean isRound;

    /**
     * Face centre, half of screenSize on each axis. The tick marks, the seconds arc and all hand
     * matrices are placed relative to it.
     */
    private float mCenterX;
    private float mCenterY;

    /**
     * Typefaces loaded from app assets in setupEverything: an LED-style face for the time and
     * digital slot, a display face for the date, and a light face for the other text.
     */
    private Typeface DIGITAL_LED_TYPEFACE;
    private Typeface DIGITAL_DATE_TYPEFACE;
    private Typeface NORMAL_TYPEFACE;

    /**
     * Both are set to screenSize in scaleAllImages. resetTextPaint scales by screenWidth, so text
     * sizes stay 0 until scaleAllImages has run. setPaintTextSizes must therefore come after it.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenSize;

    /*Features*/
    private boolean digitalMute;

    /**
     * Hand ids. rotationArray holds the displayed angle in degrees for each hand.
     * startRotationArray is true for a hand while its start-up sweep toward the real time is still
     * running.
     */
    public static final int ROTATION_HOUR = 0;
    public static final int ROTATION_MINUTE = 1;
    public static final int ROTATION_SECOND = 2;
    public static final int[] ROTATION_IDS = {ROTATION_HOUR, ROTATION_MINUTE, ROTATION_SECOND};
    private SparseArray<Float> rotationArray;
    private SparseArray<Boolean> startRotationArray;

    /**
     * Only stores its arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run the setup chain.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Synchronous setup and a single draw on the calling thread, used for the widget path. Order
     * matters: scaleAllImages needs the paints from setupEverything, and setPaintTextSizes needs
     * the screenWidth that scaleAllImages sets. onVisibilityChanged marks the face ready and
     * builds the date formats before onDraw.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        // The phone battery string still reads "100%" when nothing has reported a different value
        // (or the phone is full), and then the refresh service is started through Utils.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // setupEverything wrote false under this key when it started, so true here tells other
        // readers that setup has finished.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Returns at once. Setup runs on the thread pool, and drawing starts in onPostExecute on the
     * thread that created the task.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Any Exception or OutOfMemoryError is logged here, so onPostExecute still runs even
            // when setup stops partway.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (final Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Marks the face ready and builds the date formats before the first draw below.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            // Only the non-widget path builds the Handler and the self-reposting runnable. Its
            // delay is the "updateTime" preference in milliseconds, 30 by default.
            if (!isWidget) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }
            // Applies the saved analog and digital zones before the first frame, so the hands and
            // digital text start in the right zone.
            setTimeZones();
            onDraw();
            // Draws a second time and schedules the next frame, starting the loop that runs until
            // endWatchRefresh removes the callback.
            refreshWatchRunnable.run();
        }
    }

    /**
     * Resumes the redraw loop after endWatchRefresh. Posting while a chain is already pending
     * would start a second chain, so calls should alternate with endWatchRefresh.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(
                    refreshWatchRunnable,
                    sharedPrefs.getInt("updateTime", 30)
            );
        }
    }

    /**
     * digitalTimeReceiver is registered once however often the face is shown, and unregistered
     * only while registered.
     */
    public void unregisterReceiver() {
        if (isTimeZoneReceiverRegistered) {
            isTimeZoneReceiverRegistered = false;
            context.unregisterReceiver(digitalTimeReceiver);
        }
    }

    /**
     * Listens only for ACTION_TIMEZONE_CHANGED. The flag is set before registering so that
     * repeated calls register once.
     */
    public void registerReceiver() {
        if (!isTimeZoneReceiverRegistered) {
            isTimeZoneReceiverRegistered = true;
            context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        }
    }

    /**
     * Builds every paint with default white colours and the target bitmap and canvas, and reads
     * the preferences, data store and fonts. Stroke widths are already scaled here, because
     * setStrokeThickness only needs screenSize from the constructor. Text sizes and bitmaps come
     * later.
     */
    private void setupEverything() {
        /* Get resources */
        Resources resources = context.getResources();

        // Access shared preferences file
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // Cleared until the caller finishes setup; createWatchWidget and SetupTask write true
        // afterwards.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();

        /*Fonts*/
        NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        DIGITAL_DATE_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/KARNIVOL.ttf");
        DIGITAL_LED_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/LCD-BOLD.TTF");

        // Every layer is drawn into this bitmap through canvas, so its size sets the output
        // resolution.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        /* Set defaults for colors */

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        background1ColorTintPaint = new Paint();
        background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);
        background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // Stroke units are on a 300 px reference: 3 units give 3 px on a 300 px face and 4.5 px on
        // a 450 px face.
        setStrokeThickness(ambientColorTintPaint, 3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientCircleCenterPaint, 3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        setStrokeThickness(tickPaint, 2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        /*Time*/
        analogCalendar = Calendar.getInstance();

        /* Set defaults for digital calendar */
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        mAmString = "AM";
        mPmString = "PM";

        /* Set defaults for colors */
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        /*set defaults for Digital widget*/
        datePaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_DATE_TYPEFACE);
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // A single white SRC_ATOP filter shared by the icon paints. SRC_ATOP paints the filter
        // colour over every opaque pixel while keeping its alpha, so an icon becomes a solid
        // silhouette in that colour.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);

        digitalBitmapPaint = new Paint();
        digitalBitmapPaint.setColor(resources.getColor(R.color.white));
        digitalBitmapPaint.setFilterBitmap(true);
        digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
        digitalBitmapPaint.setColorFilter(colorFilter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(colorFilter);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(colorFilter);

        /*Analog widget*/
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        // Fixed 10 px blur, not scaled to the screen. setGlowPaints later replaces or clears the
        // mask filter on this paint.
        colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        // 17 units make the ring behind the seconds arc 17 px wide on a 300 px face.
        setStrokeThickness(secondsOutterTintBitmapPaint, 17);
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setFilterBitmap(true);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        colorGlowTintBitmapPaint = new Paint();
        colorGlowTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlowTintBitmapPaint.setAntiAlias(true);
        colorGlowTintBitmapPaint.setFilterBitmap(true);
        colorGlowTintBitmapPaint.setStyle(Paint.Style.FILL);

        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow1TintBitmapPaint, 6);

        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow2TintBitmapPaint, 6);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the face only where the mask is opaque; see onDraw.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to grey, which gives shortcutBWPaint its black-and-white
        // look.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        complication1TextPaint = createTextPaint(resources.getColor(R.color.white));
        complication1TextPaint.setTextAlign(Paint.Align.CENTER);

        complication2TextPaint = createTextPaint(resources.getColor(R.color.white));
        complication2TextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint, 4);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint, 4);

        // Capacity only; the two puts below are the only entries this map ever gets.
        compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);

        Paint paint = createTextPaint(getResources().getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        paint.setTextAlign(Paint.Align.CENTER);
        compShortTextPaintArray.put(COMPLICATION_DIGITAL, paint);

        paint = createTextPaint(getResources().getColor(R.color.white), DIGITAL_DATE_TYPEFACE);
        paint.setTextAlign(Paint.Align.CENTER);
        compShortTextPaintArray.put(COMPLICATION_DATE, paint);

        // Only reads the colours into fields. They reach the paints in scaleAllImages through
        // setThemeOptions and setAmbientScreenColors.
        setThemeColors();

        /*Time*/
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // Seeds the weather fields. setWeather, called later from scaleAllImages, replaces
        // currentTemp with the stored reading.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Size is in units of a 300 px reference face: size 6 on a 450 px screen gives a 9 px stroke.
     */
    private void setStrokeThickness(Paint paint, float size) {
        float scaledSize = screenSize / 300f * size;

        paint.setStrokeWidth(scaledSize);
    }

    private void setPaintBlur(Paint paint, float size) {
        if (size > 0) {
            float scaledSize = screenSize / 300f * size;
            paint.setMaskFilter(new BlurMaskFilter(scaledSize, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(null);
        }
    }

    /**
     * SOLID blur keeps the shape's own pixels opaque and adds a soft halo outside them, which
     * gives the glow look. A size of 0 or less removes any mask filter, including the fixed blur
     * set on colorSecondsTintBitmapPaint in setupEverything.
     */
    private void setPaintGlow(Paint paint, float size) {
        if (size > 0) {
            float scaledSize = screenSize / 300f * size;
            paint.setMaskFilter(new BlurMaskFilter(scaledSize, BlurMaskFilter.Blur.SOLID));
        } else {
            paint.setMaskFilter(null);
        }
    }

    /**
     * Reads colours only and touches no paint. setThemeOptions and setThemeOptionsGlow call it
     * before applying the colours.
     */
    private void setThemeColors() {
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
        glowColor = sharedPrefs.getInt("glowColorPicker", getResources().getColor(R.color.glow));
        glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        text1Color = sharedPrefs.getInt("text1ColorPicker", getResources().getColor(R.color.text1));
        text2Color = sharedPrefs.getInt("text2ColorPicker", getResources().getColor(R.color.text2));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Routes one colour to the paints of one slot. Image slots get a MULTIPLY filter: white areas
     * of a drawable take the colour and dark areas stay dark. For example, mid grey (128,128,128)
     * under red (255,0,0) becomes (128,0,0). Text slots set paint colours directly, and icon
     * paints get SRC_ATOP. A new filter replaces the previous one on the same paint, and an
     * unknown position changes nothing.
     */
    public void setupOptions(int position, int color) {
        if (position == BACKGROUND1_COLOR) {
            background1ColorTintPaint.setColor(color);
            // setColor also sets alpha from the colour, so the alpha of 95 must come after it to
            // take effect.
            background1ColorTintPaint.setAlpha(95);
        } else if (position == BACKGROUND2_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == NUMBER_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == WALLPAPER_TINT_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == SECONDS_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(porterDuffColorFilter);
            // The seconds colour also drives the ranged-value arc of third-party complications,
            // the digital seconds text and the outer seconds arc.
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);
            secondsOutterTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == MINUTES_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == HOURS_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == GLOW_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlowTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == GLOW1_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == GLOW2_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == TEXT1_COLOR) {
            weatherTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);

            complication1TextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);

            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(colorFilter);
            watchBitmapPaint.setColorFilter(colorFilter);
            phoneBitmapPaint.setColorFilter(colorFilter);
        } else if (position == TEXT2_COLOR) {
            digitalHourPaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            datePaint.setColor(color);

            complication2TextPaint.setColor(color);
            compShortTextPaintArray.get(COMPLICATION_DIGITAL).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_DATE).setColor(color);

            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            digitalBitmapPaint.setColorFilter(colorFilter);
        } else if (position == AMBIENT_COLOR) {
            // The ambient colour also overwrites the glow1 and glow2 filters used for the battery
            // rings, and it colours the tick lines directly, because tickPaint draws strokes
            // rather than bitmaps.
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(porterDuffColorFilter);
            ambientCircleCenterPaint.setColorFilter(porterDuffColorFilter);

            colorGlow1TintBitmapPaint.setColorFilter(porterDuffColorFilter);
            colorGlow2TintBitmapPaint.setColorFilter(porterDuffColorFilter);

            tickPaint.setColor(color);
            porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // In outline ambient the hands take the ambient colour through clockHandBitmapPaint.
            // resetHandsFilter removes it again in the other modes.
            clockHandBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (position == GRAYSCALE_GLOW_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // backgroundBitmapPaint draws the background, the plate tops and the hour and minute
            // shadows, so this tint dims or colours all of them together.
            backgroundBitmapPaint.setColorFilter(porterDuffColorFilter);
        }
    }

    /**
     * Replaces clockHandBitmapPaint with an unfiltered white paint. This drops the ambient
     * multiply filter that outline mode puts on it before another theme is applied.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Applies the user theme to every colour slot except AMBIENT_COLOR, sets a neutral white
     * background tint, and removes glow halos.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(GLOW_COLOR, glowColor);
        setupOptions(GLOW1_COLOR, glow1Color);
        setupOptions(GLOW2_COLOR, glow2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setupOptions(TEXT2_COLOR, text2Color);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setGlowPaints(false);
    }

    /**
     * Fixed greys for grayscale mode, independent of the user colours. TEXT2 is black, so digital
     * and date text show dark.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND1_COLOR, Color.WHITE);
        setupOptions(BACKGROUND2_COLOR, Color.LTGRAY);
        setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
        setupOptions(GLOW_COLOR, Color.LTGRAY);
        setupOptions(GLOW1_COLOR, Color.LTGRAY);
        setupOptions(GLOW2_COLOR, Color.DKGRAY);
        setupOptions(NUMBER_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.LTGRAY);
        setupOptions(HOURS_COLOR, Color.LTGRAY);
        setupOptions(TEXT1_COLOR, Color.WHITE);
        setupOptions(TEXT2_COLOR, Color.BLACK);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setGlowPaints(false);
    }

    /**
     * Re-reads the colours so that ambientColor is current, then drives the hands, numbers,
     * seconds and digital text with it over dark-grey plates, and turns glow halos on.
     */
    private void setThemeOptionsGlow() {
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(GLOW_COLOR, ambientColor);
        setupOptions(GLOW1_COLOR, ambientColor);
        setupOptions(GLOW2_COLOR, ambientColor);
        setupOptions(NUMBER_COLOR, ambientColor);
        setupOptions(SECONDS_COLOR, ambientColor);
        setupOptions(MINUTES_COLOR, ambientColor);
        setupOptions(HOURS_COLOR, ambientColor);
        setupOptions(TEXT1_COLOR, getResources().getColor(R.color.light_grey));
        setupOptions(TEXT2_COLOR, ambientColor);
        setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.mediumgrey));
        setGlowPaints(true);
    }

    /**
     * Glow adds a 3-unit SOLID halo, 3 px on a 300 px face. The false branch clears every listed
     * mask filter.
     */
    private void setGlowPaints(boolean isGlow) {
        if (isGlow) {
            setPaintGlow(colorGlowTintBitmapPaint, 3);
            setPaintGlow(colorGlow1TintBitmapPaint, 3);
            setPaintGlow(colorGlow2TintBitmapPaint, 3);
            setPaintGlow(numbersBitmapPaint, 3);
            setPaintGlow(colorSecondsTintBitmapPaint, 3);
            setPaintGlow(colorMinutesTintBitmapPaint, 3);
            setPaintGlow(colorHoursTintBitmapPaint, 3);
            setPaintGlow(digitalHourPaint, 3);
            setPaintGlow(digitalAmPmPaint, 3);
            setPaintGlow(digitalSecondsPaint, 3);
            setPaintGlow(digitalBitmapPaint, 3);
            setPaintGlow(datePaint, 3);

            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DIGITAL), 3);
            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DATE), 3);
        } else {
            setPaintGlow(colorGlowTintBitmapPaint, 0);
            setPaintGlow(colorGlow1TintBitmapPaint, 0);
            setPaintGlow(colorGlow2TintBitmapPaint, 0);
            setPaintGlow(numbersBitmapPaint, 0);
            setPaintGlow(colorSecondsTintBitmapPaint, 0);
            setPaintGlow(colorMinutesTintBitmapPaint, 0);
            setPaintGlow(colorHoursTintBitmapPaint, 0);
            setPaintGlow(digitalHourPaint, 0);
            setPaintGlow(digitalAmPmPaint, 0);
            setPaintGlow(digitalSecondsPaint, 0);
            setPaintGlow(digitalBitmapPaint, 0);
            setPaintGlow(datePaint, 0);

            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DIGITAL), 0);
            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DATE), 0);
        }
    }

    /**
     * Chooses the colour scheme. When inAmbientMode or isAlwaysAmbient is set, screenMode picks
     * outline, grayscale, glow or the full theme. When neither is set, the full theme applies. The
     * outline branch only overrides text, seconds and ambient-slot colours, so other paints keep
     * the filters they already had.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                // In outline mode all text, icons, seconds and outline strokes share the single
                // ambient colour, white if none is saved.
                setColor(sharedPrefs.getInt("ambientColorPicker",
                        context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker",
                        context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR,
                        sharedPrefs.getInt("ambientColorPicker",
                                context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Uses NORMAL_TYPEFACE, so it must run after setupEverything has loaded the fonts.
     */
    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
    }

    /**
     * Anti-aliased paint in the given colour and typeface. Alignment and size are left to the
     * caller.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sizes are in units of a 300 px face: 32 units give 32 px at 300 px and about 42.7 px at 400
     * px. The weather and step sizes are reset again when their text is fitted.
     */
    public void setPaintTextSizes() {
        isRound = true;

        resetTextPaint(datePaint, 19);
        resetTextPaint(digitalHourPaint, 32);
        resetTextPaint(digitalAmPmPaint, 15);
        resetTextPaint(digitalSecondsPaint, 15);
        resetTextPaint(watchBatteryTextPaint, 10);
        resetTextPaint(phoneBatteryTextPaint, 10);
        resetTextPaint(weatherTextPaint, 17);
        resetTextPaint(stepTextPaint, 16);
    }

    /**
     * Scales by screenWidth rather than screenSize, so it gives 0 until scaleAllImages has set
     * screenWidth. Callers in the draw code use it to restore a size before resizePaintTextSize
     * shrinks it.
     */
    private synchronized void resetTextPaint(Paint paint, int value) {
        paint.setTextSize(value * (screenWidth / 300f));
    }

    /**
     * Paints every text paint and icon silhouette in one colour. The outline ambient branch uses
     * it, and setupOptions then sets seconds and ambient strokes separately.
     */
    public void setColor(int ambientColor) {
        digitalHourPaint.setColor(ambientColor);
        digitalAmPmPaint.setColor(ambientColor);
        digitalSecondsPaint.setColor(ambientColor);
        datePaint.setColor(ambientColor);
        watchBatteryTextPaint.setColor(ambientColor);
        phoneBatteryTextPaint.setColor(ambientColor);
        weatherTextPaint.setColor(ambientColor);
        stepTextPaint.setColor(ambientColor);

        complication1TextPaint.setColor(ambientColor);
        complication2TextPaint.setColor(ambientColor);
        complicationLongTextPaint.setColor(ambientColor);
        compShortTextPaintArray.get(COMPLICATION_DIGITAL).setColor(ambientColor);
        compShortTextPaintArray.get(COMPLICATION_DATE).setColor(ambientColor);

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ambientColor, PorterDuff.Mode.SRC_ATOP);
        digitalBitmapPaint.setColorFilter(colorFilter);

        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);

        weatherBitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Zero-pads to two places, so 7 becomes "07" and 42 stays "42".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Anything other than Calendar.AM is shown as PM.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? mAmString : mPmString;
    }

    /*Animations*/
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();

    private float hourRotation;
    private float minuteRotation;
    private float secondRotation;

    /**
     * Pixel offsets of each hand's shadow, set in scaleAllImages as drawable units times scale.
     * Longer hands get larger offsets, so the second hand's shadow lies furthest out.
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;

    /**
     * Rebuilds everything that depends on screen size, while drawClock keeps onDraw from using
     * half-built bitmaps. The order matters: scale must exist before any scaleImage call, the
     * theme needs the paints from setupEverything, and the icon sizes in setStepIcon and
     * setWeather read the layout arrays filled here.
     */
    public void scaleAllImages() {
        drawClock = false;

        screenWidth = screenSize;
        screenHeight = screenSize;

        /*center values*/
        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;

        // Measures the reference background to derive scale; that decoded copy is recycled at
        // once.
        setImageScale(context.getResources(), R.drawable.watch_bg_background);

        // Applies the full theme first, then lets the ambient state override it if needed.
        setThemeOptions();
        setAmbientScreenColors();

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        rotationArray = new SparseArray<>(ROTATION_IDS.length);
        startRotationArray = new SparseArray<>(ROTATION_IDS.length);

        // Every hand starts at 0 degrees with its start flag set, so an animated face sweeps the
        // hands up from 12 o'clock to the current time.
        for (int id : ROTATION_IDS) {
            rotationArray.put(id, 0f);
        }
        for (int id : ROTATION_IDS) {
            startRotationArray.put(id, true);
        }

        // Layout as fractions of the screen. On a 400 px face the digital slot is centred at (200,
        // 279.6) and is 146.0 × 33.0. The date sits at y 111.8. The watch and step slots sit at x
        // 132 and x 268 with y 190.9, each 69.6 × 30.6.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.33f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.67f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.6990255f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.2796102f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.47713643f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.47713643f);

        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.36506745f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.43628186f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.17391305f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.17391305f);

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.08245877f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.04872564f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.07646177f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.07646177f);

        // With automatic false, scaleImage always resizes by scale, whatever the width argument.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background), screenWidth,
                false);
        backgroundTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background_top), screenWidth,
                false);
        largeMarkersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_large_markers), screenWidth,
                false);
        smallMarkersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_small_markers), screenWidth,
                false);
        smallMarkersGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_small_markers_glow), screenWidth,
                false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers), screenWidth,
                false);
        numbersColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers_color), screenWidth,
                false);
        numbersColorGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers_color_glow), screenWidth,
                false);
        plateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_comp), screenWidth,
                false);
        plateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_comp_bottom), screenWidth,
                false);
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_digital), screenWidth,
                false);
        digitalTopPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_digital_top), screenWidth,
                false);
        digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_digital_ambient), screenWidth,
                false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_date), screenWidth,
                false);
        dateTopPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_date_top), screenWidth,
                false);
        dateAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_comp_date_ambient), screenWidth,
                false);
        batteryPlateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_bottom), screenWidth,
                false);
        batteryPlateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_top), screenWidth,
                false);
        batteryPlateBothBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_both), screenWidth,
                false);
        batteryPlateSingleBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_single), screenWidth,
                false);

        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour), screenWidth,
                false);
        hourHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_color), screenWidth,
                false);
        hourHandColorGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_color_glow), screenWidth,
                false);
        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute), screenWidth,
                false);
        minuteHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_color), screenWidth,
                false);
        minuteHandColorGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_color_glow), screenWidth,
                false);
        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second), screenWidth,
                false);
        secondHandColorBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_color), screenWidth,
                false);
        secondHandColorGlowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_color_glow), screenWidth,
                false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_ambient), screenWidth,
                false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_ambient), screenWidth,
                false);

        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_shadow), screenWidth,
                false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_shadow), screenWidth,
                false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_shadow), screenWidth,
                false);

        // The frame is needed only when the widget bitmap is composed.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        // Each icon fits a square of 0.44 × the watch slot height, about 13.5 px on a 400 px face.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
                compHeightArray.get(COMPLICATION_WATCH) * 0.44f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
                compHeightArray.get(COMPLICATION_WATCH) * 0.44f, true);

        // The weather switch decides how much room the step icon gets, because both share the step
        // slot.
        setStepIcon(sharedPrefs.getBoolean("isWeatherSwitch", false));
        setWeather();

        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.watch_bg_mask), screenWidth, false);

        // At scale 0.5 the hour shadow sits 5 px right and 5 px below its hand, and the
        // second-hand shadow 10 px.
        hourShadowX = 10 * scale;
        hourShadowY = 10 * scale;
        minuteShadowX = 15 * scale;
        minuteShadowY = 15 * scale;
        secondShadowX = 20 * scale;
        secondShadowY = 20 * scale;

        drawClock = true;
    }

    /**
     * When weather shares the slot the step icon fits 0.6 × the slot height, otherwise the full
     * height: about 18.3 px or 30.6 px on a 400 px face.
     */
    public void setStepIcon(boolean isWeather) {
        if (isWeather) {
            stepCounterBitmap =
                    scaleBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP) * 0.6f,
                            true);
        } else {
            stepCounterBitmap =
                    scaleBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.watch_ic_step_counter), compHeightArray.get(COMPLICATION_STEP),
                            true);
        }
    }

    /**
     * Decodes the reference image only to read its width. The copy is recycled here, and
     * scaleAllImages assigns backgroundBitmap again afterwards.
     */
    private void setImageScale(Resources r, int image) {
        Log.d(TAG, "setImageScale()");

        backgroundBitmap = BitmapFactory.decodeResource(r, image);

        scale = ((float) screenWidth) / backgroundBitmap.getWidth();

        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);

        recycleBitmap(backgroundBitmap);
    }

    /**
     * With automatic true, images no wider than scaleWidth + 1 come back unchanged, and wider ones
     * are resized by scale. With automatic false every image is resized by scale. Example: at
     * scale 0.5 an 800 × 800 image becomes 400 × 400.
     */
    private Bitmap scaleImage(Bitmap bitmap, int scaleWidth, boolean automatic) {
        if (automatic) {
            if (bitmap.getWidth() > scaleWidth + 1) {
                return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            } else {
                return bitmap;
            }
        } else {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
    }

    /**
     * Frees the scaled images and rebuilds them through the synchronous widget path. The widget
     * flag is on only during the rebuild, so the frame is loaded and one widget draw happens. The
     * object is left in live wallpaper mode. Clearing the cached date and step text forces those
     * paints to be refitted on the next draw.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);

        tempDate1 = "";
        tempStep = "";
    }

    /**
     * Copies the already drawn palletBitmap and the frame onto a wallpaper canvas; the face itself
     * is not redrawn here. pCenterX is used only when "wallpaperSize" is 0, otherwise the face is
     * centred horizontally. For a 2000 px high canvas and a 600 px frame, placement 2 gives a
     * centre at y 350, placement 3 at y 1020, and any other value at y 1420.
     */
    public void setLiveWallpaper(Canvas pCanvas, float pCenterX) {
        if (pCanvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0)
                    pCenterX = (pCanvas.getWidth() / 2);

                float pCenterY;

                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    pCenterY = (pCanvas.getHeight()) * 0.025f + (emptyWatch.getHeight() / 2);
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    pCenterY = (pCanvas.getHeight()) * 0.66f - (emptyWatch.getHeight() / 2);
                } else {
                    pCenterY = (pCanvas.getHeight() - (pCanvas.getHeight() * 0.14f) - (emptyWatch.getHeight() / 2));
                }

                // The face goes down first, so the frame drawn next covers its edges.
                pCanvas.drawBitmap(
                        palletBitmap, pCenterX - (palletBitmap.getWidth() / 2),
                        pCenterY - (palletBitmap.getHeight() / 2), backgroundPaint
                );

                pCanvas.drawBitmap(
                        emptyWatch, pCenterX - (emptyWatch.getWidth() / 2),
                        pCenterY - (emptyWatch.getHeight() / 2), backgroundPaint
                );
            } catch (OutOfMemoryError e) {
                // Frees and rebuilds the images the same way resetEverything does, without
                // clearing the cached date and step text.
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * widgetBitmap is filled only by onDraw in widget mode, so this must follow at least one
     * widget draw. The display size comes from the default display of the window manager.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int bitmapWidth = widgetBitmap.getWidth();

        // smaller() returns the smaller screen side. If that side is bigger than the widget bitmap,
        // the bitmap is returned as it is; otherwise it is scaled down to a square of that side.
        // It returns null if scaling fails.
        if (smaller(width, height) > bitmapWidth) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks the frame drawn around the widget and wallpaper face, decoded through Utils with 1.48
     * × screenSize as the requested size. Any number outside 0 to 7 leaves the previous frame in
     * place.
     */
    public void setupWidgetImage(int num) {
        switch (num) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_huawei, 1.48f * screenSize
                );
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_diesel, 1.48f * screenSize
                );
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_armani_2, 1.48f * screenSize
                );
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_armani_1, 1.48f * screenSize
                );
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_grayson, 1.48f * screenSize
                );
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_sophie, 1.48f * screenSize
                );
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_mavado, 1.48f * screenSize
                );
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(
                        getResources(), R.drawable.widget_huawei_2, 1.48f * screenSize
                );
                break;
            default:
                break;
        }
    }

    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setNumbers() {
    }

    /**
     * Twelve hour ticks 30 degrees apart, clockwise from 12 o'clock. x uses sin and y uses −cos
     * because canvas y grows downward. Faces over 300 px start ticks 50 px in from the edge,
     * others 10 px. On a 400 px face the 3 o'clock tick runs from (350, 200) to (400, 200).
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }
        float outerTickRadius = mCenterX;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);

        }
    }

    /**
     * One frame. The widget path first refreshes its inputs, then the hand angles are computed,
     * then background, complications and hands are drawn in that stacking order. The mask clips
     * the result, which is finally delivered. Hands are drawn after the complications so they
     * always sit on top.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        // Widget draws happen one at a time, so each one reloads weather, frame, colours and zones
        // to pick up preference changes since the last draw.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {
            // setTime runs even while the face is not ready, so the hand angles and their start-up
            // sweep keep advancing.
            setTime();

            if (isWatchfaceReady) {
                drawBackground(canvas);

                if (drawComps()) {
                    drawDigital(canvas);
                }

                drawAnalog(canvas);
            }
        } else {
            // Placeholder shown while scaleAllImages or setWeather is rebuilding bitmaps.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }

        try {
            // Runs on every frame, placeholder included. The NullPointerException catch covers a
            // mask that has not been decoded yet.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // The face is centred in a canvas 1.4 times its size, with the frame on top. For
            // screenSize 400 the canvas is 560 px and the face starts 80 px in from each edge.
            widgetBitmap = Bitmap.createBitmap(((int) (screenSize * 1.4)),
                    ((int) (screenSize * 1.4)), Bitmap.Config.ARGB_8888);
            // This local canvas hides the field, so the widget composite never touches
            // palletBitmap.
            Canvas canvas = new Canvas(widgetBitmap);

            canvas.drawBitmap(
                    palletBitmap, canvas.getWidth() / 2 - palletBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundPaint
            );

            canvas.drawBitmap(
                    emptyWatch, canvas.getWidth() / 2 - emptyWatch.getWidth() / 2,
                    canvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundPaint
            );
        } else if (!isLiveWallpaper) {
            if (imageView != null) {
                // Hands the same bitmap object to the view again each frame, so it shows the
                // pixels just drawn.
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Set by drawBackground on every frame and read by the complication code. It is true only for
     * outline mode while inAmbientMode or isAlwaysAmbient is set, and it selects the outline-style
     * plates and rings.
     */
    private boolean drawAmbient;

    /**
     * Outline mode in either ambient state draws the black disc with ticks. Every other case draws
     * the full layered background. drawAmbient is set here so the later complication code follows
     * the same choice.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if ((sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if ((sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * A black disc filling the canvas plus twelve tick lines, with no bitmaps.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        drawTicks(canvas);
    }

    /**
     * Stacks the background, an optional tint disc, the seconds arc, the top ring, the large and
     * small markers, and finally the numbers, each centred on the canvas.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);

        if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() * 0.5f, background1ColorTintPaint);
        }

        // The seconds arc appears only when interactive and not in widget mode. It starts at 270
        // degrees, which is 12 o'clock on a canvas, and sweeps clockwise by the displayed
        // second-hand angle: 15 s gives 90 degrees. Its radius is 0.4755 × width, about 190 px on
        // a 400 px face.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            float radius = canvas.getWidth() * 0.47550225f;
            final RectF oval = new RectF();
            oval.set(mCenterX - radius, mCenterY - radius,
                    mCenterX + radius, mCenterY + radius);
            canvas.drawArc(oval, 270.0f, rotationArray.get(ROTATION_SECOND), false, secondsOutterTintBitmapPaint);
        }

        canvas.drawBitmap(backgroundTopBitmap, canvas.getWidth() / 2 - backgroundTopBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundTopBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);

        canvas.drawBitmap(largeMarkersBitmap, canvas.getWidth() / 2 - largeMarkersBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - largeMarkersBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);

        // The glow marker image is used only in glow mode while inAmbientMode is set; otherwise
        // the plain small markers are drawn with the same paint.
        if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
            canvas.drawBitmap(smallMarkersGlowBitmap,
                    canvas.getWidth() / 2 - smallMarkersGlowBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - smallMarkersGlowBitmap.getHeight() / 2, colorGlowTintBitmapPaint);
        } else {
            canvas.drawBitmap(smallMarkersBitmap,
                    canvas.getWidth() / 2 - smallMarkersBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - smallMarkersBitmap.getHeight() / 2, colorGlowTintBitmapPaint);
        }

        drawNumbers(canvas);
    }

    /**
     * Loads a complication icon from a folder on external storage, but only while the storage
     * permission is granted; otherwise it returns null. The file name joins the part of the
     * preferences name before the first "_", the slot name and "_icon.png", for example
     * DigiGen_COMPLICATION_DATE_icon.png. A file that cannot be decoded also yields null.
     */
    private Bitmap getIcon(int position) {
        // Find the directory for the SD Card using the API
        // *Don't* hardcode "/sdcard"
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            File sdCard = Environment.getExternalStorageDirectory();
            String path = sdCard.getAbsolutePath();

            File directory = new File(path, "FaceWorks/WatchFaces/icons");
            String file = "DigiGen_Prefs";
            String[] stringArray = file.split("_");
            File f = null;

            if (position == COMPLICATION_DIGITAL) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_DIGITAL" + "_icon.png");
            } else if (position == COMPLICATION_DATE) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_DATE" + "_icon.png");
            } else if (position == COMPLICATION_WATCH) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_WATCH" + "_icon.png");
            } else if (position == COMPLICATION_PHONE) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_PHONE" + "_icon.png");
            } else if (position == COMPLICATION_WEATHER) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_WEATHER" + "_icon.png");
            } else if (position == COMPLICATION_STEP) {
                f = new File( directory + "/" + stringArray[0] + "_" + "COMPLICATION_STEP" + "_icon.png");
            }

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Fits the image inside a maxWidth square while keeping its aspect ratio: 100 × 50 with
     * maxWidth 30 gives 30 × 15. The third argument is passed to createScaledBitmap as its filter
     * flag. If an exception is thrown, the input bitmap is returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, boolean fixed) {
        try {
            float ratio = Math.min(
                    maxWidth / bitmap.getWidth(),
                    maxWidth / bitmap.getHeight()
            );
            int width = Math.round(ratio * bitmap.getWidth());
            int height = Math.round(ratio * bitmap.getHeight());

            return Bitmap.createScaledBitmap(bitmap, width, height, fixed);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private String getTickerText(String text, int start, int length) {
        if (text.length() > length) {
            try {
                int textLength = text.length();
                int end = length + start;
                return text.substring(start, end >= textLength ? textLength : end);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return text;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return text;
            } catch (Exception e) {
                e.printStackTrace();
                return text;
            }
        }
        return text;
    }

    private int setStartCharacter(String text, int start, int refresh) {
        if (refresh == 0) {
            if (start < text.length() - 1) {
                return start + 1;
            }
            return 0;
        }
        return start;
    }

    // Shrinks the paint's text size one step at a time until the text fits the given width.
    private float resizePaintTextSize(String text, float maxWidth, Paint paint) {
        // The paint keeps the fitted size, and the same size is returned. Because this only ever
        // shrinks, callers restore a base size with resetTextPaint before fitting new text. Two
        // calls in a row leave the smaller of the two fits.
        float textSize = paint.getTextSize();
        boolean fits = false;
        while (!fits) {
            if (paint.measureText(text) > maxWidth) {
                textSize -= 1f;
                paint.setTextSize(textSize);
            } else {
                fits = true;
            }
        }
        return textSize;
    }

    /**
     * Draws the plate under a slot, centred at that slot's stored layout position. Outline ambient
     * draws just the outline plate (digital and date) or a black disc with an ambient ring (watch
     * and step). Other states stack a tinted base plate and then its top layer.
     */
    private void drawCompBackground(int id, Canvas canvas, float x, float y) {
        if (id == COMPLICATION_DIGITAL) {
            if (drawAmbient) {
                canvas.drawBitmap(
                        digitalAmbientPlateBitmap,
                        compXCenterArray.get(id) - digitalAmbientPlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - digitalAmbientPlateBitmap.getHeight() / 2,
                        ambientColorTintPaint
                );
            } else {
                canvas.drawBitmap(
                        digitalPlateBitmap,
                        compXCenterArray.get(id) - digitalPlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - digitalPlateBitmap.getHeight() / 2,
                        background2ColorTintPaint
                );

                canvas.drawBitmap(
                        digitalTopPlateBitmap,
                        compXCenterArray.get(id) - digitalTopPlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - digitalTopPlateBitmap.getHeight() / 2,
                        backgroundBitmapPaint
                );
            }
        } else if (id == COMPLICATION_DATE) {
            if (drawAmbient) {
                canvas.drawBitmap(
                        dateAmbientPlateBitmap,
                        compXCenterArray.get(id) - dateAmbientPlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - dateAmbientPlateBitmap.getHeight() / 2,
                        ambientColorTintPaint
                );
            } else {
                canvas.drawBitmap(
                        datePlateBitmap,
                        compXCenterArray.get(id) - datePlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - datePlateBitmap.getHeight() / 2,
                        background2ColorTintPaint
                );

                canvas.drawBitmap(
                        dateTopPlateBitmap,
                        compXCenterArray.get(id) - dateTopPlateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - dateTopPlateBitmap.getHeight() / 2,
                        backgroundBitmapPaint
                );
            }
        } else if (id == COMPLICATION_WATCH) {
            if (drawAmbient) {

                // The black fill goes first, so the ring drawn next sits on a clean disc rather
                // than over the ticks.
                canvas.drawCircle(
                        compXCenterArray.get(id),
                        compYCenterArray.get(id),
                        0.45f * plateBitmap.getWidth(),
                        backgroundPaint
                );

                canvas.drawCircle(
                        compXCenterArray.get(id),
                        compYCenterArray.get(id),
                        0.45f * plateBitmap.getWidth(),
                        ambientColorTintPaint
                );
            } else {
                canvas.drawBitmap(
                        plateBottomBitmap,
                        compXCenterArray.get(id) - plateBottomBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - plateBottomBitmap.getHeight() / 2,
                        colorHighlightTintBitmapPaint
                );

                canvas.drawBitmap(
                        plateBitmap,
                        compXCenterArray.get(id) - plateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - plateBitmap.getHeight() / 2,
                        backgroundBitmapPaint
                );
            }
        } else if (id == COMPLICATION_STEP) {
            if (drawAmbient) {

                canvas.drawCircle(
                        compXCenterArray.get(id),
                        compYCenterArray.get(id),
                        0.45f * plateBitmap.getWidth(),
                        backgroundPaint
                );

                canvas.drawCircle(
                        compXCenterArray.get(id),
                        compYCenterArray.get(id),
                        0.45f * plateBitmap.getWidth(),
                        ambientColorTintPaint
                );
            } else {
                canvas.drawBitmap(
                        plateBottomBitmap,
                        compXCenterArray.get(id) - plateBottomBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - plateBottomBitmap.getHeight() / 2,
                        colorHighlightTintBitmapPaint
                );

                canvas.drawBitmap(
                        plateBitmap,
                        compXCenterArray.get(id) - plateBitmap.getWidth() / 2,
                        compYCenterArray.get(id) - plateBitmap.getHeight() / 2,
                        backgroundBitmapPaint
                );
            }
        }
    }

    /**
     * Text whose paint size was last fitted. A paint is refitted only when its text changes, which
     * avoids a measureText loop on every frame. resetEverything clears both.
     */
    private String tempDate1 = "";
    private String tempStep = "";

    /**
     * Draws one slot. Built-in content is used unless the matching "isThirdPartyComp..." flag is
     * set. In that case the "COMPLICATION_..._DATA" string is split on "_" into: image flag,
     * title, short title, value, range start, range end, long-text flag. The digital and date
     * slots read only the flags and titles. With fewer than seven parts the title stays empty and
     * nothing is drawn.
     */
    private void drawComplications(int id, Canvas canvas) {
        boolean isSwitch = false;
        boolean isImage = false;
        boolean hasTitle = false;
        boolean longText = false;
        float rangeValue = -1;
        float rangeStart = -1;
        float rangeEnd = -1;
        String title = "";
        String title_short = "";
        Bitmap bitmap = null;

        float width = compWidthArray.get(id);
        float height = compHeightArray.get(id);
        float centerX = compXCenterArray.get(id);
        float centerY = compYCenterArray.get(id);

        if (id == COMPLICATION_DIGITAL) {
            if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    // Reads the clock afresh here rather than reusing analogCalendar, so the
                    // digital text follows digitalCalendar's own zone.
                    long now = System.currentTimeMillis();
                    digitalCalendar.setTimeInMillis(now);
                    date.setTime(now);

                    String secondText = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                    String hour;

                    // 24-hour time is zero-padded. 12-hour time maps hour 0 to 12 and is not
                    // padded, so 13:05 shows as "1:05" with a PM label.
                    if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                    } else {
                        int hourFormat = digitalCalendar.get(Calendar.HOUR);
                        hour = String.valueOf((hourFormat == 0) ? 12 : hourFormat);
                    }

                    String timeText = hour + DIGITAL_COLON_STRING + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));

                    // A baseline 0.42 text heights below the centre puts the LED digits roughly
                    // level with the slot's centre.
                    canvas.drawText(timeText, centerX, centerY + digitalHourPaint.getTextSize() * 0.42f, digitalHourPaint);

                    if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                        // The seconds sit just left of the time text, 0.8 of their own width
                        // beyond its left edge. They are drawn only when interactive and not in
                        // widget mode.
                        canvas.drawText(secondText,
                                (centerX - (digitalHourPaint.measureText(timeText) / 2) - (digitalSecondsPaint.measureText(secondText) * 0.8f)),
                                centerY + digitalHourPaint.getTextSize() * 0.15f, digitalSecondsPaint);
                    }

                    // The AM/PM label goes on the right, mirroring the seconds, and only in
                    // 12-hour mode.
                    if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                        canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)),
                                centerX + (digitalHourPaint.measureText(timeText) / 2) + (digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.8f),
                                centerY + digitalHourPaint.getTextSize() * 0.15f, digitalAmPmPaint);
                    }
                }
            } else {
                String complication = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");

                String[] data = complication.split("_");

                if (data.length >= 7) {
                    isImage = Boolean.parseBoolean(data[0]);
                    longText = Boolean.parseBoolean(data[6]);
                    title = data[1];
                    title_short = data[2];
                }

                if (isImage) {
                    bitmap = getIcon(id);
                }

                if (title.length() >= 1) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {

                        // The icon fits the slot height. The title is then fitted to the width the
                        // icon leaves, drawn right of centre, and the icon is placed just left of
                        // the measured title.
                        bitmap = scaleBitmap(bitmap, height, true);

                        resetTextPaint(compShortTextPaintArray.get(id), 19);
                        resizePaintTextSize(title, width - bitmap.getWidth(), compShortTextPaintArray.get(id));
                        canvas.drawText(title, centerX + bitmap.getWidth() * 0.55f,
                                centerY + compShortTextPaintArray.get(id).getTextSize() * 0.42f, compShortTextPaintArray.get(id));

                        canvas.drawBitmap(
                                bitmap, centerX - compShortTextPaintArray.get(id).measureText(title) * 0.55f - bitmap.getWidth() / 2,
                                centerY - bitmap.getHeight() * 0.5f, digitalBitmapPaint);
                    } else {
                        resetTextPaint(compShortTextPaintArray.get(id), 19);
                        // Without an icon, title and short title share one line fitted to the full
                        // slot width.
                        resizePaintTextSize(title + " " + title_short, width, compShortTextPaintArray.get(id));
                        canvas.drawText(title + " " + title_short, centerX,
                                centerY + compShortTextPaintArray.get(id).getTextSize() * 0.42f, compShortTextPaintArray.get(id));

                    }
                }
            }
        } else if (id == COMPLICATION_DATE) {
            if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    // Rebuilds dateString1 each frame, so date changes show up without any extra
                    // event.
                    setDateStrings();

                    // Refits only when the date text changes, because fitting loops over
                    // measureText.
                    if (!dateString1.equals(tempDate1)) {
                        resetTextPaint(datePaint, 18);
                        resizePaintTextSize(dateString1, width, datePaint);
                        tempDate1 = dateString1;
                    }

                    canvas.drawText(dateString1, centerX, centerY + datePaint.getTextSize() * 0.4f , datePaint);
                }
            } else {
                String complication = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");

                String[] data = complication.split("_");

                if (data.length >= 7) {
                    isImage = Boolean.parseBoolean(data[0]);
                    longText = Boolean.parseBoolean(data[6]);
                    title = data[1];
                    title_short = data[2];
                }

                if (isImage) {
                    bitmap = getIcon(id);
                }

                if (title.length() >= 1) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {

                        bitmap = scaleBitmap(bitmap, height, true);

                        resetTextPaint(compShortTextPaintArray.get(id), 18);
                        resizePaintTextSize(title, width - bitmap.getWidth(), compShortTextPaintArray.get(id));
                        canvas.drawText(title, centerX + bitmap.getWidth() * 0.55f,
                                centerY + compShortTextPaintArray.get(id).getTextSize() * 0.36f, compShortTextPaintArray.get(id));

                        canvas.drawBitmap(
                                bitmap, centerX - compShortTextPaintArray.get(id).measureText(title) * 0.55f - bitmap.getWidth() / 2,
                                centerY - bitmap.getHeight() * 0.47f, digitalBitmapPaint);
                    } else {
                        resetTextPaint(compShortTextPaintArray.get(id), 18);
                        resizePaintTextSize(title + " " + title_short, width, compShortTextPaintArray.get(id));
                        canvas.drawText(title + " " + title_short, centerX,
                                centerY + compShortTextPaintArray.get(id).getTextSize() * 0.36f, compShortTextPaintArray.get(id));

                    }
                }
            }
        } else if (id == COMPLICATION_WATCH) {
            if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                // The built-in watch slot shows watch and/or phone battery levels taken from
                // percent strings such as "85%" in the preferences. If both switches are off,
                // nothing is drawn, not even the plate.
                if (sharedPrefs.getBoolean("isPhoneSwitch", false) ||
                        sharedPrefs.getBoolean("isWatchSwitch", false)) {

                    if (sharedPrefs.getBoolean("isWatchSwitch", false)
                            && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        // Both levels enabled: each battery gets half of a ring around the slot
                        // centre, with radius 0.076 × canvas width, about 30 px on a 400 px face.
                        int watch = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));
                        int phone = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

                        drawCompBackground(id, canvas, centerX, centerY);

                        if (drawAmbient) {
                            // Android arcs measure degrees clockwise from 3 o'clock, so 180 is 9
                            // o'clock. The watch arc grows from just past 9 o'clock over the top,
                            // and the phone arc ends just short of 9 o'clock and grows back along
                            // the bottom. At 1.79 degrees per percent, 100 % spans 179 degrees,
                            // leaving a small gap at 9 o'clock. Watch at 50 % runs from 181 to
                            // 270.5.
                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    181, 1.79f * watch, false, colorGlow1TintBitmapPaint);

                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    179 - (1.79f * phone), 1.79f * phone, false, colorGlow2TintBitmapPaint);
                        } else {
                            canvas.drawBitmap(
                                    batteryPlateBottomBitmap,
                                    compXCenterArray.get(id) - batteryPlateBottomBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateBottomBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );

                            // Interactive drawing uses 1.8 degrees per percent, so two full
                            // batteries close the ring. The arcs sit between the bottom plate and
                            // the overlay layers.
                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    180, 1.8f * watch, false, colorGlow1TintBitmapPaint);

                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    180 - (1.8f * phone), 1.8f * phone, false, colorGlow2TintBitmapPaint);

                            canvas.drawBitmap(
                                    batteryPlateBothBitmap,
                                    compXCenterArray.get(id) - batteryPlateBothBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateBothBitmap.getHeight() / 2,
                                    watchBitmapPaint
                            );

                            canvas.drawBitmap(
                                    batteryPlateTopBitmap,
                                    compXCenterArray.get(id) - batteryPlateTopBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateTopBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );
                        }

                        // With percentages on, the watch value sits right of centre in the upper
                        // half and its icon shifts left by half the text width, so the pair stays
                        // centred. Without them, the icon alone sits higher in the upper half.
                        if (sharedPrefs.getBoolean("isWatchPercent", false)) {

                            canvas.drawText(String.valueOf(watch),
                                    centerX + watchIconBitmap.getWidth() * 0.6f,
                                    centerY - watchBatteryTextPaint.getTextSize() * 0.3f, watchBatteryTextPaint);

                            canvas.drawBitmap(watchIconBitmap,
                                    centerX - watchIconBitmap.getWidth() * 0.52f - watchBatteryTextPaint.measureText(String.valueOf(watch))/2,
                                    centerY - watchIconBitmap.getHeight() * 1.25f, watchBitmapPaint);

                        } else {

                            canvas.drawBitmap(watchIconBitmap,
                                    centerX - watchIconBitmap.getWidth() / 2, centerY - watchIconBitmap.getHeight() * 1.35f, watchBitmapPaint);

                        }

                        // The phone mirrors the watch in the lower half of the slot.
                        if (sharedPrefs.getBoolean("isPhonePercent", false)) {

                            canvas.drawText(String.valueOf(phone),
                                    centerX + phoneIconBitmap.getWidth() * 0.6f,
                                    centerY + phoneBatteryTextPaint.getTextSize() * 0.9f, phoneBatteryTextPaint);

                            canvas.drawBitmap(phoneIconBitmap,
                                    centerX - phoneIconBitmap.getWidth() * 0.52f - phoneBatteryTextPaint.measureText(String.valueOf(phone))/2,
                                    centerY + phoneIconBitmap.getHeight() * 0.1f, phoneBitmapPaint);

                        } else {

                            canvas.drawBitmap(phoneIconBitmap,
                                    centerX - phoneIconBitmap.getWidth() / 2, centerY + phoneIconBitmap.getHeight() * 0.2f, phoneBitmapPaint);

                        }
                    } else if (sharedPrefs.getBoolean("isWatchSwitch", false)
                            && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        int watch = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));

                        drawCompBackground(id, canvas, centerX, centerY);

                        if (drawAmbient) {

                            // Only one battery enabled: a full ring from 12 o'clock (270 degrees)
                            // at 3.6 degrees per percent, so 75 % sweeps 270 degrees.
                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    270, 3.6f * watch, false, colorGlow1TintBitmapPaint);

                        } else {
                            canvas.drawBitmap(
                                    batteryPlateBottomBitmap,
                                    compXCenterArray.get(id) - batteryPlateBottomBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateBottomBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );

                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    270, 3.6f * watch, false, colorGlow1TintBitmapPaint);

                            canvas.drawBitmap(
                                    batteryPlateSingleBitmap,
                                    compXCenterArray.get(id) - batteryPlateSingleBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateSingleBitmap.getHeight() / 2,
                                    watchBitmapPaint
                            );

                            canvas.drawBitmap(
                                    batteryPlateTopBitmap,
                                    compXCenterArray.get(id) - batteryPlateTopBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateTopBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );
                        }

                        // With the percentage on, the icon moves up and the number goes below the
                        // centre; otherwise the icon is centred on the slot.
                        if (sharedPrefs.getBoolean("isWatchPercent", false)) {
                            canvas.drawBitmap(watchIconBitmap,
                                    centerX - watchIconBitmap.getWidth() / 2, centerY - watchIconBitmap.getHeight() * 1.3f, watchBitmapPaint);

                            canvas.drawText(String.valueOf(watch),
                                    centerX, centerY + watchBatteryTextPaint.getTextSize() * 0.9f, watchBatteryTextPaint);
                        } else {
                            canvas.drawBitmap(watchIconBitmap,
                                    centerX - watchIconBitmap.getWidth() / 2, centerY - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
                        }
                    } else if (!sharedPrefs.getBoolean("isWatchSwitch", false)
                            && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        int phone = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

                        drawCompBackground(id, canvas, centerX, centerY);

                        // The phone-only case reuses the watch layout and the glow1 paint for its
                        // ring.
                        if (drawAmbient) {

                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    270, 3.6f * phone, false, colorGlow1TintBitmapPaint);

                        } else {
                            canvas.drawBitmap(
                                    batteryPlateBottomBitmap,
                                    compXCenterArray.get(id) - batteryPlateBottomBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateBottomBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );

                            canvas.drawArc(
                                    new RectF(centerX - canvas.getWidth() * 0.076f, centerY - canvas.getHeight() * 0.076f,
                                            centerX + canvas.getWidth() * 0.076f, centerY + canvas.getHeight() * 0.076f),
                                    270, 3.6f * phone, false, colorGlow1TintBitmapPaint);

                            canvas.drawBitmap(
                                    batteryPlateSingleBitmap,
                                    compXCenterArray.get(id) - batteryPlateSingleBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateSingleBitmap.getHeight() / 2,
                                    watchBitmapPaint
                            );

                            canvas.drawBitmap(
                                    batteryPlateTopBitmap,
                                    compXCenterArray.get(id) - batteryPlateTopBitmap.getWidth() / 2,
                                    compYCenterArray.get(id) - batteryPlateTopBitmap.getHeight() / 2,
                                    backgroundBitmapPaint
                            );
                        }

                        if (sharedPrefs.getBoolean("isPhonePercent", false)) {
                            canvas.drawBitmap(phoneIconBitmap,
                                    centerX - phoneIconBitmap.getWidth() / 2, centerY - phoneIconBitmap.getHeight() * 1.3f, phoneBitmapPaint);

                            canvas.drawText(String.valueOf(phone),
                                    centerX, centerY + phoneBatteryTextPaint.getTextSize() * 0.9f, phoneBatteryTextPaint);
                        } else {
                            canvas.drawBitmap(phoneIconBitmap,
                                    centerX - phoneIconBitmap.getWidth() / 2, centerY - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);

                        }
                    }
                }
            } else {
                // Third-party content for the watch slot. Unlike the digital and date slots, it
                // also parses the value, start and end fields as floats for the ranged-value arc.
                String complication = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");

                String[] data = complication.split("_");

                if (data.length >= 7) {
                    isImage = Boolean.parseBoolean(data[0]);
                    longText = Boolean.parseBoolean(data[6]);
                    title = data[1];
                    title_short = data[2];
                    rangeValue = Float.parseFloat(data[3]);
                    rangeStart = Float.parseFloat(data[4]);
                    rangeEnd = Float.parseFloat(data[5]);

                    // Turns the range into a span starting at zero, the value shifted with it and
                    // kept at zero or above. A start of -1 means "no range" and leaves both as
                    // sent. For start -20 and end 80 the span becomes 100; for start 10 and end 60
                    // it becomes 50. The sweep below divides by this span.
                    if (rangeStart != -1) {
                        if (rangeStart < 0) {
                            rangeEnd = rangeEnd + (rangeStart * -1f);
                            rangeValue = rangeValue + (rangeStart * -1f);
                        } else {
                            rangeEnd = rangeEnd - rangeStart;
                            rangeValue = rangeValue - rangeStart;
                        }

                        if (rangeValue < 0) {
                            rangeValue = rangeValue + (rangeValue * -1f);
                        }
                    }
                }

                if (isImage) {
                    bitmap = getIcon(id);
                }

                // Branches are tried in order and only the first match draws: icon-only title
                // marker, small image, long text, ranged value, plain text. The two image branches
                // also need a decoded icon, otherwise the checks fall through to the later kinds.
                if (title.equals("TYPE-ICON") && bitmap != null) {

                    drawCompBackground(id, canvas, centerX, centerY);

                    if (bitmap != null) {
                        // An icon-only slot lets the image grow to 1.75 × the slot height.
                        bitmap = scaleBitmap(bitmap, height * 1.75f, true);

                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, weatherBitmapPaint);
                    }
                } else if (title.equals("TYPE-SMALL-IMAGE") && bitmap != null) {

                    drawCompBackground(id, canvas, centerX, centerY);

                    if (bitmap != null) {

                        // Small images fit 0.2159 × screen width when the short title is "1",
                        // otherwise 0.75 of that: about 86 px or 65 px on a 400 px face.
                        float radius = screenWidth * 0.21589205f;

                        if (title_short.equals("1")) {
                            bitmap = scaleBitmap(bitmap, radius, true);
                        } else {
                            bitmap = scaleBitmap(bitmap, radius * 0.75f, true);
                        }

                        // Full colour is shown only when the face is not outline ambient and not
                        // grayscale; otherwise the desaturating paint is used.
                        if (!drawAmbient && sharedPrefs.getInt("screenMode", OUTLINE_MODE) != GRAYSCALE_MODE) {

                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, shortcutPaint);
                        } else {
                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, shortcutBWPaint);
                        }
                    }

                } else if (longText) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (title.length() >= 1) {

                        // Splits the title into three lines of at most 9 characters, ignoring
                        // spaces. Each line may be up to 1.2 × the slot width, so long text can
                        // spill past the plate.
                        ArrayList<String> array = setLongText(title, 9);
                        float textWidth = width * 1.2f;

                        if (bitmap != null) {
                            bitmap = scaleBitmap(bitmap, height, true);
                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.2f, weatherBitmapPaint);

                            // With an icon above the centre, at most two lines fit under it. A
                            // non-empty second line shifts both lines down.
                            if (array.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                // Fitting the second line starts from the size left by the first,
                                // so both lines end up at the smaller of the two fits.
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f, complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);

                            }
                        } else {
                            // Without an icon, up to three lines are centred vertically. The
                            // offsets change with how many lines are non-empty.
                            if (array.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(2), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.5f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f , complicationLongTextPaint);

                                canvas.drawText(array.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.3f , complicationLongTextPaint);
                            } else if (array.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.2f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);

                            }
                        }

                    }
                } else if (rangeValue != -1) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    // The drawArc overload that takes four coordinates exists from API 21, so
                    // older devices skip the arcs but still draw the text below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The track spans 340 degrees from −80, which is 10 degrees clockwise of
                        // 12 o'clock, leaving a 20-degree gap centred at the top. After
                        // normalising, a range end of 100 and a value of 25 give an 85-degree
                        // sweep.
                        float sweepAngle = (340f / rangeEnd) * rangeValue;

                        if (!drawAmbient) {
                            // The grey full-length track is drawn only outside outline ambient.
                            // Its bounding square has half-side 0.45 × slot width, about 31 px for
                            // a 69.6 px slot.
                            float indicatorSize = 0.9f * 0.5f;
                            float x1 = centerX - width * indicatorSize;
                            float y1 = centerY - width * indicatorSize;
                            float x2 = centerX + width * indicatorSize;
                            float y2 = centerY + width * indicatorSize;

                            canvas.drawArc(x1, y1, x2, y2, -80f, 340f, false, compRangedValue1Paint);
                        }

                        float indicatorSize = 0.9f * 0.5f;
                        float x1 = centerX - width * indicatorSize;
                        float y1 = centerY - width * indicatorSize;
                        float x2 = centerX + width * indicatorSize;
                        float y2 = centerY + width * indicatorSize;

                        canvas.drawArc(x1, y1, x2, y2, -80f, sweepAngle, false, compRangedValue2Paint);
                    }

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, height * 0.8f, true);
                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.0f, weatherBitmapPaint);

                        // With an icon, the icon sits above the centre and the title below it in a
                        // box 0.6 × the slot width.
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title, centerX,
                                centerY + complication1TextPaint.getTextSize() * 1.0f , complication1TextPaint);

                    } else {
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title, centerX,
                                centerY - complication1TextPaint.getTextSize() * 0.3f, complication1TextPaint);

                        // Title and short title are fitted separately from the same base size, so
                        // each keeps its own size.
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title_short, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title_short, centerX,
                                centerY + complication1TextPaint.getTextSize() * 0.9f , complication1TextPaint);
                    }
                } else if (title.length() >= 1) {
                    // Plain text: an icon over the title, or title over short title. Here the
                    // second fit starts from the first one's size, so the two lines share the
                    // smaller size.
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {

                        bitmap = scaleBitmap(bitmap, height, true);

                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width, complication1TextPaint);
                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.0f, watchBitmapPaint);

                        canvas.drawText(title, centerX,
                                centerY + complication1TextPaint.getTextSize() * 1.0f , complication1TextPaint);

                    } else {
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width, complication1TextPaint);
                        resizePaintTextSize(title_short, width, complication1TextPaint);

                        canvas.drawText(title, centerX,
                                centerY - complication1TextPaint.getTextSize() * 0.3f, complication1TextPaint);

                        canvas.drawText(title_short, centerX,
                                centerY + complication1TextPaint.getTextSize() * 0.9f , complication1TextPaint);

                    }
                }
            }
        } else if (id == COMPLICATION_STEP) {
            // The built-in step slot shows weather, steps, or both. The plate is drawn once if
            // either switch is on.
            if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                if (sharedPrefs.getBoolean("isStepSwitch", false) ||
                        sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                    drawCompBackground(id, canvas, centerX, centerY);

                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)
                            && sharedPrefs.getBoolean("isStepSwitch", false)) {

                        // Both shown: temperature on the upper row with its icon to the left,
                        // steps on the lower row with theirs. Each icon is offset left by half its
                        // text width, so the pair stays centred.
                        canvas.drawText(currentTemp,
                                compXCenterArray.get(id) + weatherIconBitmap.getWidth() * 0.52f, compYCenterArray.get(id) -
                                        weatherTextPaint.getTextSize() * 0.36f, weatherTextPaint);

                        canvas.drawBitmap(weatherIconBitmap,
                                compXCenterArray.get(id) - weatherTextPaint.measureText(currentTemp)/2 -
                                        weatherIconBitmap.getWidth() * 0.52f, compYCenterArray.get(id) -
                                        weatherIconBitmap.getHeight() * 1.1f, weatherBitmapPaint);

                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        // Default-locale grouping, so 12345 steps show as "12,345" in US English.
                        final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                        String steps = numberFormat.format(stepsTotal);

                        if (!steps.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 16);
                            // Step text is refitted to the slot width minus the icon width, and
                            // only when the formatted number changes.
                            resizePaintTextSize(steps, width - stepCounterBitmap.getWidth(), stepTextPaint);
                            tempStep = steps;
                        }

                        canvas.drawText(steps,
                                compXCenterArray.get(id) + stepCounterBitmap.getWidth() * 0.52f, compYCenterArray.get(id) +
                                        stepTextPaint.getTextSize() * 1.0f, stepTextPaint);

                        canvas.drawBitmap(stepCounterBitmap,
                                compXCenterArray.get(id) - stepTextPaint.measureText(steps)/2 -
                                        stepCounterBitmap.getWidth() * 0.52f, compYCenterArray.get(id) +
                                        stepCounterBitmap.getHeight() * 0.2f, weatherBitmapPaint);

                    } else if (sharedPrefs.getBoolean("isWeatherSwitch", false)
                            && !sharedPrefs.getBoolean("isStepSwitch", false)) {

                        canvas.drawText(currentTemp,
                                compXCenterArray.get(id) , compYCenterArray.get(id) +
                                        weatherTextPaint.getTextSize() * 1.0f, weatherTextPaint);

                        canvas.drawBitmap(weatherIconBitmap,
                                compXCenterArray.get(id) - weatherIconBitmap.getWidth() / 2 , compYCenterArray.get(id) -
                                        weatherIconBitmap.getHeight() * 1.1f, weatherBitmapPaint);

                    } else if (!sharedPrefs.getBoolean("isWeatherSwitch", false)
                            && sharedPrefs.getBoolean("isStepSwitch", false)) {

                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                        String steps = numberFormat.format(stepsTotal);

                        if (!steps.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 16);
                            // Steps alone get the full slot width, with the icon above the number.
                            resizePaintTextSize(steps, width, stepTextPaint);
                            tempStep = steps;
                        }

                        canvas.drawText(steps,
                                compXCenterArray.get(id), compYCenterArray.get(id) +
                                        stepTextPaint.getTextSize() * 1.0f, stepTextPaint);

                        canvas.drawBitmap(stepCounterBitmap,
                                compXCenterArray.get(id) - stepCounterBitmap.getWidth() / 2, compYCenterArray.get(id) -
                                        stepCounterBitmap.getHeight() * 1.1f, weatherBitmapPaint);

                    }
                }
            } else {
                // Third-party content for the step slot uses the same parsing, range normalisation
                // and branch order as the watch slot.
                String complication = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");

                String[] data = complication.split("_");

                if (data.length >= 7) {
                    isImage = Boolean.parseBoolean(data[0]);
                    longText = Boolean.parseBoolean(data[6]);
                    title = data[1];
                    title_short = data[2];
                    rangeValue = Float.parseFloat(data[3]);
                    rangeStart = Float.parseFloat(data[4]);
                    rangeEnd = Float.parseFloat(data[5]);

                    if (rangeStart != -1) {
                        if (rangeStart < 0) {
                            rangeEnd = rangeEnd + (rangeStart * -1f);
                            rangeValue = rangeValue + (rangeStart * -1f);
                        } else {
                            rangeEnd = rangeEnd - rangeStart;
                            rangeValue = rangeValue - rangeStart;
                        }

                        if (rangeValue < 0) {
                            rangeValue = rangeValue + (rangeValue * -1f);
                        }
                    }
                }

                if (isImage) {
                    bitmap = getIcon(id);
                }

                if (title.equals("TYPE-ICON") && bitmap != null) {

                    drawCompBackground(id, canvas, centerX, centerY);

                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, height * 1.75f, true);

                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, weatherBitmapPaint);
                    }
                } else if (title.equals("TYPE-SMALL-IMAGE") && bitmap != null) {

                    drawCompBackground(id, canvas, centerX, centerY);

                    if (bitmap != null) {

                        float radius = screenWidth * 0.21589205f;

                        if (title_short.equals("1")) {
                            bitmap = scaleBitmap(bitmap, radius, true);
                        } else {
                            bitmap = scaleBitmap(bitmap, radius * 0.75f, true);
                        }

                        if (!drawAmbient && sharedPrefs.getInt("screenMode", OUTLINE_MODE) != GRAYSCALE_MODE) {

                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, shortcutPaint);
                        } else {
                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, shortcutBWPaint);
                        }
                    }

                } else if (longText) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (title.length() >= 1) {

                        ArrayList<String> array = setLongText(title, 9);
                        float textWidth = width * 1.2f;

                        if (bitmap != null) {
                            bitmap = scaleBitmap(bitmap, height, true);
                            canvas.drawBitmap(bitmap,
                                    centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.2f, weatherBitmapPaint);

                            if (array.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.4f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.4f, complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);

                            }
                        } else {
                            if (array.get(2) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(2), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.5f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f , complicationLongTextPaint);

                                canvas.drawText(array.get(2), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 1.3f , complicationLongTextPaint);
                            } else if (array.get(1) != "") {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);
                                resizePaintTextSize(array.get(1), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY - complicationLongTextPaint.getTextSize() * 0.2f, complicationLongTextPaint);

                                canvas.drawText(array.get(1), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.9f, complicationLongTextPaint);
                            } else {
                                resetTextPaint(complicationLongTextPaint, 15);
                                resizePaintTextSize(array.get(0), textWidth, complicationLongTextPaint);

                                canvas.drawText(array.get(0), centerX,
                                        centerY + complicationLongTextPaint.getTextSize() * 0.3f, complicationLongTextPaint);

                            }
                        }

                    }
                } else if (rangeValue != -1) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        float sweepAngle = (340f / rangeEnd) * rangeValue;

                        if (!drawAmbient) {
                            float indicatorSize = 0.9f * 0.5f;
                            float x1 = centerX - width * indicatorSize;
                            float y1 = centerY - width * indicatorSize;
                            float x2 = centerX + width * indicatorSize;
                            float y2 = centerY + width * indicatorSize;

                            canvas.drawArc(x1, y1, x2, y2, -80f, 340f, false, compRangedValue1Paint);
                        }

                        float indicatorSize = 0.9f * 0.5f;
                        float x1 = centerX - width * indicatorSize;
                        float y1 = centerY - width * indicatorSize;
                        float x2 = centerX + width * indicatorSize;
                        float y2 = centerY + width * indicatorSize;

                        canvas.drawArc(x1, y1, x2, y2, -80f, sweepAngle, false, compRangedValue2Paint);
                    }

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, height * 0.8f, true);
                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.0f, weatherBitmapPaint);

                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title, centerX,
                                centerY + complication1TextPaint.getTextSize() * 1.0f , complication1TextPaint);

                    } else {
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title, centerX,
                                centerY - complication1TextPaint.getTextSize() * 0.3f, complication1TextPaint);

                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title_short, width * 0.6f, complication1TextPaint);
                        canvas.drawText(title_short, centerX,
                                centerY + complication1TextPaint.getTextSize() * 0.9f , complication1TextPaint);
                    }
                } else if (title.length() >= 1) {
                    drawCompBackground(id, canvas, centerX, centerY);

                    if (isImage) {
                        bitmap = getIcon(id);
                    }

                    if (bitmap != null) {

                        bitmap = scaleBitmap(bitmap, height, true);

                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width, complication1TextPaint);
                        canvas.drawBitmap(bitmap,
                                centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() * 1.0f, watchBitmapPaint);

                        canvas.drawText(title, centerX,
                                centerY + complication1TextPaint.getTextSize() * 1.0f , complication1TextPaint);

                    } else {
                        resetTextPaint(complication1TextPaint, 15);
                        resizePaintTextSize(title, width, complication1TextPaint);
                        resizePaintTextSize(title_short, width, complication1TextPaint);

                        canvas.drawText(title, centerX,
                                centerY - complication1TextPaint.getTextSize() * 0.3f, complication1TextPaint);

                        canvas.drawText(title_short, centerX,
                                centerY + complication1TextPaint.getTextSize() * 0.9f , complication1TextPaint);

                    }
                }
            }
        }
    }

    /**
     * Greedy word wrap into exactly three entries when the title is non-empty, unused lines being
     * "". An empty title gives an empty list. Each line starts with the first remaining word, even
     * one longer than the limit, then adds following words while the line length plus the word
     * length stays within the limit. Once one word fails, later words wait for the next line.
     * Words left after three lines are dropped. Example, limit 9: "Next meeting at noon" becomes
     * "Next", "meeting at", "noon".
     */
    private ArrayList<String> setLongText(String title, int length) {
        // Convert String to List
        String[] a = title.split(" ");
        ArrayList<String> stringList = new ArrayList<>(Arrays.asList(a));
        ArrayList<String> drawTitle = new ArrayList<>();

        if (title.length() >= 1) {

            for (int i = 0; i < 3; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                boolean repeat = true;
                ArrayList<Integer> intList = new ArrayList<>();

                if (stringList.size() >= 1) {
                    for (int x = 0; x < stringList.size(); x++) {
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(stringList.get(x));
                            intList.add(x);
                        } else {

                            if (stringBuilder.length() + stringList.get(x).length() <= length && repeat) {
                                stringBuilder.append(" ");
                                stringBuilder.append(stringList.get(x));
                                intList.add(x);
                            } else {
                                repeat = false;
                            }
                        }
                    }

                    if (intList.size() >= 1) {
                        // Indices are removed from the highest down, so each removal leaves the
                        // lower indices still valid.
                        Collections.reverse(intList);
                        for (Integer integer : intList) {
                            stringList.remove((int) integer);
                        }
                    }
                }

                if (stringBuilder.length() >= 1) {
                    drawTitle.add(stringBuilder.toString());
                } else {
                    drawTitle.add("");
                }
            }
        }

        return drawTitle;
    }

    /**
     * Complications are always drawn when interactive. While inAmbientMode is set they are drawn
     * only if "isDrawCompsSwitch" is on, which is the default.
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * The four laid-out slots, drawn one after another onto the same canvas.
     */
    private void drawDigital(Canvas canvas) {
        drawComplications(COMPLICATION_DIGITAL, canvas);
        drawComplications(COMPLICATION_DATE, canvas);
        drawComplications(COMPLICATION_WATCH, canvas);
        drawComplications(COMPLICATION_STEP, canvas);
    }

    /**
     * Computes target hand angles from the current time. The hour hand moves 30 degrees per hour
     * plus 0.5 per minute, truncated to a whole degree. Minutes move 6 degrees each. Seconds move
     * 6 degrees per second, including the millisecond fraction in smooth mode. At 3:40:15.5 this
     * gives 110, 240, and 93 smooth or 90 stepped.
     */
    private void setTime() {
        analogCalendar.setTimeInMillis(System.currentTimeMillis());

        int hour = analogCalendar.get(Calendar.HOUR);
        int minute = analogCalendar.get(Calendar.MINUTE);

        hourRotation = (int) ((hour * 30) + (minute * 0.5f));
        minuteRotation = minute * 6;

        float milliseconds = analogCalendar.get(Calendar.MILLISECOND) / 1000f;
        float time = analogCalendar.get(Calendar.SECOND) + milliseconds;
        if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            secondRotation = time * 6;
        } else {
            secondRotation = analogCalendar.get(Calendar.SECOND) * 6;
        }

        // The displayed angles go through setRotation, which may still be sweeping toward these
        // targets.
        for (int id : ROTATION_IDS) {
            setRotation(id);
        }
    }

    private void resetAnimations() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            rotationArray.put(ROTATION_HOUR, hourRotation);
            rotationArray.put(ROTATION_MINUTE, minuteRotation);
            rotationArray.put(ROTATION_SECOND, secondRotation);
        } else {
            for (int id : ROTATION_IDS) {
                rotationArray.put(id, 0f);
            }
            for (int id : ROTATION_IDS) {
                startRotationArray.put(id, true);
            }
        }
    }

    /**
     * While a hand's start flag is set, animation is on, and the face is neither a widget nor
     * always-ambient, the displayed angle grows by the getSpeed step each frame. Once the next
     * step would reach the target it snaps to the target and clears the flag, and from then on it
     * tracks the target directly. A minute hand heading for 240 moves in 20-degree steps up to
     * 180, then 9, 8, 7 and finally 2-degree steps before snapping.
     */
    private void setRotation(int id) {
        switch (id) {
            case ROTATION_HOUR:
                if (startRotationArray.get(id) && sharedPrefs.getBoolean("isAnalogAnimated", false)
                        && !(isWidget)
                        && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if ((rotationArray.get(id) + getSpeed(rotationArray.get(id), hourRotation)) < hourRotation) {
                        rotationArray.put(id, rotationArray.get(id) + getSpeed(rotationArray.get(id), hourRotation));
                    } else {
                        startRotationArray.put(id, false);
                        rotationArray.put(id, hourRotation);
                    }
                } else {
                    rotationArray.put(id, hourRotation);
                }
                break;
            case ROTATION_MINUTE:
                if (startRotationArray.get(id) && sharedPrefs.getBoolean("isAnalogAnimated", false)
                        && !(isWidget)
                        && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if ((rotationArray.get(id) + getSpeed(rotationArray.get(id), minuteRotation)) < minuteRotation) {
                        rotationArray.put(id, rotationArray.get(id) + getSpeed(rotationArray.get(id), minuteRotation));
                    } else {
                        startRotationArray.put(id, false);
                        rotationArray.put(id, minuteRotation);
                    }
                } else {
                    rotationArray.put(id, minuteRotation);
                }
                break;
            case ROTATION_SECOND:
                if (startRotationArray.get(id) && sharedPrefs.getBoolean("isAnalogAnimated", false)
                        && !(isWidget)
                        && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if ((rotationArray.get(id) + getSpeed(rotationArray.get(id), secondRotation)) < secondRotation) {
                        rotationArray.put(id, rotationArray.get(id) + getSpeed(rotationArray.get(id), secondRotation));
                    } else {
                        startRotationArray.put(id, false);
                        rotationArray.put(id, secondRotation);
                    }
                } else {
                    rotationArray.put(id, secondRotation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is drawn when "isAnalogSwitch" is off. Outline mode in either ambient state gets
     * outline hour and minute hands only; every other case gets full hands.
     */
    private void drawAnalog(Canvas canvas) {
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if ((sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)) {
                    analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
                } else {
                    analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE),
                            rotationArray.get(ROTATION_SECOND));
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if ((sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE)) {
                    analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
                } else {
                    analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE),
                            rotationArray.get(ROTATION_SECOND));
                }
            } else {
                analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE),
                        rotationArray.get(ROTATION_SECOND));
            }
        }
    }

    /**
     * Each hand rotates about a pivot at its image's horizontal centre and 0.8194 of its height,
     * and is then translated so that pivot lands on the face centre. The pivot is taken from the
     * regular hand image, so the outline image must share its size.
     */
    private void analogAmbient(Canvas canvas, float hour, float minute) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hour, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.8193605f);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.8193605f);

        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minute, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.8193605f);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.8193605f);

        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
    }

    /**
     * For each hand the shadow goes down first, offset down and right, then the colour and outline
     * layers. In glow mode while inAmbientMode is set, the glow colour image goes over the
     * outline; otherwise the colour layer goes under it.
     */
    private void analogNonAmbient(Canvas canvas, float hour, float minute, float second) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hour, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.8193605f);
        handHourMatrix.setRotate(hour, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.8193605f);
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX,
                mCenterY - hourHandShadowBitmap.getHeight() * 0.8193605f + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.8193605f);

        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, backgroundBitmapPaint);

        if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {

            canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHighlightTintBitmapPaint);
            canvas.drawBitmap(hourHandColorGlowBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        } else {

            canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);
            canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHighlightTintBitmapPaint);
        }

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minute, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.8193605f);
        handMinuteMatrix.setRotate(minute, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.8193605f);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX,
                mCenterY - minuteHandShadowBitmap.getHeight() * 0.8193605f + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.8193605f);

        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, backgroundBitmapPaint);

        if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {

            canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorHighlightTintBitmapPaint);
            canvas.drawBitmap(minuteHandColorGlowBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        } else {

            canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
            canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorHighlightTintBitmapPaint);
        }

        // The second hand appears only when interactive and not in widget mode. Its shadow uses
        // clockHandBitmapPaint rather than backgroundBitmapPaint.
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(second, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.8193605f);
            handSecondMatrix.setRotate(second, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.8193605f);
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX,
                    mCenterY - secondHandBitmap.getHeight() * 0.8193605f + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 0.8193605f);

            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorHighlightTintBitmapPaint);

            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                canvas.drawBitmap(secondHandColorGlowBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            } else {
                canvas.drawBitmap(secondHandColorBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            }
        }
    }

    /**
     * Numbers are drawn only with "isNumbersSwitch" on. While inAmbientMode is set, outline mode
     * shows none. The glow colour layer is used only in glow mode while inAmbientMode is set;
     * otherwise the plain colour layer goes over the base numbers.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {

                    canvas.drawBitmap(numbersBitmap,
                            canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                            colorHighlightTintBitmapPaint);

                    if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                        canvas.drawBitmap(numbersColorGlowBitmap,
                                canvas.getWidth() / 2 - numbersColorGlowBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 - numbersColorGlowBitmap.getHeight() / 2,
                                numbersBitmapPaint);

                    } else {
                        canvas.drawBitmap(numbersColorBitmap,
                                canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2,
                                numbersBitmapPaint);

                    }
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {

                canvas.drawBitmap(numbersBitmap,
                        canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2,
                        colorHighlightTintBitmapPaint);

                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                    canvas.drawBitmap(numbersColorGlowBitmap,
                            canvas.getWidth() / 2 - numbersColorGlowBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersColorGlowBitmap.getHeight() / 2,
                            numbersBitmapPaint);

                } else {
                    canvas.drawBitmap(numbersColorBitmap,
                            canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2,
                            numbersBitmapPaint);

                }
            }
        }
    }

    /**
     * Registers the time zone receiver for non-widget faces and rebuilds the date formats when
     * shown, and unregisters when hidden. The ready flag is set in both cases and is never cleared
     * here.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget)
                registerReceiver();

            initFormats();
        } else {
            if (!isWidget)
                unregisterReceiver();
        }

        isWatchfaceReady = true;
    }

    /**
     * Both formats are bound to digitalCalendar, so they follow its zone. They are rebuilt on
     * visibility changes and zone broadcasts, which picks up the current default locale. "MMM, d"
     * gives text like "Jan, 7" in English.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    private void setBackgroundRotateDegree(int degree) {
        backgroundRotateDegree -= degree;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Chooses the unit from "isCelciusRadio" (Celsius by default) and stores the text under
     * "temp": 20 becomes "20°".
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * "85%" gives 85. Text that is not a number after removing "%" falls back to 100.
     */
    private int getBatteryPercent(String percentString) {
        try {
            return Integer.parseInt(percentString.replace("%", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 100;
        }
    }

    /**
     * Builds the date lines through DateFormatter with the "dateFormat" preference (default 2). A
     * null first entry keeps the previous dateString1.
     */
    public void setDateStrings() {
        String[] dateStringArray = new DateFormatter(dateLines,
                sharedPrefs.getInt("dateFormat", 2), isAbrev).getDateStringArray();

        if (dateStringArray[0] != null) {
            dateString1 = dateStringArray[0];
        }
    }

    /**
     * The stored temperature is taken as Fahrenheit and converted for Celsius display. The weather
     * icon fits 0.7 × the step slot height when steps share the slot, otherwise the full height.
     * drawClock is false while the icon is rebuilt.
     */
    public void setWeather() {
        Log.d(TAG, "setWeather: ");

        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);

        setTemp();

        if (sharedPrefs.getBoolean("isStepSwitch", false)) {
            weatherIconBitmap =
                    scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                            compHeightArray.get(COMPLICATION_STEP) * 0.7f, true);
        } else {
            weatherIconBitmap =
                    scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                            compHeightArray.get(COMPLICATION_STEP), true);
        }

        drawClock = true;
    }

    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
        }
    }

    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Removes pending runs of the redraw loop; start resumes it.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Switches onDraw between the widget and the screen paths. resetEverything turns it on only
     * for the duration of a rebuild.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    // Returns the smaller of the two values.
    private int smaller(int int1, int int2) {
        if (int1 > int2) {
            return int2;
        } else {
            return int1;
        }
    }

    /**
     * Degrees added per frame during the start-up sweep, from 2 for gaps of 10 degrees or less up
     * to 20 for gaps over 75.
     */
    private static final int SPEED_1 = 2;
    private static final int SPEED_2 = 3;
    private static final int SPEED_3 = 4;
    private static final int SPEED_4 = 5;
    private static final int SPEED_5 = 6;
    private static final int SPEED_6 = 7;
    private static final int SPEED_7 = 8;
    private static final int SPEED_8 = 9;
    private static final int SPEED_9 = 10;
    private static final int SPEED_10 = 20;

    // Step size of the start-up hand animation; larger gaps move faster.
    private float getSpeed(float current, float target) {
        float diff = target - current;

        if (diff <= 10) {
            return SPEED_1;
        } else if (diff <= 15) {
            return SPEED_2;
        } else if (diff <= 20) {
            return SPEED_3;
        } else if (diff <= 25) {
            return SPEED_4;
        } else if (diff <= 35) {
            return SPEED_5;
        } else if (diff <= 45) {
            return SPEED_6;
        } else if (diff <= 55) {
            return SPEED_7;
        } else if (diff <= 65) {
            return SPEED_8;
        } else if (diff <= 75) {
            return SPEED_9;
        } else {
            return SPEED_10;
        }
    }

    private int updateLongTextRefresh(int longTextRefresh) {
        if (longTextRefresh <= 3) {
            return longTextRefresh + 1;
        } else {
            return 0;
        }
    }

    /**
     * Skips null. A recycled bitmap cannot be drawn, so the images must be rebuilt before the next
     * draw that uses them.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the decoded images and icons. resetEverything and the wallpaper out-of-memory path
     * rebuild them straight after.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundTopBitmap);
        recycleBitmap(largeMarkersBitmap);
        recycleBitmap(smallMarkersBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(numbersColorBitmap);
        recycleBitmap(plateBitmap);
        recycleBitmap(plateBottomBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(digitalTopPlateBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(dateTopPlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(batteryPlateBottomBitmap);
        recycleBitmap(batteryPlateSingleBitmap);
        recycleBitmap(batteryPlateBothBitmap);
        recycleBitmap(batteryPlateTopBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandColorBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * On a zone change, only the calendars left on "default" follow the new system zone; an
     * explicitly chosen zone is kept. Time is then reset to now in the broadcast zone, and the
     * formats are rebuilt.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
                digitalCalendar.setTimeZone(TimeZone.getDefault());

            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
                analogCalendar.setTimeZone(TimeZone.getDefault());

            // Time.clear switches the Time object to the named zone, and setToNow then fills it
            // with the current time there.
            if (intent.getStringExtra(Intent.EXTRA_TIMEZONE) != null)
                time.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));

            time.setToNow();

            initFormats();
        }
    };

    /**
     * Each calendar uses its saved zone id, or the system default when the id is "default". An id
     * that Java's TimeZone does not recognise resolves to GMT.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        else
            analogCalendar.setTimeZone(TimeZone.getDefault());

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        else
            digitalCalendar.setTimeZone(TimeZone.getDefault());
    }
}
