package com.peltera.watchface.digigen.weather.OpenWeather;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.digigen.R;
import com.peltera.watchface.digigen.utils.PelteraData;
import com.peltera.watchface.digigen.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks OpenWeather for the current weather at the phone's last known location, in imperial units,
 * stores its condition and temperature in PelteraData "data" and redraws the widgets. Without a
 * location, or when the answer fails or does not parse, what was stored stays.
 */
public class WeatherService extends Service {

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "DigiGen_Prefs";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class WeatherTask extends AsyncTask<Void, Void, int[]> {

        private final int startId;

        WeatherTask(int startId) {
            this.startId = startId;
        }

        /**
         * Returns the condition code and the temperature in °F, or null when there is none.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            Location location = getLastLocation();
            if (location == null) {
                Log.d(TAG, "no location");
                return null;
            }

            try {
                JSONObject weather = new JSONObject(requestWeather(location));
                int condition = ConvertCondition.ConvertConditionResult(
                        weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                int temperature = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                return new int[]{condition, temperature};
            } catch (IOException | JSONException e) {
                Log.d(TAG, "weather request failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(int[] weather) {
            if (weather != null) {
                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "PLACEHOLDER_DATA_KEY");
                pelteraData.putInt("weatherCondition", weather[0]);
                pelteraData.putInt("currentTemp", weather[1]);
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());

                Utils.updateWidgets(WeatherService.this,
                        getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            }
            stopSelf(startId);
        }
    }

    /**
     * The newest last known location of the enabled providers, or null without the permission.
     */
    private Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        return location;
    }

    /**
     * The API's address comes from the "weatherApiUrl" preference, so that a run can point it at
     * another server; by default it is the one in the string resources.
     */
    private String requestWeather(Location location) throws IOException {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String address = sharedPrefs.getString("weatherApiUrl", getString(R.string.openweather_api_url))
                + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                + "&units=imperial&appid=" + getString(R.string.openweather_api_key);

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream inputStream = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
