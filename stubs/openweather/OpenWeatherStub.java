/*
 * A local stand-in for OpenWeather's current-weather API, for runs and tests on this machine: it
 * serves only what the weather service asks, GET /data/2.5/weather?lat=..&lon=..&units=..&appid=..,
 * answering with the reading nearest to the asked place from the readings file it is started with.
 *
 * Readings file: one reading a line, "place,lat,lon,condition id,description,temperature in kelvin";
 * lines starting with # are left out.
 *
 * Start: java stubs/openweather/OpenWeatherStub.java stubs/openweather/readings.csv [port]
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    private static class Reading {
        String place;
        double lat;
        double lon;
        int conditionId;
        String description;
        double kelvin;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = start(Paths.get(args[0]), port);
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/data/2.5/weather");
    }

    /**
     * Serves the readings on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(Path readingsFile, int port) throws IOException {
        List<Reading> readings = new ArrayList<>();
        for (String line : Files.readAllLines(readingsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (line.isBlank() || line.startsWith("#") || fields.length < 6) {
                continue;
            }
            Reading reading = new Reading();
            reading.place = fields[0].trim();
            reading.lat = Double.parseDouble(fields[1].trim());
            reading.lon = Double.parseDouble(fields[2].trim());
            reading.conditionId = Integer.parseInt(fields[3].trim());
            reading.description = fields[4].trim();
            reading.kelvin = Double.parseDouble(fields[5].trim());
            readings.add(reading);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, readings));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<Reading> readings) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }

        // Any non-empty appid is accepted here, unlike OpenWeather, which answers 401 to a key it
        // does not know.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"no API key given\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"lat and lon are needed\"}");
            return;
        }

        // The answer comes from the nearest line of the readings file, however far from the asked
        // place it lies, unlike OpenWeather, which reports the weather at the asked place itself.
        Reading nearest = readings.get(0);
        for (Reading reading : readings) {
            if (distance(reading, lat, lon) < distance(nearest, lat, lon)) {
                nearest = reading;
            }
        }

        String units = query.getOrDefault("units", "standard");
        double temperature = nearest.kelvin;
        if (units.equals("imperial")) {
            temperature = (nearest.kelvin - 273.15) * 9 / 5 + 32;
        } else if (units.equals("metric")) {
            temperature = nearest.kelvin - 273.15;
        }

        // The body holds only coord, one weather entry with id and description, main.temp, name
        // and cod, far fewer fields than OpenWeather sends.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%d,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest.lon, nearest.lat, nearest.conditionId, nearest.description, temperature, nearest.place));
    }

    // degrees on the ground, with the longitude narrowed towards the poles
    private static double distance(Reading reading, double lat, double lon) {
        double dLat = reading.lat - lat;
        double dLon = (reading.lon - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
