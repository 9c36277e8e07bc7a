// Stand-in for the hosts the app downloads from, which no machine here reaches: the map tile
// server (tile.openstreetmap.org), the weather overlay tiles (tile.openweathermap.org), the weather
// API's box and forecast calls (api.openweathermap.org) and its icons (openweathermap.org/img).
// The app's URLs stay as they are: the JVM's http.proxyHost and http.proxyPort point its HTTP here,
// and requests are dispatched on the host and path of the absolute URI. Places and forecasts come
// from weather.json beside this file; tiles and icons are solid-colour PNGs made here.
package com.lanvalin.weatherscan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class WeatherHostServer
{
    private static final Pattern BASE_TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern OVERLAY_TILE = Pattern.compile("/map/(\\w+)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern ICON = Pattern.compile("/img/w/(\\d\\d)([dn])\\.png");
    /**
     * Overlay colours, ARGB and partly transparent, one for each layer the weather host serves.
     */
    private static final Map<String, Integer> LAYER_COLOURS = new HashMap<>();
    static {
        LAYER_COLOURS.put("snow", 0xA0E0F0FF);
        LAYER_COLOURS.put("temp", 0xA0FF3000);
        LAYER_COLOURS.put("wind", 0xA000C0C0);
        LAYER_COLOURS.put("pressure_cntr", 0xA0800080);
        LAYER_COLOURS.put("pressure", 0xA0C040FF);
        LAYER_COLOURS.put("rain_cls", 0xA00060FF);
        LAYER_COLOURS.put("rain", 0xA0000080);
        LAYER_COLOURS.put("precipitation_cls", 0xA0008080);
        LAYER_COLOURS.put("precipitation", 0xA0004040);
        LAYER_COLOURS.put("clouds_cls", 0xA0808080);
        LAYER_COLOURS.put("clouds", 0xA0D0D0D0);
    }
    /**
     * Icon colours by weather code: sun, few clouds, clouds, showers, rain, storm, snow, mist.
     */
    private static final Map<String, Integer> ICON_COLOURS = new HashMap<>();
    static {
        ICON_COLOURS.put("01", 0xFFFFD000);
        ICON_COLOURS.put("02", 0xFFFFF080);
        ICON_COLOURS.put("03", 0xFFC0C0C0);
        ICON_COLOURS.put("04", 0xFF707070);
        ICON_COLOURS.put("09", 0xFF4080FF);
        ICON_COLOURS.put("10", 0xFF0040C0);
        ICON_COLOURS.put("11", 0xFF8000C0);
        ICON_COLOURS.put("13", 0xFFFFFFFF);
        ICON_COLOURS.put("50", 0xFFE0D0B0);
    }

    private final JSONObject data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer httpServer;

    public WeatherHostServer() throws IOException, JSONException
    {
        try (InputStream inputStream = WeatherHostServer.class.getResourceAsStream("/weather.json");
             Scanner scanner = new Scanner(inputStream, "UTF-8")) {
            data = new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /**
     * Listens on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it.
     */
    public void start() throws IOException
    {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpServer.getAddress().getPort()));
    }

    public void stop()
    {
        httpServer.stop(0);
    }

    /**
     * Each request served so far, as host and path.
     */
    public List<String> getRequests()
    {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        requests.add(host + path);
        Map<String, String> query = query(uri.getRawQuery());
        int status = 200;
        byte[] body;
        String type = "image/png";
        try {
            Matcher matcher;
            if ("tile.openstreetmap.org".equals(host) && (matcher = BASE_TILE.matcher(path)).matches()) {
                int zoom = Integer.parseInt(matcher.group(1));
                int column = Integer.parseInt(matcher.group(2));
                int row = Integer.parseInt(matcher.group(3));
                // Neighbouring tiles alternate between two colours, which change with the zoom
                int shade = 0x10 * (zoom % 4);
                body = png(256, 256, (column + row) % 2 == 0 ? 0xFFC0E0A0 - shade : 0xFFA0C0E0 - (shade << 8));
            } else if ("tile.openweathermap.org".equals(host) && (matcher = OVERLAY_TILE.matcher(path)).matches()
                    && LAYER_COLOURS.containsKey(matcher.group(1))) {
                body = png(256, 256, LAYER_COLOURS.get(matcher.group(1)));
            } else if ("openweathermap.org".equals(host) && (matcher = ICON.matcher(path)).matches()
                    && ICON_COLOURS.containsKey(matcher.group(1))) {
                int colour = ICON_COLOURS.get(matcher.group(1));
                // Night icons are darker
                body = png(50, 50, matcher.group(2).equals("n") ? (colour >> 1) & 0x7F7F7F | 0xFF000000 : colour);
            } else if ("api.openweathermap.org".equals(host) && path.equals("/data/2.5/box/city")) {
                body = box(data.getJSONArray("cities"), query.get("bbox"));
                type = "application/json";
            } else if ("api.openweathermap.org".equals(host) && path.equals("/data/2.5/box/station")) {
                body = box(data.getJSONArray("stations"), query.get("bbox"));
                type = "application/json";
            } else if ("api.openweathermap.org".equals(host) && path.equals("/data/2.5/forecast")
                    && data.getJSONObject("forecasts").has(String.valueOf(query.get("id")))) {
                body = forecast(data.getJSONObject("forecasts").getJSONObject(query.get("id")));
                type = "application/json";
            } else {
                status = 404;
                body = "{\"cod\":\"404\",\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = ("{\"cod\":\"400\",\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return query;
    }

    /**
     * The places inside bbox=lonLeft,latBottom,lonRight,latTop,zoom, as {"cnt": N, "list": [...]}.
     */
    private static byte[] box(JSONArray places, String bbox) throws JSONException
    {
        String[] parts = bbox.split(",");
        double left = Double.parseDouble(parts[0]);
        double bottom = Double.parseDouble(parts[1]);
        double right = Double.parseDouble(parts[2]);
        double top = Double.parseDouble(parts[3]);
        JSONArray list = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject coord = places.getJSONObject(i).getJSONObject("coord");
            double latitude = coord.getDouble("Lat");
            double longitude = coord.getDouble("Lon");
            if (longitude >= left && longitude < right && latitude >= bottom && latitude < top) {
                list.put(places.getJSONObject(i));
            }
        }
        return new JSONObject().put("cod", 200).put("cnt", list.length()).put("list", list).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Three-hour entries from the stored start time and steps of [kelvin, ground level hPa].
     */
    private static byte[] forecast(JSONObject stored) throws JSONException
    {
        JSONArray steps = stored.getJSONArray("steps");
        JSONArray list = new JSONArray();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject main = new JSONObject()
                    .put("temp", steps.getJSONArray(i).getDouble(0))
                    .put("grnd_level", steps.getJSONArray(i).getDouble(1));
            // Entries carry only dt and a main holding temp and grnd_level, and the body has no
            // city object, whereas OpenWeatherMap's forecast gives each entry weather, wind,
            // clouds and dt_txt as well, and puts pressure, humidity and more in main.
            list.put(new JSONObject().put("dt", stored.getLong("start") + i * 3 * 3600L).put("main", main));
        }
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A PNG of one ARGB colour, 8-bit RGBA.
     */
    static byte[] png(int width, int height, int argb) throws IOException
    {
        byte[] pixel = {(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) deflater.write(pixel);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 6, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.writeInt(content.length);
        out.write(typeBytes);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }
}
