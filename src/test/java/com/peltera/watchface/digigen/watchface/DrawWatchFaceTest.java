package com.peltera.watchface.digigen.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.peltera.watchface.digigen.HomeScreen;
import com.peltera.watchface.digigen.utils.PelteraData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face drawn as a widget of a 400 px face. The screen is large enough for getWidgetBitmap to
 * return the widget unscaled, so a point (x, y) of the face is pixel (x + 80, y + 80).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class DrawWatchFaceTest {

    // a point on the background art only, and one on the digital plate beside the time
    private static final int[] BACKGROUND = {285, 285};
    private static final int[] DIGITAL_PLATE = {130, 280};

    private Context context;
    private SharedPreferences sharedPrefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sharedPrefs = context.getSharedPreferences("DigiGen_Prefs", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("isAnalogSwitch", false).commit();
    }

    private Bitmap drawWidget() {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, 400);
        drawWatchFace.createWatchWidget();
        return drawWatchFace.getWidgetBitmap();
    }

    private static int at(Bitmap widget, double x, double y) {
        return widget.getPixel(80 + (int) Math.round(x), 80 + (int) Math.round(y));
    }

    private static int at(Bitmap widget, int[] point) {
        return at(widget, point[0], point[1]);
    }

    /**
     * The point at the given angle (0° at 3 o'clock, clockwise) on the ranged ring of slot 2
     * (centre x 132) or slot 5 (268).
     */
    private static int onRing(Bitmap widget, double centerX, double degrees) {
        double radius = 400 * 0.17391305 * 0.45;
        return at(widget, centerX + radius * Math.cos(Math.toRadians(degrees)),
                190.85 + radius * Math.sin(Math.toRadians(degrees)));
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected #%08X, was #%08X", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3
                        && Color.alpha(actual) == 255);
    }

    /**
     * Pixels of the text colour (#E0F0FF) in a box of the face.
     */
    private static int brightPixels(Bitmap widget, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = at(widget, x, y);
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    private void edit(Object... keysAndValues) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt((String) keysAndValues[i], (Integer) value);
            } else {
                editor.putString((String) keysAndValues[i], (String) value);
            }
        }
        editor.commit();
    }

    @Test
    public void widgetShowsFaceInsideItsFrame() throws Exception {
        edit("isAnalogSwitch", true);
        HomeScreen.save(drawWidget(), "face-widget.png");

        // without the hands, which may pass over any point of the face
        edit("isAnalogSwitch", false);
        Bitmap widget = drawWidget();

        assertEquals(560, widget.getWidth());
        assertColor(0xFF1C2233, at(widget, BACKGROUND));
        assertColor(0xFF2A3140, at(widget, DIGITAL_PLATE));
        // the frame ring of widgetImage 0 around the face, and nothing outside the round face
        assertColor(0xFFB8BCC4, at(widget, 200, -30));
        assertEquals(0, Color.alpha(widget.getPixel(2, 2)));
    }

    @Test
    public void screenModesInAmbient() {
        edit("inAmbientMode", true, "screenMode", 1);
        assertColor(0xFF2A3140, at(drawWidget(), DIGITAL_PLATE));

        edit("screenMode", 2);
        assertColor(Color.LTGRAY, at(drawWidget(), DIGITAL_PLATE));

        edit("screenMode", 3);
        Bitmap glow = drawWidget();
        assertColor(0xFF303030, at(glow, DIGITAL_PLATE));
        assertColor(0xFF0E1119, at(glow, BACKGROUND));

        // outline: a black face and only the plate's outline
        edit("screenMode", 0);
        Bitmap outline = drawWidget();
        assertColor(Color.BLACK, at(outline, DIGITAL_PLATE));
        assertColor(Color.BLACK, at(outline, BACKGROUND));

        // always-ambient follows the same modes; out of ambient the theme shows whatever the mode
        edit("inAmbientMode", false, "isAlwaysAmbient", true, "screenMode", 2);
        assertColor(Color.LTGRAY, at(drawWidget(), DIGITAL_PLATE));
        edit("isAlwaysAmbient", false);
        assertColor(0xFF2A3140, at(drawWidget(), DIGITAL_PLATE));
    }

    @Test
    public void themeColoursAndNumbers() {
        edit("background2ColorPicker", Color.GREEN);
        Bitmap widget = drawWidget();
        assertColor(Color.GREEN, at(widget, DIGITAL_PLATE));
        assertColor(0xFFFFD54F, at(widget, 200, 56));

        edit("isNumbersSwitch", false);
        assertColor(0xFF1C2233, at(drawWidget(), 200, 56));
    }

    @Test
    public void handsFollowTheAnalogTimeZone() {
        // a zone where the hour hand stands well apart from the minute hand
        Calendar calendar = null;
        double hourAngle = 0;
        for (int offset = 0; offset < 12; offset++) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+" + offset));
            hourAngle = calendar.get(Calendar.HOUR) * 30 + (int) (calendar.get(Calendar.MINUTE) * 0.5f);
            double gap = Math.abs(hourAngle - calendar.get(Calendar.MINUTE) * 6) % 360;
            if (gap > 40 && gap < 320) {
                edit("analogTimeZoneSelectedId", "GMT+" + offset);
                break;
            }
        }
        edit("isAnalogSwitch", true, "hoursColorPicker", Color.RED);
        Bitmap widget = drawWidget();

        // 70 px out along the hour hand, 6 px beside its middle line: the hand's colour layer
        double radians = Math.toRadians(hourAngle);
        double x = 200 + 70 * Math.sin(radians) + 6 * Math.cos(radians);
        double y = 200 - 70 * Math.cos(radians) + 6 * Math.sin(radians);
        assertColor(Color.RED, at(widget, x, y));
    }

    @Test
    public void digitalClockShowsAmPmOnlyIn12Hours() {
        assertTrue(brightPixels(drawWidget(), 268, 266, 310, 290) > 20);

        edit("isArmyTimeSwitch", true);
        assertEquals(0, brightPixels(drawWidget(), 268, 266, 310, 290));
    }

    @Test
    public void phoneBatteryRingFollowsThePercent() {
        // slot 2 is centred at (132, 191); its ring runs clockwise from 12 o'clock
        edit("isPhoneSwitch", true, "phoneBattery", "42%");
        Bitmap widget = drawWidget();
        assertColor(0xFF4CAF50, at(widget, 161, 191));
        assertColor(0xFF3A4250, at(widget, 103, 191));

        // a value that doesn't parse counts as full
        edit("phoneBattery", "n/a");
        assertColor(0xFF4CAF50, at(drawWidget(), 103, 191));
    }

    @Test
    public void weatherShowsTemperatureInTheChosenUnitAndItsIcon() {
        PelteraData pelteraData = new PelteraData(context, "data", "TEST_KEY");
        pelteraData.putInt("currentTemp", 50);
        pelteraData.putInt("weatherCondition", 32);
        edit("isWeatherSwitch", true);

        Bitmap widget = drawWidget();
        assertEquals("10°", sharedPrefs.getString("temp", ""));
        // the clear icon is a solid disc; the no-data icon a ring around the plate's colour
        assertColor(Color.WHITE, at(widget, 268, 172));

        pelteraData.putInt("weatherCondition", -1);
        edit("isCelciusRadio", false);
        widget = drawWidget();
        assertEquals("50°", sharedPrefs.getString("temp", ""));
        assertColor(0xFF20283A, at(widget, 268, 172));
    }

    @Test
    public void thirdPartyComplicationData() throws Exception {
        // a range of 0 to 100 at 25 sweeps 85° from 10° past 12 o'clock, over a grey track
        edit("isThirdPartyCompWatch", true, "COMPLICATION_WATCH_DATA", "false_Load_cpu_25_0_100_false");
        Bitmap widget = drawWidget();
        assertColor(0xFFF44336, onRing(widget, 132, -40));
        assertColor(0xFF808080, onRing(widget, 132, 90));

        // the value counts from the range's start: 35 of 10 to 60 sweeps half the ring, to 90°,
        // and 5 of -20 to 80 sweeps 85° as above; in the step slot too
        edit("COMPLICATION_WATCH_DATA", "false_Load_cpu_35_10_60_false",
                "isThirdPartyCompStep", true, "COMPLICATION_STEP_DATA", "false_Load_cpu_5_-20_80_false");
        widget = drawWidget();
        assertColor(0xFF808080, onRing(widget, 132, 120));
        assertColor(0xFFF44336, onRing(widget, 132, 60));
        assertColor(0xFFF44336, onRing(widget, 268, -40));

        // fewer than seven fields draw nothing
        edit("COMPLICATION_WATCH_DATA", "false_Load");
        assertColor(0xFF1C2233, at(drawWidget(), 132, 191));

        // an icon file from external storage, recoloured in the text colour
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File icons = new File(Environment.getExternalStorageDirectory(), "FaceWorks/WatchFaces/icons");
        icons.mkdirs();
        Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(icons, "DigiGen_COMPLICATION_WATCH_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit("COMPLICATION_WATCH_DATA", "true_TYPE-ICON__-1_-1_-1_false");
        assertColor(Color.WHITE, at(drawWidget(), 132, 191));
    }
}
