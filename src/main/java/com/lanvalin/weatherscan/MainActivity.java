/*
 * Shows a zoomable world map of 256-pixel OpenStreetMap tiles cached in app-private files and,
 * according to a saved layer index, either blends an OpenWeatherMap weather tile over each map
 * tile or adds station or city markers fetched for that tile's bounding box. The TileView calls
 * the bitmap provider built in onCreate once per tile; that provider works under a one-permit
 * semaphore and hands view changes to the UI thread. Tapped markers show a callout that starts a
 * GRAPHS intent carrying the marker id. A state field gates lifecycle work: position is saved only
 * while browsing, and the home button recentres on the first GPS location.
 */
package com.lanvalin.weatherscan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qozix.tileview.TileView;
import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are shared between the UI thread and the bitmap provider, which does blocking
 * network reads and posts its view work through runOnUiThread; the marker maps, layer and state
 * are read on both sides, and the semaphore orders only the provider's own calls, not UI-thread
 * code.
 */
public class MainActivity extends AppCompatActivity
{
    // My constants
    private final int NUMBER_OF_DETAIL_LEVELS = 15;
    /**
     * Equals 2^-14, i.e. 1/16384, the scale given to detail level "1" in onCreate (1 / 2^(15 -
     * 1)); the zoom-out button never goes below it, and zooming in past scale 1 wraps back to it.
     */
    private final double MINIMUM_SCALE = 6.103515625e-05;
    /**
     * Tile edge in pixels for both the base tiles and every pixel/coordinate conversion; with 15
     * detail levels the full mosaic is 2^15 x 256 = 8,388,608 pixels per side, which still fits in
     * an int.
     */
    private final int TILE_WIDTH_PIXELS = 256;
    private final int TILE_HEIGHT_PIXELS = 256;
    private final boolean DEBUG = false;
    private final int NUMBER_OF_DOWNLOAD_TRIES = 4;
    /**
     * Milliseconds, so 10 seconds each for connecting and reading in the tile, icon and JSON downloads.
     */
    private final int URL_CONNECTION_CONNECT_TIMEOUT = 10000;   // Milliseconds
    private final int URL_CONNECTION_READ_TIMEOUT = 10000;
    private final double GREENWICH_LATITUDE = 51.4778;
    private final double GREENWICH_LONGITUDE = 0.0015;
    /**
     * Layer values are stored exactly as picked in the layers dialog, where the tapped row of
     * R.array.layer_names becomes the value, so that array's order has to match these numbers.
     * Values 0 to 10 choose an overlay path in downloadOpenWeatherMapTile; 11 and 12 switch the
     * provider to markers instead.
     */
    private final int LAYER_SNOW = 0;
    private final int LAYER_TEMPERATURE = 1;
    private final int LAYER_WIND = 2;
    private final int LAYER_PRESSURE_CONTOUR = 3;
    private final int LAYER_PRESSURE = 4;
    private final int LAYER_RAIN_CLASSIC = 5;
    private final int LAYER_RAIN = 6;
    private final int LAYER_PRECIPITATION_CLASSIC = 7;
    private final int LAYER_PRECIPITATION = 8;
    private final int LAYER_CLOUDS_CLASSIC = 9;
    private final int LAYER_CLOUDS = 10;
    private final int LAYER_STATIONS = 11;
    private final int LAYER_CITIES = 12;
    /**
     * A new instance starts in STARTING, the posted start-up runnable moves it to BROWSING, the
     * home button moves to HOMING or, when permission must first be asked, HOMING_PENDING, and a
     * location update, a denial or a second press returns to BROWSING.
     */
    private final int STATE_STARTING = 0;
    private final int STATE_BROWSING = 1;
    private final int STATE_HOMING_PENDING = 2;
    private final int STATE_HOMING = 3;
    /**
     * Sent as the APPID query parameter on every OpenWeatherMap request made here: overlay tiles,
     * station boxes and city boxes; icon downloads carry no key.
     */
    private final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * Imperial conversions, appended only when the default locale's language is "en": for example
     * 10 km/h becomes 6.2 mph, 1000 m becomes 3280 ft and 1013 mb becomes 29.9 in.
     */
    private final float MILES_PER_KILOMETER = 0.621f;
    private final float FEET_PER_METER = 3.28f;
    private final float INCHES_PER_MILLIBAR = 0.0295f;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * fine-location answer.
     */
    private final int REQUEST_CODE_PERMISSION_FINE_LOCATION = 0;
    /**
     * 1/8192 = 2^-13 is the scale of detail level "2"; at it the 8,388,608-pixel mosaic is 1024
     * pixels wide, the same width as a zoom-2 map in latitudeLongitudeToXY, which is why
     * START_ZOOM is used with it for the default centre.
     */
    private final float START_SCALE = 1.0f / 8192.0f;
    /**
     * HOMING_SCALE pairs with HOMING_LEVEL the same way: 8,388,608 / 256 = 32,768 = 2^7 x 256, so
     * level-7 pixel coordinates of the device position match the map as scaled.
     */
    private final float HOMING_SCALE = 1.0f / 256.0f;
    private final int HOMING_LEVEL = 7;
    private final int START_ZOOM = 2;
    private final float CLAMP_SCALE = 1.0f / 128.0f;
    private final int CLAMP_ZOOM = 8;

    // My variables
    private Context context;
    /**
     * Created once in onCreate and used by every other method; onResume, onPause and onDestroy
     * drive its resume, pause and destroy calls.
     */
    private MyTileView myTileView;
    /**
     * Starts at STARTING in each new activity instance, which is what lets onCreate run its set-up
     * again after recreate().
     */
    private int state = STATE_STARTING;
    private Button homeButton;
    /**
     * Read by the marker tap listener to learn which zoom level is currently shown.
     */
    private DetailLevelManager detailLevelManager;
    /**
     * Station marker views keyed by station name. addStations fills it on the provider's thread so
     * a station seen in an earlier tile is not added twice; the UI thread removes and clears every
     * entry when a tile is produced for another layer.
     */
    private HashMap <String, View> stationMarkerHashMap = new HashMap<>();
    /**
     * City marker views keyed by city id, filled by addCities and cleared the same way when a tile
     * is produced for the stations layer or an overlay.
     */
    private HashMap <Integer, View> cityMarkerHashMap = new HashMap<>();
    /**
     * One listener instance, so removeUpdates unregisters exactly the object given to
     * requestLocationUpdates.
     */
    private MyLocationListener myLocationListener;
    private LocationManager locationManager;
    private boolean fetching = false;
    private boolean dataUnavailableNotified = false;
    /**
     * Shared by every getBitmap call on this instance; the acquire and all of the releases live
     * inside the bitmap provider.
     */
    private Semaphore downloadSemaphore = new Semaphore(1);
    private int fetchCount = 0;
    /**
     * Loaded from shared preferences in onCreate; it changes only by saving a new value and
     * recreating the activity.
     */
    private int layer;

    /**
     * Builds the map, its tile provider, its listeners and the two button bars, but only when
     * state is STARTING; because every new instance starts there, the set-up runs once per
     * instance, including after recreate().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout has to be in place before llo_main is looked up further down to hold the map
        // and the button bars.
        setContentView(R.layout.activity_main);

        switch (state) {
            case STATE_STARTING: {
                context = this;

                // Access shared preferences
                SharedPreferences sharedPreferences = getSharedPreferences("WeatherScan", Context.MODE_PRIVATE);

                // With nothing saved yet the cities layer is used.
                layer = sharedPreferences.getInt("com.lanvalin.weatherscan.layer", LAYER_CITIES);
                // Created here so that the home button, onResume and onPause all register and
                // unregister the same listener on the same manager.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                myLocationListener = new MyLocationListener();

                // Construct the WeatherScan tile view
                myTileView = new MyTileView(this);

                // Calculate the size of the entire tile mosaic
                int numberOfTilesHorizontally = (int) Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS);
                int numberOfTilesVertically = (int) Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS);
                // Example: 2^15 = 32,768 tiles across, times 256 pixels, gives an 8,388,608-pixel
                // square mosaic.
                int widthPixels = numberOfTilesHorizontally * TILE_WIDTH_PIXELS;
                int heightPixels = numberOfTilesVertically * TILE_HEIGHT_PIXELS;

                // Define the width and height of the tile covered area
                myTileView.setSize(widthPixels, heightPixels);

                // Specify the number of zoom (detail) levels and specify the size of each tile
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 15)), "15", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                // Each level's scale is 1 / 2^(15 - zoom) and its data string is the zoom: "15"
                // sits at scale 1, "14" at 1/2, down to "1" at 1/16,384. The provider and the tap
                // listener parse that string as the tile zoom, so a level's name and its scale
                // must stay in step with a grid of 2^zoom tiles across.
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 14)), "14", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 13)), "13", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 12)), "12", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 11)), "11", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 10)), "10", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 9)), "9", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 8)), "8", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 7)), "7", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 6)), "6", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 5)), "5", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 4)), "4", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 3)), "3", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 2)), "2", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);
                myTileView.addDetailLevel((float) (1.0 / Math.pow(2.0, NUMBER_OF_DETAIL_LEVELS - 1)), "1", TILE_WIDTH_PIXELS, TILE_HEIGHT_PIXELS);

                // Set the bitmap provider to use the Weather Scan provider to download tiles as necessary
                myTileView.setBitmapProvider(new BitmapProvider() {
                    // Returns the finished bitmap for one tile, or null when the wait for the
                    // permit is interrupted or any read, download, write or overlay step fails. It
                    // performs blocking file and network work plus the marker requests, and posts
                    // marker removal and addition to the UI thread, so the returned bitmap and the
                    // marker changes arrive separately.
                    @Override
                    public Bitmap getBitmap(Tile tile, Context context)
                    {
                        // Fetch bitmap
                        int level;
                        int row;
                        int column;

                        // Acquire the semaphore if it is available
                        try {
                            // A single permit serialises tile production, so only one thread at a
                            // time reads the cache, downloads, composes and fetches markers. An
                            // interrupted wait returns without it; every exit after it is held
                            // releases it exactly once, so any new early return has to release it
                            // as well.
                            downloadSemaphore.acquire();
                        }
                        catch (InterruptedException e) {
                            Log.w("WeatherScan", "Semaphore interrupted");
                            return null;
                        }

                        // The tile's data is its detail level's name, so the zoom is parsed from
                        // it; row and column index that level's grid. Example: zoom 7, column 20,
                        // row 44 names the cache file "7-20-44.png", the same pattern the
                        // downloaders use in their log messages.
                        level = Integer.valueOf((String) tile.getData());
                        row = tile.getRow();
                        column = tile.getColumn();
                        String fileName = String.format(Locale.ENGLISH, "%d-%d-%d.png",level, column, row);

                        Log.w("WeatherScan", String.format("TileView requesting bitmap: %s", fileName));

                        // Get the bitmap; first try to access it locally and, if not there, then try downloading it
                        Bitmap bitmap = null;
                        // getFileStreamPath and openFileOutput both refer to the app's private
                        // files directory, so a tile written after a download is found here on
                        // later requests and after restarts.
                        File file = getFileStreamPath(fileName);
                        if (file.exists()) { // Read bitmap from the file and decode into a bitmap instance
                            Log.w("WeatherScan", String.format("Retrieving bitmap %s", fileName));
                            FileInputStream fileInputStream;
                            try {
                                // A FileNotFoundException here, for example if the file vanished
                                // after the exists check, ends the request with null.
                                fileInputStream = openFileInput(fileName);
                            }
                            catch (FileNotFoundException e) {
                                Log.w("WeatherScan", String.format("File not found exception: %s", fileName));
                                downloadSemaphore.release();
                                return null;
                            }
                            // Wrap the file input stream in a helper class whose skip() keeps going until the requested amount is skipped
                            FlushedInputStream imageInputStream = new FlushedInputStream(fileInputStream);
                            bitmap = BitmapFactory.decodeStream(imageInputStream);
                            // A cache file that does not decode is deleted so the next request for
                            // this tile downloads it again instead of failing every time.
                            if (bitmap == null) {
                                Log.w("WeatherScan", String.format("Bitmap Factory decode stream after file read failed: %s", fileName));
                                try {
                                    imageInputStream.close();
                                }
                                catch (IOException e) {
                                    Log.w("WeatherScan", String.format("Close flushed input stream exception: %s", fileName));
                                }
                                deleteFile(fileName);
                                downloadSemaphore.release();
                                return null;
                            }
                            // The wrapper is closed first and then the file stream; a failure in
                            // either drops the decoded bitmap and returns null.
                            try {
                                imageInputStream.close();
                            }
                            catch (IOException e) {
                                Log.w("WeatherScan", String.format("Close flushed input stream exception: %s", fileName));
                                downloadSemaphore.release();
                                return null;
                            }
                            try {
                                fileInputStream.close();
                            }
                            catch (IOException e) {
                                Log.w("WeatherScan", String.format("Close file input stream exception: %s", fileName));
                                downloadSemaphore.release();
                                return null;
                            }
                        } else { // Download bitmap from the internet
                            Log.w("WeatherScan", String.format(Locale.ENGLISH, "Requesting Open Street Map tile download: %s", fileName));
                            // A null from the download, for any network or HTTP failure, ends this
                            // request without creating a cache file.
                            bitmap = downloadOpenStreetMapTile(column, row, level);
                            if (bitmap == null) {
                                downloadSemaphore.release();
                                return null;
                            }
                            else {
                                FileOutputStream fileOutputStream;
                                try {
                                    // Opens "level-column-row.png" in private mode, replacing any
                                    // file of that name.
                                    fileOutputStream = openFileOutput(fileName, MODE_PRIVATE);
                                }
                                catch (FileNotFoundException e) {
                                    Log.w("WeatherScan", String.format("File not found exception: %s", fileName));
                                    downloadSemaphore.release();
                                    return null;
                                }
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                                // Compressing into memory before writing means a failed
                                // compression leaves only the just-opened empty file, which is
                                // then deleted.
                                boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                try {
                                    if (!success) {
                                        Log.w("WeatherScan", String.format("Bitmap compression failed: %s", fileName));
                                        try {
                                            fileOutputStream.close();
                                        }
                                        catch (IOException closeException) {
                                            Log.w("WeatherScan", String.format("File output stream close failed: %s", fileName));
                                        }
                                        // Deleting the file on any write failure keeps a truncated
                                        // PNG out of the cache; the read path would otherwise find
                                        // it, fail to decode it and delete it on a later request.
                                        deleteFile(fileName);
                                        downloadSemaphore.release();
                                        return null;
                                    }
                                    bufferedOutputStream.write(byteArrayOutputStream.toByteArray());
                                }
                                catch (IOException e) {
                                    Log.w("WeatherScan", String.format("Buffered output stream write failed: %s", fileName));
                                    try {
                                        fileOutputStream.close();
                                    }
                                    catch (IOException closeException) {
                                        Log.w("WeatherScan", String.format("File output stream close failed: %s", fileName));
                                    }
                                    deleteFile(fileName);
                                    downloadSemaphore.release();
                                    return null;
                                }
                                try {
                                    // Closing the buffered stream pushes its bytes into the file,
                                    // so a failure here means the file may be incomplete and it is
                                    // deleted.
                                    bufferedOutputStream.close();
                                }
                                catch (IOException e) {
                                    Log.w("WeatherScan", String.format("Buffered output stream close failed: %s", fileName));
                                    deleteFile(fileName);
                                    downloadSemaphore.release();
                                    return null;
                                }
                                try {
                                    // The bitmap returned later is the downloaded one, not a copy
                                    // read back from the file just written.
                                    fileOutputStream.close();
                                }
                                catch (IOException e) {
                                    Log.w("WeatherScan", String.format("File output stream close failed: %s", fileName));
                                    downloadSemaphore.release();
                                    return null;
                                }
                            }
                        }

                        // Add markers or the weather overlay depending on the selected layer
                        switch (layer) {
                            // For the stations layer the base tile is returned unchanged; city
                            // markers left from another layer are removed on the UI thread, then
                            // the station request for this tile runs while the permit is still
                            // held.
                            case LAYER_STATIONS: { // Display stations
                                // Remove all of the city markers
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        for (HashMap.Entry<Integer, View> entry : cityMarkerHashMap.entrySet()) {
                                            myTileView.removeMarker(entry.getValue());
                                        }
                                        // Clearing the map after removal lets a later cities tile
                                        // add those cities again.
                                        cityMarkerHashMap.clear();
                                    }
                                });

                                // Add the stations
                                addStations(level, column, row);
                                // The permit is released only after addStations returns, so
                                // station requests for different tiles never overlap.
                                downloadSemaphore.release();
                                break;
                            }

                            // Mirrors the stations branch with the roles of the two marker maps
                            // swapped.
                            case LAYER_CITIES: { // Display cities
                                // Remove all of the station markers
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        for (HashMap.Entry<String, View> entry : stationMarkerHashMap.entrySet()) {
                                            myTileView.removeMarker(entry.getValue());
                                        }
                                        stationMarkerHashMap.clear();
                                    }
                                });

                                // Add the cities
                                addCities(level, column, row);

                                downloadSemaphore.release();
                                break;
                            }

                            // Every other layer value, 0 to 10 and anything unexpected, takes the
                            // overlay path and removes all markers of both kinds.
                            default: // Display weather map
                                // Remove all of the station and city markers
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        for (HashMap.Entry<String, View> entry : stationMarkerHashMap.entrySet()) {
                                            myTileView.removeMarker(entry.getValue());
                                        }
                                        stationMarkerHashMap.clear();

                                        for (HashMap.Entry<Integer, View> entry : cityMarkerHashMap.entrySet()) {
                                            myTileView.removeMarker(entry.getValue());
                                        }
                                        cityMarkerHashMap.clear();
                                    }
                                });

                                Log.w("WeatherScan", String.format(Locale.ENGLISH, "Requesting Open Weather Map tile download: %s", fileName));
                                // Overlay tiles are not cached; each request downloads the weather
                                // tile again, while the base tile comes from the cache after its
                                // first download.
                                Bitmap overlayBitmap = downloadOpenWeatherMapTile(column, row, level);
                                // A missing overlay makes the whole tile null even though the base
                                // tile was loaded; that base tile stays cached for the next
                                // request.
                                if (overlayBitmap == null) {
                                    downloadSemaphore.release();
                                    bitmap = null;
                                }
                                else {
                                    // The combined bitmap copies the base tile's size and config;
                                    // the base is drawn unchanged with an identity matrix and the
                                    // overlay on top at alpha 63 out of 255, about 25% opaque.
                                    Bitmap combinedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                                    Canvas canvas = new Canvas(combinedBitmap);
                                    canvas.drawBitmap(bitmap, new Matrix(), null);
                                    Paint paint = new Paint();
                                    paint.setAlpha(63);
                                    canvas.drawBitmap(overlayBitmap, 0, 0, paint);
                                    bitmap = combinedBitmap;
                                    downloadSemaphore.release();
                                }
                                break;
                        }
                        // For the marker layers this is the plain base tile; for overlays it is
                        // the blend, or null.
                        return bitmap;
                    }
                });

                // Set the background colour
                myTileView.setBackgroundColor(Color.GRAY);

                // Define a listener to handle marker taps
                MarkerLayout.MarkerTapListener markerTapListener = new MarkerLayout.MarkerTapListener() {
                    // The tag is the Index set by addStations or addCities, so every view given to
                    // the marker layer must carry one. The callout shows its title (coordinates
                    // for stations, the name for cities) with the data text as subtitle.
                    @Override
                    public void onMarkerTap(View view, int x, int y)
                    {
                        Index index = (Index) view.getTag();

                        SampleCallout sampleCallout = new SampleCallout(context, index.getTitle(), index.getSubTitle());
                        sampleCallout.setTag(index);
                        // The Index is copied onto the callout as its tag so the click handler
                        // reads the id from the callout itself.
                        sampleCallout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {
                                Index index = (Index) view.getTag();

                                Bundle bundle = new Bundle();
                                bundle.putInt("id", index.getId());
                                // The GRAPHS action string is resolved through the manifest; the
                                // id travels as the int extra "id".
                                Intent i = new Intent("com.lanvalin.weatherscan.GRAPHS");
                                i.putExtras(bundle);
                                startActivity(i);
                            }
                        });

                        // Add a callout to display the station data
                        int[] xy = latitudeLongitudeToXY(index.getLatitude(), index.getLongitude(), NUMBER_OF_DETAIL_LEVELS);
                        // Placement uses zoom-15 coordinates, pixels of the full unscaled mosaic,
                        // the same space the markers are placed in; the two anchor values are
                        // applied relative to the callout's own size.
                        myTileView.addCallout(sampleCallout, xy[0], xy[1], -0.49f, -1.08f);
                        sampleCallout.transitionIn();

                        // Center the map at the station
                        DetailLevel detailLevel = detailLevelManager.getCurrentDetailLevel();
                        // Centring instead uses coordinates at the current detail level's zoom;
                        // for example, at zoom 7 a point at longitude 0 has x = 180 x 32,768 / 360
                        // = 16,384.
                        int currentLevel = Integer.valueOf((String) detailLevel.getData());
                        xy = latitudeLongitudeToXY(index.getLatitude(), index.getLongitude(), currentLevel);
                        myTileView.scrollToAndCenter(xy[0], xy[1]);
                    }
                };

                // Listen for zoom and pan events
                myTileView.addZoomPanListener(new ZoomPanLayout.ZoomPanListener() {
                    @Override
                    public void onPanBegin(int x, int y, Origination origination)
                    {
                    }

                    @Override
                    public void onPanUpdate(int x, int y, Origination origination)
                    {
                    }

                    @Override
                    public void onPanEnd(int x, int y, Origination origination)
                    {
                    }

                    @Override
                    public void onZoomBegin(float v, Origination origination)
                    {
                    }

                    @Override
                    public void onZoomUpdate(float v, Origination origination)
                    {
                    }

                    @Override
                    public void onZoomEnd(float v, Origination origination)
                    {
                    }
                });

                // Listen for marker tap events
                myTileView.getMarkerLayout().setMarkerTapListener(markerTapListener);

                // Parse the saved settings. In the following, one must wait until the view has been attached to the window before setting the scale and sliding to the saved position; otherwise, the view is not
                // yet rendered and no tiles will be displayed.
                myTileView.post(new Runnable() {
                    // A saved x of 0 is taken as nothing saved, and the centre falls back to
                    // latitude 0, longitude 0 at zoom 2: on the 1024-pixel map x = 180 x 1024 /
                    // 360 = 512 and y = 512 - 1024 x ln(tan(pi/4)) / (2 pi) = 512, the middle of
                    // the map at the default scale 1/8192.
                    @Override
                    public void run()
                    {
                        SharedPreferences sharedPreferences = getSharedPreferences("WeatherScan", MODE_PRIVATE);
                        float scale = sharedPreferences.getFloat("com.lanvalin.weatherscan.scale", START_SCALE);
                        int[] xy = new int[2];
                        xy[0] = sharedPreferences.getInt("com.lanvalin.weatherscan.x", 0);
                        if (xy[0] == 0) {
                            xy = latitudeLongitudeToXY(0.0, 0.0, START_ZOOM);
                        } else {
                            xy[1] = sharedPreferences.getInt("com.lanvalin.weatherscan.y", 0);
                        }

                        // Get last scale and position
                        myTileView.setScale(scale);
                        // The scale is set first because the saved coordinates were taken at that
                        // scale.
                        myTileView.slideToAndCenter(xy[0], xy[1]);
                        // Only from here on does onPause save the position and onResume resume the
                        // view; a pause before this runnable has run saves nothing.
                        state = STATE_BROWSING;
                    }
                });

                // Update the detail level while zooming
                myTileView.setShouldUpdateDetailLevelWhileZooming(true);

                // Get the detail level manager.
                detailLevelManager = myTileView.getDetailLevelManager();

                // Set up layout
                RelativeLayout baseLayout = findViewById(R.id.llo_main);
                // The map is added to the RelativeLayout before the button bars, so the bars,
                // added later, are drawn over it.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                baseLayout.addView(myTileView, layoutParams);

                // Set up a horizontal button bar at the top layout
                LinearLayout buttonBarLinearLayout = new LinearLayout(this);
                buttonBarLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams buttonBarRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonBarRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                buttonBarRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // Show the home button
                homeButton = new Button(this);
                homeButton.setText(getString(R.string.str_home));
                // Only BROWSING and HOMING react: BROWSING starts tracking and colours the text
                // magenta, HOMING stops it and restores black. Presses in HOMING_PENDING or
                // STARTING do nothing.
                homeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        switch (state) {
                            case STATE_BROWSING: { // Set up a listener to track the GPS if available and change state
                                // HOMING is set before the call because startLocationTracking may
                                // change it to HOMING_PENDING when permission has to be requested.
                                state = STATE_HOMING;
                                startLocationTracking();
                                homeButton.setTextColor(Color.MAGENTA);
                                break;
                            }

                            case STATE_HOMING: // Stop the GPS tracking
                                state = STATE_BROWSING;
                                stopLocationTracking();
                                homeButton.setTextColor(Color.BLACK);
                                break;
                        }
                    }
                });

                // Set the background based on build version
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Before API version 16
                    // setBackgroundDrawable is used below API 16 because setBackground exists only
                    // from that level on; the same split repeats for each button.
                    homeButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                else { // API version 16 and later
                    homeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                LinearLayout.LayoutParams buttonLinearlayoutParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonLinearlayoutParams.setMargins(0, 10, 0, 0);
                buttonBarLinearLayout.addView(homeButton, buttonLinearlayoutParams);

                // Show the layers button
                Button layersButton = new Button(this);
                layersButton.setText(getString(R.string.str_layers));
                layersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Choose a layer; the activity is recreated so that every visible tile is requested again for it
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setTitle(getString(R.string.str_layers));
                        // The current layer is pre-checked; which is the tapped row of
                        // R.array.layer_names and is saved as the new layer value.
                        dialogBuilder.setSingleChoiceItems(R.array.layer_names, layer,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    SharedPreferences.Editor editor = getSharedPreferences("WeatherScan", MODE_PRIVATE).edit();
                                    editor.putInt("com.lanvalin.weatherscan.layer", which);
                                    // commit() writes synchronously, so the value is stored before
                                    // recreate() starts the new instance that reads it.
                                    editor.commit();
                                    // The old instance's onPause runs first and saves the centre
                                    // and scale when browsing, so the new layer opens at the same
                                    // place.
                                    recreate();
                                }
                            });
                        dialogBuilder.create().show();
                    }
                });

                // Set the background based on build version
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Before API version 16
                    layersButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                else { // API version 16 and later
                    layersButton.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                LinearLayout.LayoutParams layersLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layersLinearLayoutParams.setMargins(10, 10, 0, 0);
                buttonBarLinearLayout.addView(layersButton, layersLinearLayoutParams);
                // The top bar holds the home and layers buttons, centred horizontally at the top
                // of the map.
                baseLayout.addView(buttonBarLinearLayout, buttonBarRelativeLayoutParams);

                // Set up a horizontal button bar at the bottom layout
                LinearLayout zoomBarLinearLayout = new LinearLayout(this);
                zoomBarLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams zoomRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                zoomRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                zoomRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // Show the zoom + button
                Button button = new Button(this);
                button.setText("+");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Zoom in; past the largest scale, wrap around to the minimum scale
                        double factor = myTileView.getScale() * 2.0;
                        // Example: at 0.5 the doubled value 1.0 is kept; at 1.0 the doubled 2.0
                        // exceeds 1 and the scale jumps to 1/16,384.
                        if (factor > 1.0) {
                            factor = MINIMUM_SCALE;
                        }
                        // Scaling from the centre keeps the middle of the screen in place while
                        // the zoom changes.
                        myTileView.setScaleFromCenter((float) factor);
                    }
                });

                // Set the background based on build version
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Before API version 16
                    button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                else { // API version 16 and later
                    button.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                LinearLayout.LayoutParams zoomUpLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                zoomUpLinearLayoutParams.setMargins(0, 0, 10, 10);
                zoomBarLinearLayout.addView(button, zoomUpLinearLayoutParams);

                // Show the zoom - button
                button = new Button(this);
                button.setText("-");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Zoom out
                        double factor = myTileView.getScale() / 2.0;
                        // Example: at 1/16,384 halving gives 1/32,768, below the minimum, so the
                        // scale stays at 1/16,384.
                        if (factor < MINIMUM_SCALE) {
                            factor = MINIMUM_SCALE;
                        }
                        myTileView.setScaleFromCenter((float) factor);
                    }
                });

                // Set the background based on build version
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Before API version 16
                    button.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                else { // API version 16 and later
                    button.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_drawable));
                }
                LinearLayout.LayoutParams zoomDownLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                zoomDownLinearLayoutParams.setMargins(10, 0, 0, 10);
                zoomBarLinearLayout.addView(button, zoomDownLinearLayoutParams);
                // The zoom bar is anchored to the bottom centre, drawn over the map like the top
                // bar.
                baseLayout.addView(zoomBarLinearLayout, zoomRelativeLayoutParams);
                break;
            }

            default:
                break;
        }
    }

    /**
     * In STARTING and HOMING_PENDING nothing happens. BROWSING resumes the tile view paused in
     * onPause; HOMING registers the GPS listener again, since onPause removed it, provided
     * permission is still granted.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        switch (state) {
            case STATE_BROWSING: {
                myTileView.resume();
                break;
            }

            case STATE_HOMING: // Start the listener
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // See if the permission is already granted
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                }
                break;
        }
    }

    /**
     * Only BROWSING saves the view and pauses the tile view; HOMING only unregisters the GPS
     * listener and leaves the saved position as it was.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        switch (state) {
            case STATE_BROWSING: {
                // Remember the current scale and position
                Rect rect = new Rect();
                // The centre of the rectangle from getLocalVisibleRect is saved; for example a
                // rectangle from (0, 0) to (1080, 1920) stores x = 540 and y = 960. The posted
                // runnable in onCreate reads these back with the saved scale.
                myTileView.getLocalVisibleRect(rect);
                int viewPortWidth = rect.right - rect.left;
                int viewPortHeight = rect.bottom - rect.top;
                SharedPreferences sharedPreferences = context.getSharedPreferences("WeatherScan", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("com.lanvalin.weatherscan.x", rect.left + viewPortWidth / 2);
                editor.putInt("com.lanvalin.weatherscan.y", rect.top + viewPortHeight / 2);
                editor.putFloat("com.lanvalin.weatherscan.scale", myTileView.getScale());
                // commit() blocks until written, so the values are stored before the activity goes
                // on to stop.
                editor.commit();
                myTileView.pause();
                break;
            }

            case STATE_HOMING: // Stop the location listener
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // See if the permission is already granted
                    // The state stays HOMING so onResume registers the listener again.
                    locationManager.removeUpdates(myLocationListener);
                }
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Called on every destroy, including the one triggered by recreate() after a layer change.
        myTileView.destroy();
    }

    /**
     * Downloads the weather overlay for the current layer and tile, or returns null. The path is
     * chosen from layer; a value outside 0 to 10 leaves the base empty, so the URL has no
     * protocol, new URL throws and null is returned.
     */
    private Bitmap downloadOpenWeatherMapTile(int column, int row, int level)
    {
        int responseCode = 0;

        // Create a URL
        String urlString = "";
        switch (layer) {
            case LAYER_SNOW:
                urlString = "http://tile.openweathermap.org/map/snow/";
                break;

            case LAYER_TEMPERATURE:
                urlString = "http://tile.openweathermap.org/map/temp/";
                break;

            case LAYER_WIND:
                urlString = "http://tile.openweathermap.org/map/wind/";
                break;

            case LAYER_PRESSURE:
                urlString = "http://tile.openweathermap.org/map/pressure/";
                break;

            case LAYER_PRESSURE_CONTOUR:
                urlString = "http://tile.openweathermap.org/map/pressure_cntr/";
                break;

            case LAYER_RAIN_CLASSIC:
                urlString = "http://tile.openweathermap.org/map/rain_cls/";
                break;

            case LAYER_RAIN:
                urlString = "http://tile.openweathermap.org/map/rain/";
                break;

            case LAYER_PRECIPITATION_CLASSIC:
                urlString = "http://tile.openweathermap.org/map/precipitation_cls/";
                break;

            case LAYER_PRECIPITATION:
                urlString = "http://tile.openweathermap.org/map/precipitation/";
                break;

            case LAYER_CLOUDS_CLASSIC:
                urlString = "http://tile.openweathermap.org/map/clouds_cls/";
                break;

            case LAYER_CLOUDS:
                urlString = "http://tile.openweathermap.org/map/clouds/";
                break;

        }
        // Example: the temperature layer at zoom 7, column 20, row 44 gives
        // ".../map/temp/7/20/44.png".
        urlString = urlString + level  + "/" + column + "/" + row + ".png";
        Log.w("WeatherScan", "URL: " + urlString);
        // The APPID parameter is appended after the URL is logged, so the key does not appear in
        // the log.
        urlString = urlString + "?APPID=" + API_KEY;
        String tileName = String.format(Locale.ENGLISH, "%d-%d-%d.png",level, column, row);
        URL url;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.w("WeatherScan", String.format("MalformedURLException: %s", tileName));
            return null;
        }

        // Open a connection
        URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        }
        catch (IOException e) {
            Log.w("WeatherScan", String.format("openConnection() failed: %s", tileName));
            return null;
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
        httpURLConnection.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
        httpURLConnection.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);

        // Get the input stream
        InputStream inputStream;
        try {
            // The stream is opened before the response code is read; for an error status
            // getInputStream throws, so most HTTP errors end in this catch rather than in the
            // default case below.
            inputStream = httpURLConnection.getInputStream();
        }
        catch (IOException e) {
            Log.w("WeatherScan", String.format("URL connection getInputStream() failed: %s", tileName));
            Log.w("WeatherScan", e.getCause());
            Log.w("WeatherScan", e.getLocalizedMessage());
            Log.w("WeatherScan", e.getMessage());
            Log.w("WeatherScan", String.format("Disconnecting URL connection: %s", tileName));
            httpURLConnection.disconnect();
            return null;
        }
        FlushedInputStream imageInputStream = new FlushedInputStream(inputStream);

        // Get the HTTP response code
        try {
            responseCode = httpURLConnection.getResponseCode();
        }
        catch (IOException e) {
            // responseCode is still 0 in this message because the assignment failed.
            Log.w("WeatherScan", String.format("URL connection getResponseCode() failed, error: %d: %s", responseCode, tileName));
            Log.w("WeatherScan", e.getCause());
            Log.w("WeatherScan", e.getLocalizedMessage());
            Log.w("WeatherScan", e.getMessage());
            Log.w("WeatherScan", String.format("Disconnecting URL connection: %s", tileName));
            httpURLConnection.disconnect();
            return null;
        }

        Bitmap bitmap;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // A 200 response that does not decode still passes through the clean-up and
                // returns null.
                bitmap = BitmapFactory.decodeStream(imageInputStream);
                if (bitmap == null) {
                    Log.w("WeatherScan", String.format("Bitmap Factory decode stream after tile download failed: %s", tileName));
                }

                // Clean up
                try {
                    // Closing the wrapper also closes the connection stream it wraps.
                    imageInputStream.close();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", String.format("Flushed input stream close failed: %s", tileName));
                }
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", String.format("input stream close() failed: %s", tileName));
                }
                httpURLConnection.disconnect();
                break;

            default:
                Log.w("WeatherScan", String.format("HTTP Response error code: %d", responseCode));
                Log.w("WeatherScan", String.format("Disconnecting URL connection: %s", tileName));
                httpURLConnection.disconnect();
                bitmap = null;
                break;
        }
        return bitmap;
    }

    /**
     * Fetches one base map tile by zoom, column and row, or returns null. Unlike the overlay
     * download it reads the response code first and opens the stream only for 200.
     */
    private Bitmap downloadOpenStreetMapTile(int column, int row, int level)
    {
        int responseCode;

        // Determine the upper left hand corner longitude (left)
        double numberOfTilesHorizontally = Math.pow(2.0, level);
        double tileWidthHorizontallyDegrees = 360.0 / numberOfTilesHorizontally;
        double leftLongitudeTile = -180.0 + column * tileWidthHorizontallyDegrees;

        // Determine the lower right hand corner longitude (right)
        double rightLongitudeTile = leftLongitudeTile + tileWidthHorizontallyDegrees;

        // Determine the upper left hand corner latitude (top)
        double numberOfTilesVertically = Math.pow(2.0, level);
        double tileHeightVerticallyDegrees = 180.0 / numberOfTilesVertically;
        double topLatitudeTile = 90.0 - row * tileHeightVerticallyDegrees;

        // Determine the lower right hand corner latitude (bottom)
        double bottomLatitudeTile = topLatitudeTile - tileHeightVerticallyDegrees;

        String urlString = "http://tile.openstreetmap.org/" + level + "/" + column + "/" + row + ".png";

        String tileName = String.format(Locale.ENGLISH, "%d-%d-%d.png",level, column, row);
        URL url;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.w("CanadaNav", String.format("MalformedURLException: %s", tileName));
            return null;
        }

        // Open a connection
        URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        }
        catch (IOException e) {
            Log.w("CanadaNav", String.format("openConnection() failed: %s", tileName));
            return null;
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

        try {
            // setRequestMethod can throw only for an unknown method name or an already connected
            // connection; either case returns null.
            httpURLConnection.setRequestMethod("GET");
        }
        catch (ProtocolException e) {
            Log.w("CanadaNav", String.format("URL connection setRequestMethod() failed: %s", tileName));
            return null;
        }
        httpURLConnection.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
        httpURLConnection.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);

        // Get the HTTP response code; anything other than OK yields no bitmap
        try {
            responseCode = httpURLConnection.getResponseCode();
        }
        catch (IOException e) {
            Log.w("CanadaNav", String.format("URL connection getResponseCode() failed: %s", tileName));
            Log.w("CanadaNav", String.format("Disconnecting URL connection: %s", tileName));
            httpURLConnection.disconnect();
            return null;
        }
        Bitmap bitmap;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // Get the input stream
                InputStream inputStream;
                try {
                    inputStream = httpURLConnection.getInputStream();
                }
                catch (IOException e) {
                    Log.w("CanadaNav", String.format("URL connection getInputStream() failed: %s", tileName));
                    Log.w("CanadaNav", String.format("Disconnecting URL connection: %s", tileName));
                    httpURLConnection.disconnect();
                    return null;
                }
                FlushedInputStream imageInputStream = new FlushedInputStream(inputStream);
                bitmap = BitmapFactory.decodeStream(imageInputStream);

                if (bitmap == null) {
                    Log.w("CanadaNav", String.format("Bitmap Factory decode stream after tile download failed: %s", tileName));
                }

                // Clean up
                try {
                    imageInputStream.close();
                }
                catch (IOException e) {
                    Log.w("CanadaNav", String.format("Flushed input stream close failed: %s", tileName));
                }
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.w("CanadaNav", String.format("input stream close() failed: %s", tileName));
                }
                httpURLConnection.disconnect();
                break;

            default:
                Log.w("CanadaNav", String.format("HTTP Response error code: %d", responseCode));
                Log.w("CanadaNav", String.format("Disconnecting URL connection: %s", tileName));
                httpURLConnection.disconnect();
                bitmap = null;
                break;
        }
        return bitmap;
    }

    /**
     * Asks OpenWeatherMap for the stations inside this tile's latitude/longitude box and queues a
     * marker for each station name not already shown; it runs with the permit held, so tile
     * production waits until it returns.
     */
    private void addStations(int level, int column, int row)
    {
        // Create a bounding box for the data request
        String urlString = "http://api.openweathermap.org/data/2.5/box/station?";

        // Create the geo box string for the OpenWeatherMap API request
        urlString = urlString + "bbox=";
        // Determine the coordinates at top left of the tile
        int x = column * TILE_WIDTH_PIXELS;
        // Corners come from the tile's pixel edges at its own zoom. Example at zoom 2, column 1,
        // row 1: top-left pixel (256, 256) converts to latitude about 66.51 and longitude -90;
        // bottom-right (512, 512) converts to 0 and 0.
        int y = row * TILE_HEIGHT_PIXELS;
        double latitude;
        double longitude;
        double[] latitudeLongitudeCoordinates = xyToLatitudeLongitude(x, y, level);
        latitude = latitudeLongitudeCoordinates[0];
        longitude = latitudeLongitudeCoordinates[1];

        // Determine the coordinates at bottom right of the tile
        x = (column + 1) * TILE_WIDTH_PIXELS;
        y = (row + 1) * TILE_HEIGHT_PIXELS;
        latitudeLongitudeCoordinates = xyToLatitudeLongitude(x, y, level);

        // Add the coordinates to the URL
        urlString = urlString + longitude + ",";
        // The bbox order is west longitude, south latitude, east longitude, north latitude, then
        // zoom; the example gives "bbox=-90.0,0.0,0.0,66.51...,2".
        urlString = urlString + latitudeLongitudeCoordinates[0] + ",";
        urlString = urlString + latitudeLongitudeCoordinates[1] + ",";
        urlString = urlString + latitude + ",";
        urlString = urlString + level;
        urlString = urlString + "&APPID=" + API_KEY;

        // A blocking call, bounded by the connect and read timeouts.
        String urlResponse = getWeatherData(urlString);
        // On failure a toast is posted and no markers are added; every tile whose request fails
        // shows its own toast.
        if (urlResponse == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(context, getString(R.string.str_weather_data_unavailable), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        else {
            // Process the returned JSON stream
            int numberOfStations;
            JSONArray stationArray;
            try {
                JSONObject rootObject = new JSONObject(urlResponse);
                numberOfStations = rootObject.getInt("cnt");
                // An empty result ends here without posting anything.
                if (numberOfStations <= 0) return;
                stationArray = rootObject.getJSONArray("list");
            }
            catch (JSONException e) {
                return;
            }

            // Generate an arraylist of myMarker objects
            ArrayList<MyMarker> myMarkerArrayList = new ArrayList<>();

            // Iterate through the array of stations and process each object
            for (int i = 0; i < numberOfStations; ++i) {
                // The loop runs to the "cnt" value rather than the list's length; any JSON error
                // in an entry, including an index past the end, returns before any markers from
                // this response are posted.
                JSONObject stationObject;
                int id;
                String stationName;
                JSONObject coord;
                try {
                    stationObject = stationArray.getJSONObject(i);

                    // Get core information
                    id = stationObject.getInt("id");
                    stationName = stationObject.getString("name");

                    // Determine location
                    coord = stationObject.getJSONObject("coord");
                    // Coordinates are read from the "Lat" and "Lon" keys with those capitals.
                    latitude = coord.getDouble("Lat");
                    longitude = coord.getDouble("Lon");
                }
                catch (JSONException e) {
                    return;
                }

                // Put the station data string together
                String stationDataString = parseStationData(stationObject);

                // Create an icon marker
                final ImageView stationIcon = new ImageView(context);
                // Stations are keyed by name; an ImageView is still created for a duplicate but
                // dropped. The map entry is written here, before the UI thread adds the marker, so
                // a later tile returning the same station skips it.
                if (!stationMarkerHashMap.containsKey(stationName)) {
                    // Put the icon marker on the hash map
                    stationMarkerHashMap.put(stationName, stationIcon);

                    // Create a title string
                    String title = decimalCoordinateToOrdinal(latitude) + " ";
                    // Example title for latitude 45.5, longitude -73.25: "45° 30'  0"" and the
                    // north string, two spaces, then "73° 15'  0"" and the west string. Zero
                    // counts as north or east.
                    title = title + ((latitude >= 0) ? getString(R.string.str_north) : getString(R.string.str_south));
                    title = title + "  ";
                    title = title + decimalCoordinateToOrdinal(longitude) + " ";
                    title = title + ((longitude >= 0) ? getString(R.string.str_east) : getString(R.string.str_west));

                    // Display the marker
                    stationIcon.setImageResource(R.drawable.rooster);
                    // Zoom 15 gives pixels of the full unscaled mosaic, so the marker keeps its
                    // place at every detail level.
                    int[] xy = latitudeLongitudeToXY(latitude, longitude, NUMBER_OF_DETAIL_LEVELS);

                    // Define an Index object for this station
                    Index index = new Index(id, latitude, longitude, title, stationDataString);

                    // Save the index to the stationIcon
                    stationIcon.setTag(index);

                    // Add the station icon to the MyMarker ArrayList
                    MyMarker myMarker = new MyMarker(xy[0], xy[1], stationIcon);
                    // Markers are collected here and added in one UI-thread task rather than one
                    // post per station.
                    myMarkerArrayList.add(myMarker);
                }
            }

            // Add all of the markers to the tile view on the UI thread
            runOnUiThread(new AddMarkerRunnable(myMarkerArrayList));
        }
    }

    /**
     * Same flow as addStations but for cities: the bbox is built the same way, and each city also
     * needs a weather icon, loaded from the private files or downloaded once and stored there;
     * markers are deduplicated by city id.
     */
    private void addCities(int level, int column, int row)
    {
        // Determine the coordinates at the top left and bottom right of the tile
        // Create a bounding box for the data request
        String urlString = "http://api.openweathermap.org/data/2.5/box/city?bbox=";

        // Top left
        int x = column * TILE_WIDTH_PIXELS;
        int y = row * TILE_HEIGHT_PIXELS;
        double latitude;
        double longitude;
        double[] latitudeLongitudeCoordinates = xyToLatitudeLongitude(x, y, level);
        latitude = latitudeLongitudeCoordinates[0];
        longitude = latitudeLongitudeCoordinates[1];

        // Bottom right
        x = (column + 1) * TILE_WIDTH_PIXELS;
        y = (row + 1) * TILE_HEIGHT_PIXELS;
        latitudeLongitudeCoordinates = xyToLatitudeLongitude(x, y, level);

        // Add the coordinates to the URL
        urlString = urlString + longitude + ",";
        urlString = urlString + latitudeLongitudeCoordinates[0] + ",";
        urlString = urlString + latitudeLongitudeCoordinates[1] + ",";
        urlString = urlString + latitude + ",";
        urlString = urlString + level;
        // Only the city request carries "cluster=yes".
        urlString = urlString + "&cluster=yes";
        urlString = urlString + "&APPID=" + API_KEY;

        String urlResponse = getWeatherData(urlString);
        if (urlResponse == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(context, getString(R.string.str_weather_data_unavailable), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        else {
            // Process the returned JSON stream
            int numberOfCities;
            JSONArray cityArray;
            try {
                JSONObject rootObject = new JSONObject(urlResponse);
                numberOfCities = rootObject.getInt("cnt");
                if (numberOfCities <= 0) return;
                cityArray = rootObject.getJSONArray("list");
            }
            catch (JSONException e) {
                return;
            }

            // Generate an arraylist of myMarker objects
            ArrayList<MyMarker> myMarkerArrayList = new ArrayList<>();

            // Iterate through the array of cities and process each object
            for (int i = 0; i < numberOfCities; ++i) {
                JSONObject cityObject;
                int id;
                String title;
                try {
                    cityObject = cityArray.getJSONObject(i);

                    // Determine location
                    JSONObject coord = cityObject.getJSONObject("coord");
                    latitude = coord.getDouble("Lat");
                    longitude = coord.getDouble("Lon");
                }
                catch (JSONException e) {
                    return;
                }

                // Test for a valid icon ID
                String iconId;

                // Look for the icon id
                iconId = null;
                // A city without a "weather" array, a first element or an "icon" value is skipped
                // with continue; only that city is lost.
                JSONArray weatherArray = null;
                try {
                    weatherArray = cityObject.getJSONArray("weather");
                }
                catch (JSONException e) {
                }
                JSONObject weatherObject = null;
                if (weatherArray != null) {
                    try {
                        weatherObject = weatherArray.getJSONObject(0);
                    }
                    catch (JSONException e) {
                    }
                    if (weatherObject != null) {
                        try {
                            iconId = weatherObject.getString("icon");
                        }
                        catch (JSONException e) {
                        }
                    }
                    else {
                        continue;
                    }
                }
                else {
                    // Go on to next city
                    continue;
                }
                if (iconId == null) continue;
                String iconFileName = iconId + ".png";

                // See if the city image icon exists; if not, download it from the OpenWeatherMap web site
                File iconFile = getBaseContext().getFileStreamPath(iconFileName);
                byte[] iconBytes;
                // While the icon's file exists it is read instead of downloaded, so each icon is
                // fetched once.
                if (!iconFile.exists()) {
                    String iconURLString = "http://openweathermap.org/img/w/" + iconId + ".png";
                    // A failed icon download returns from the method, so no markers from this
                    // response are posted, including cities already collected.
                    iconBytes = getImage(iconURLString);
                    if (iconBytes == null) {
                        Log.w("WeatherScan", "getImage() failed");
                        return;
                    }
                    FileOutputStream fileOutputStream;
                    try {
                        fileOutputStream = openFileOutput(iconFileName, MODE_PRIVATE);
                    }
                    catch (FileNotFoundException e) {
                        // break only leaves the loop; cities collected before it are still posted
                        // below.
                        break;
                    }
                    try {
                        // A write failure is logged but the downloaded bytes are still used for
                        // this city's marker.
                        fileOutputStream.write(iconBytes);
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "FileOutputStream write failed");
                    }
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "FileOutputStream close failed");
                    }
                }
                else {
                    FileInputStream fileInputStream;
                    try {
                        fileInputStream = openFileInput(iconFileName);
                    }
                    catch (FileNotFoundException e) {
                        Log.w("WeatherScan", "OpenFileInput failed");
                        break;
                    }
                    // The buffer is sized from the file's length and filled by a single read call.
                    iconBytes = new byte[(int) iconFile.length()];
                    try {
                        fileInputStream.read(iconBytes);
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "FileInputStream read failed");
                    }
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "FileInputStream close failed");
                    }
                }

                // Access data for this city
                try {
                    // A city without an "id" also ends the loop, keeping the markers gathered so
                    // far.
                    id = cityObject.getInt("id");
                }
                catch (JSONException e) {
                    break;
                }

                // Put the city data string together
                String cityDataString = parseCityData(cityObject);

                // Create an icon marker
                final ImageView cityIcon = new ImageView(context);
                // Keying by id means two cities sharing a name still get separate markers, while
                // one city returned for two tiles gets one.
                if (!cityMarkerHashMap.containsKey(id)) {
                    // Put the icon marker on the hash map
                    cityMarkerHashMap.put(id, cityIcon);

                    // Get city name for title
                    try {
                        // A city without a name gets an empty title in its callout.
                        title = cityObject.getString("name");
                    }
                    catch (JSONException e) {
                        title = "";
                    }

                    // Display the marker
                    Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    // decodeByteArray returns null for bytes it cannot decode; the marker is still
                    // added with that result as its image.
                    cityIcon.setImageBitmap(bitmap);

                    // Get the position
                    int[] xy = latitudeLongitudeToXY(latitude, longitude, NUMBER_OF_DETAIL_LEVELS);

                    // Define an Index object for this city
                    Index index = new Index(id, latitude, longitude, title, cityDataString);

                    // Save the index to the cityIcon
                    cityIcon.setTag(index);

                    // Add the city icon to the MyMarker ArrayList
                    MyMarker myMarker = new MyMarker(xy[0], xy[1], cityIcon);
                    myMarkerArrayList.add(myMarker);
                }
            }

            // Add all of the markers to the tile view on the UI thread
            runOnUiThread(new AddMarkerRunnable(myMarkerArrayList));
        }
    }

    /**
     * Builds the station callout text, one line per field present: temperature, pressure,
     * humidity, wind (only with both speed and direction) and the first cloud layer (only with
     * both condition and distance). A newline goes before a line only when text already exists, so
     * the result has no leading or trailing newline and is empty when nothing is present.
     */
    private String parseStationData(JSONObject stationObject)
    {
        String stationDataString = "";

        // Missing fields keep their sentinel values and are left out of the result
        // Access data in main station object
        // Access temperature
        JSONObject mainObject = null;
        try {
            mainObject = stationObject.getJSONObject("main");
        }
        catch (JSONException e) {
        }
        if (mainObject != null) {
            int temperature = 1000;
            try {
                // getInt truncates a fractional value, so 20.7 becomes 20; a reading equal to 1000
                // is treated as missing.
                temperature = mainObject.getInt("temp");
            }
            catch (JSONException e) {
            }
            if (temperature != 1000) {
                stationDataString = stationDataString + getString(R.string.str_temperature) + " ";
                stationDataString = stationDataString +
                        String.format(Locale.getDefault(), "%d\u00B0", temperature) + getString(
                        R.string.str_celsius);
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    // Example: 20 °C gives " 68°F", from 20 x 9 / 5 + 32 = 68, formatted without
                    // decimals.
                    stationDataString = stationDataString +
                            String.format(Locale.getDefault(), " %.0f\u00B0F", (temperature * 9.0f) / 5.0f + 32.0f);
                }
            }

            // Access pressure
            int pressure = 10000;
            try {
                pressure = mainObject.getInt("pressure");
            }
            catch (JSONException e) {
            }
            if (pressure != 10000) {
                if (!stationDataString.equals("")) stationDataString = stationDataString + "\n";
                stationDataString = stationDataString + getString(R.string.str_pressure) + " ";
                stationDataString = stationDataString + String.format(Locale.getDefault(), "%d",
                        pressure) + " " + getString(R.string.str_millibars) + " ";
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    // Example: 1013 mb x 0.0295 = 29.88, shown as "29.9 in".
                    stationDataString = stationDataString + String.format(Locale.getDefault(), "%.1f in", pressure * INCHES_PER_MILLIBAR);
                }
            }

            // Access humidity
            int humidity = 1000;
            try {
                humidity = mainObject.getInt("humidity");
            }
            catch (JSONException e) {
            }
            if (humidity != 1000) {
                if (!stationDataString.equals("")) stationDataString = stationDataString + "\n";
                stationDataString = stationDataString + getString(R.string.str_humidity) + " ";
                stationDataString = stationDataString + String.format(Locale.getDefault(), "%d%%",
                        humidity);
            }
        }

        // Access wind data
        JSONObject windObject = null;
        try {
            windObject = stationObject.getJSONObject("wind");
        }
        catch (JSONException e) {
        }
        if (windObject != null) {
            double windSpeed = 1000.0;
            try {
                windSpeed = windObject.getDouble("speed");
            }
            catch (JSONException e) {
            }
            int windDirection = 1000;
            try {
                windDirection = windObject.getInt("deg");
            }
            catch (JSONException e) {
            }
            // Both wind values are required; with only one, no wind line is written.
            if (windSpeed != 1000.0 && windDirection != 1000) {
                if (!stationDataString.equals("")) stationDataString = stationDataString + "\n";
                stationDataString = stationDataString +
                        getString(R.string.str_wind) + " ";
                stationDataString = stationDataString + String.format(Locale.getDefault(),
                        "%.1f", windSpeed) + " " + getString(
                        R.string.str_kilometers_per_hour) + " ";
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    // Example: a speed of 10.0 shows "10.0" with the km/h string, then "6.2 mph "
                    // from 10.0 x 0.621.
                    stationDataString = stationDataString + String.format(Locale.getDefault(), "%.1f mph ", windSpeed * MILES_PER_KILOMETER);
                }
                stationDataString = stationDataString + getString(R.string.str_at) + " ";
                stationDataString = stationDataString + String.format(Locale.getDefault(), "%d\u00B0", windDirection);
            }
        }

        // Access cloud data
        JSONArray cloudArray = null;
        try {
            cloudArray = stationObject.getJSONArray("clouds");
        }
        catch (JSONException e) {
        }

        if (cloudArray != null) {
            JSONObject cloudObject = null;
            try {
                // Only the first entry of the "clouds" array is used.
                cloudObject = cloudArray.getJSONObject(0);
            }
            catch (JSONException e) {
            }
            if (cloudObject != null) {
                String clouds = null;
                try {
                    clouds = cloudObject.getString("condition");
                }
                catch (JSONException e) {
                }
                int cloudAltitude = 100000;
                try {
                    cloudAltitude = cloudObject.getInt("distance");
                }
                catch (JSONException e) {
                }
                if (clouds != null && cloudAltitude != 100000) {
                    // Convert descriptions to words
                    String cloudsString;
                    // The four known condition codes become localized words; any other code is
                    // shown as received.
                    switch (clouds) {
                        case "SCT":
                            cloudsString = getString(R.string.str_scattered);
                            break;

                        case "BKN":
                            cloudsString = getString(R.string.str_broken);
                            break;

                        case "FEW":
                            cloudsString = getString(R.string.str_few);
                            break;

                        case "OVC":
                            cloudsString = getString(R.string.str_overcast);
                            break;

                        default:
                            cloudsString = clouds;
                            break;
                    }
                    if (!stationDataString.equals("")) stationDataString = stationDataString + "\n";
                    stationDataString = stationDataString + getString(R.string.str_clouds) + " ";
                    stationDataString = stationDataString + cloudsString + " ";
                    stationDataString = stationDataString + getString(R.string.str_at) + " ";
                    stationDataString = stationDataString + String.format(Locale.getDefault(),
                            "%d", cloudAltitude) + " " + getString(R.string.str_meters);
                    String language = Locale.getDefault().getLanguage();
                    if (language.equals("en")) {
                        // Example: a distance of 1000 m adds " 3280 ft", from 1000 x 3.28.
                        stationDataString = stationDataString +
                                String.format(Locale.getDefault(), " %.0f ft",
                                        cloudAltitude * FEET_PER_METER);
                    }

                }
            }
        }
        return stationDataString;
    }

    /**
     * Builds the city callout text: temperature, pressure, low, high, humidity, wind, cloudiness
     * percentage and the first weather description, in that order. Unlike the station text each
     * line ends with its own newline, so the result ends with one unless the description, which
     * has none, comes last.
     */
    private String parseCityData(JSONObject cityObject)
    {
        String cityDataString = "";

        // Access subobject
        JSONObject mainObject = null;
        try {
            mainObject = cityObject.getJSONObject("main");
        }
        catch (JSONException e) {
        }
        if (mainObject != null) {
            // Temperature
            int temperature = 1000;
            try {
                temperature = mainObject.getInt("temp");
            }
            catch (JSONException e) {
            }
            // 1000 marks a missing temperature; getInt drops any fraction before the comparison.
            if (temperature != 1000) {
                cityDataString = cityDataString + getString(R.string.str_temperature) + " ";
                cityDataString = cityDataString +
                        String.format(Locale.getDefault(), "%d\u00B0", temperature) + getString(
                        R.string.str_celsius);
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    cityDataString = cityDataString +
                            String.format(Locale.getDefault(), " %.0f\u00B0F", (temperature * 9.0f) / 5.0f + 32.0f);
                }
                cityDataString = cityDataString + "\n";
            }

            // Pressure
            int pressure = 10000;
            try {
                pressure = mainObject.getInt("pressure");
            }
            catch (JSONException e) {
            }
            if (pressure != 10000) {
                cityDataString = cityDataString + getString(R.string.str_pressure) + " ";
                cityDataString = cityDataString + String.format(Locale.getDefault(), "%d", pressure) + " " + getString(R.string.str_millibars);
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    cityDataString = cityDataString + String.format(Locale.getDefault(), " %.1f in", pressure * INCHES_PER_MILLIBAR);
                }
                cityDataString = cityDataString + "\n";
            }

            // Low temperature
            int minimumTemperature = 1000;
            try {
                minimumTemperature = mainObject.getInt("temp_min");
            }
            catch (JSONException e) {
            }
            if (minimumTemperature != 1000) {
                cityDataString = cityDataString + getString(R.string.str_low) + " ";
                // Low and high are concatenated without String.format, so they print as plain
                // integers without locale formatting.
                cityDataString = cityDataString + minimumTemperature + "\u00B0";
                cityDataString = cityDataString + getString(R.string.str_celsius);
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    cityDataString = cityDataString +
                            String.format(Locale.getDefault(), " %.0f\u00B0F", (minimumTemperature * 9.0f) / 5.0f + 32.0f);
                }
                cityDataString = cityDataString + "\n";
            }

            // High temperature
            int maximumTemperature = 1000;
            try {
                maximumTemperature = mainObject.getInt("temp_max");
            }
            catch (JSONException e) {
            }
            if (maximumTemperature != 1000) {
                cityDataString = cityDataString + getString(R.string.str_high) + " ";
                cityDataString = cityDataString + maximumTemperature + "\u00B0";
                cityDataString = cityDataString + getString(R.string.str_celsius);
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    cityDataString = cityDataString +
                            String.format(Locale.getDefault(), " %.0f\u00B0F", (maximumTemperature * 9.0f) / 5.0f + 32.0f);
                }
                cityDataString = cityDataString + "\n";
            }

            // Humidity
            int humidity = 1000;
            try {
                humidity = mainObject.getInt("humidity");
            }
            catch (JSONException e) {
            }
            if (humidity != 1000) {
                // Humidity is followed by "%\n", so 65 gives "65%" and ends the line.
                cityDataString = cityDataString + getString(R.string.str_humidity) + " ";
                cityDataString = cityDataString + String.format(Locale.getDefault(), "%d",
                        humidity) + "%\n";
            }
        }

        // Wind
        JSONObject windObject = null;
        try {
            windObject = cityObject.getJSONObject("wind");
        }
        catch (JSONException e) {
        }
        if (windObject != null) {
            // Speed
            double windSpeed = 1000.0;
            try {
                windSpeed = windObject.getDouble("speed");
            }
            catch (JSONException e) {
            }

            // Direction
            int windDirection = 1000;
            try {
                windDirection = windObject.getInt("deg");
            }
            catch (JSONException e) {
            }
            if (windSpeed != 1000.0 && windDirection != 1000) {
                cityDataString = cityDataString + getString(R.string.str_wind) + " ";
                cityDataString = cityDataString + String.format(Locale.getDefault(), "%.1f",
                        windSpeed) + " " + getString(
                        R.string.str_kilometers_per_hour) + " ";
                String language = Locale.getDefault().getLanguage();
                if (language.equals("en")) {
                    cityDataString = cityDataString + String.format(Locale.getDefault(), " %.1f mph ", windSpeed * MILES_PER_KILOMETER);
                }
                cityDataString = cityDataString + getString(R.string.str_at) + " ";
                cityDataString = cityDataString +
                        String.format(Locale.getDefault(), "%d\u00B0", windDirection);
                cityDataString = cityDataString + "\n";
            }
        }

        // Clouds
        JSONObject cloudsObject = null;
        try {
            // Here "clouds" is an object whose "all" value is shown as a percentage, unlike the
            // station data where it is an array of layers.
            cloudsObject = cityObject.getJSONObject("clouds");
        }
        catch (JSONException e) {
        }
        if (cloudsObject != null) {
            int cloudiness = 1000;
            try {
                cloudiness = cloudsObject.getInt("all");
            }
            catch (JSONException e) {
            }
            if (cloudiness != 1000) {
                cityDataString = cityDataString + getString(R.string.str_clouds) + " ";
                cityDataString = cityDataString + String.format(Locale.getDefault(), "%d",
                        cloudiness) + "%\n";
            }
        }

        // Weather
        JSONArray weatherArray = null;
        try {
            weatherArray = cityObject.getJSONArray("weather");
        }
        catch (JSONException e) {
        }
        if (weatherArray != null) {
            JSONObject weatherObject = null;
            try {
                weatherObject = weatherArray.getJSONObject(0);
            }
            catch (JSONException e) {
            }
            if (weatherObject != null) {
                String description = null;
                try {
                    description = weatherObject.getString("description");
                }
                catch (JSONException e) {
                }

                if (description != null) {
                    cityDataString = cityDataString + getString(R.string.str_description) + " ";
                    // The description is appended as received, with no newline after it.
                    cityDataString = cityDataString + description;
                }
            }
        }
        return cityDataString;
    }

    /**
     * Performs a GET and returns the body as text, or null on any URL, connection or non-200
     * failure, or on a read error partway through.
     */
    public String getWeatherData(String location)
    {
        // Get a URL instance
        URL url;
        try {
            url = new URL(location);
        }
        catch (MalformedURLException e) {
            Log.w("WeatherScan", "getWeatherData() URL creation failed");
            return null;
        }

        // Issue the connection
        URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        }
        catch (IOException e) {
            Log.w("WeatherScan", "getWeatherData() open connection failed");
            return null;
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
        httpURLConnection.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
        httpURLConnection.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);
        int responseCode;
        try {
            // getResponseCode sends the request and waits for the status line, so both timeouts
            // already apply here.
            responseCode = httpURLConnection.getResponseCode();
        }
        catch (IOException e) {
            Log.w("WeatherScan", "getWeatherData() get response code failed");
            httpURLConnection.disconnect();
            return null;
        }
        String weatherData;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // Get a string buffer
                StringBuffer stringBuffer = new StringBuffer();

                // Get the input stream instance
                InputStream inputStream;
                try {
                    inputStream = httpURLConnection.getInputStream();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", "getWeatherData() get input stream failed");
                    httpURLConnection.disconnect();
                    weatherData = null;
                    break;
                }

                // Wrap it up with an InputStreamReader and then into a BufferedReader
                Reader responseReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(responseReader);

                // Read lines of text and place them in the response string buffer
                String line;
                while (true) {
                    try {
                        line = bufferedReader.readLine();
                        // readLine returns null only at the end of the body, which ends the loop
                        // normally.
                        if (line == null) break;
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "getWeatherData() read line failed");
                        httpURLConnection.disconnect();
                        return null;
                    }
                    // Each line is re-terminated with "\r\n", so the text always uses CRLF
                    // whatever the server sent; JSON parsing treats these as whitespace.
                    stringBuffer.append(line + "\r\n");
                }

                // Close all of the streams
                try {
                    // Closing the BufferedReader already closes the reader and stream it wraps.
                    bufferedReader.close();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", "getWeatherData() bufferedReader close failed");
                }
                try {
                    responseReader.close();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", "getWeatherData() reader close failed");
                }
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", "getWeatherData() input stream close failed");
                }
                httpURLConnection.disconnect();

                // Return the weather data
                weatherData = stringBuffer.toString();
                break;

            default:
                Log.w("WeatherScan",
                    String.format("getWeatherData() Http connection failed, response code: %d", responseCode));
                httpURLConnection.disconnect();
                weatherData = null;
                break;
        }
        return weatherData;
    }

    /**
     * Downloads the whole body into memory. Returns null on URL, connection or non-200 failure,
     * or if reading fails partway.
     */
    public byte[] getImage(String urlString)
    {
        // Get a URL instance
        URL url;
        try {
            url = new URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.w("WeatherScan", "getImage() URL creation failed");
            return null;
        }

        // Issue the connection
        HttpURLConnection httpURLConnection;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException e) {
            Log.w("WeatherScan", "getImage() open connection failed");
            return null;
        }
        httpURLConnection.setConnectTimeout(URL_CONNECTION_CONNECT_TIMEOUT);
        httpURLConnection.setReadTimeout(URL_CONNECTION_READ_TIMEOUT);
        // Get the HTTP response error code.
        int responseCode;
        try {
            responseCode = httpURLConnection.getResponseCode();
        }
        catch (IOException e) {
            httpURLConnection.disconnect();
            return null;
        }

        byte[] image;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // Get the input stream instance
                InputStream inputStream;
                try {
                    inputStream = httpURLConnection.getInputStream();
                }
                catch (IOException e) {
                    Log.w("WeatherScan", "getImage() get input stream failed");
                    httpURLConnection.disconnect();
                    image = null;
                    break;
                }

                // Read the image bytes into a byte array stream
                BufferedInputStream  bufferedInputStream  = new BufferedInputStream (inputStream, 4096);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] read_buf = new byte[16384];
                int bytes_read;
                while (true) {
                    try {
                        // Reads up to 16,384 bytes per call until read returns -1, appending each
                        // chunk, so the whole image is held in memory.
                        bytes_read = bufferedInputStream.read(read_buf, 0, read_buf.length);
                        if (bytes_read == -1) break;
                    }
                    catch (IOException e) {
                        Log.w("WeatherScan", "getImage() buffered input stream read failed");
                        httpURLConnection.disconnect();
                        return null;
                    }
                    byteArrayOutputStream.write(read_buf, 0, bytes_read);
                }

                // Close all of the streams
                try {
                    bufferedInputStream.close();
                }
                catch (IOException e) {
                    Log.d("WeatherScan", "getImage() BufferedInputStream close failed");
                }
                // The connection is closed before the bytes are copied out; they are already in
                // the byte array stream.
                httpURLConnection.disconnect();

                // Return byte array
                image = byteArrayOutputStream.toByteArray();
                try {
                    // Closing a ByteArrayOutputStream has no effect; toByteArray has already
                    // copied the data.
                    byteArrayOutputStream.close();
                }
                catch (IOException e) {
                    Log.d("WeatherScan", "getImage() ByteArrayOutputStream close failed");
                }
                break;

            default:
                Log.w("WeatherScan", String.format("getImage() Http connection failed, response code: %d", responseCode));
                httpURLConnection.disconnect();
                image = null;
                break;
        }

        return image;
    }

    /**
     * Starts homing. A disabled GPS provider only brings up a dialog that can open the location
     * settings; show() does not wait, so the permission check runs either way. Without
     * fine-location permission the state becomes HOMING_PENDING and the answer arrives in
     * onRequestPermissionsResult; with it, GPS updates start at once.
     */
    private void startLocationTracking()
    {
        // Check if GPS is enabled
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // If GPS stays off, no update arrives and the state remains HOMING until the home button
        // is pressed again.
        if (!enabled) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.str_location_services_disabled));
            dialogBuilder.setMessage(getString(R.string.str_enable_location_services));
            dialogBuilder.setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Show location settings when the user acknowledges the alert dialog
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                    }
                });
            dialogBuilder.setNegativeButton(getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Just get rid of the dialog
                    }
                });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // Check for permission to access the fine location
            // HOMING_PENDING makes the home button ignore presses until the permission answer
            // returns.
            state = STATE_HOMING_PENDING;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_FINE_LOCATION);
        } else {
            startGPSTracking();
        }
    }

    /**
     * Sets HOMING and registers for GPS updates with minimum time and distance 0; the listener
     * unregisters itself on its first update, so only one location is used per press.
     */
    private void startGPSTracking()
    {
        state = STATE_HOMING;

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // See if the permission was granted
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
        }
    }

    /**
     * An empty grantResults array, as when the request is cancelled, counts as a denial: the state
     * returns to BROWSING and the home button text to black.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_FINE_LOCATION: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // The permission was granted; now start tracking the GPS
                    startGPSTracking();
                }
                else { // Permission denied
                    state = STATE_BROWSING;
                    homeButton.setTextColor(Color.BLACK);
                }
                break;
            }
        }
    }

    /**
     * Sets BROWSING and unregisters the listener; the removal is done only while permission is
     * granted.
     */
    private void stopLocationTracking()
    {
        state = STATE_BROWSING;

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // See if the permission is granted
            locationManager.removeUpdates(myLocationListener);
        }
    }

    /**
     * Carries a list of markers from the provider's thread to the UI thread and adds each at its
     * zoom-15 position with anchor offsets of -0.4 and -0.5.
     */
    private class AddMarkerRunnable implements Runnable
    {
        ArrayList<MyMarker> myMarkerArrayList;

        public AddMarkerRunnable(ArrayList<MyMarker> myMarkerArrayList)
        {
            this.myMarkerArrayList = myMarkerArrayList;
        }
        @Override
        public void run()
        {
            for (MyMarker entry : myMarkerArrayList) {
                myTileView.addMarker(entry.getImageView(), entry.getX(), entry.getY(), -0.4f, -0.5f);
            }
        }
    }

    /**
     * Subclass that only forwards the context to TileView.
     */
    private class MyTileView extends TileView
    {
        public MyTileView(final Context context)
        {
            super(context);
        }

    }

    /**
     * Pairs a marker view with its zoom-15 pixel position until AddMarkerRunnable places it.
     */
    private class MyMarker
    {
        int x;
        int y;
        ImageView imageView;

        public MyMarker(int x, int y, ImageView imageView)
        {
            this.x = x;
            this.y = y;
            this.imageView = imageView;
        }

        public int getX()
        {
            return x;
        }

        public int getY()
        {
            return y;
        }

        public ImageView getImageView()
        {
            return imageView;
        }
    }

    /**
     * skip keeps going until n bytes are skipped or the stream ends; when the wrapped skip returns
     * 0, one byte is read to tell a stall from the end. Example: for n = 100, a wrapped skip of 60
     * then 0 followed by a successful read counts 61 and the loop asks for the remaining 39.
     */
    static class FlushedInputStream extends FilterInputStream
    {
        public FlushedInputStream(InputStream inputStream)
        {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException
        {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;  // We reached EOF
                    } else {
                        bytesSkipped = 1; // We read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Turns decimal degrees into degrees, minutes and seconds, dropping the sign (callers add the
     * hemisphere) and truncating each part. Example: 51.4778 gives 51 degrees, 0.4778 x 60 =
     * 28.668 so 28 minutes, 0.668 x 60 = 40.08 so 40 seconds, printed "51° 28' 40"". String.format
     * here uses the default locale.
     */
    private static String decimalCoordinateToOrdinal(double d)
    {
        d = Math.abs(d);

        int degrees = (int) d;

        double minutesDouble = (d - degrees) * 60.0;

        int minutes = (int) minutesDouble;

        double secondsDouble = (minutesDouble - minutes) * 60.0;

        int seconds = (int) secondsDouble;

        return String.format("%2d\u00B0 %2d' %2d\"", degrees, minutes, seconds);
    }

    /**
     * Handles the first GPS update after the home button: it unregisters itself, returns to
     * BROWSING with black button text and moves the view to the device position at scale 1/256.
     */
    private class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Remove the location update listener
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { // See if the permission is granted
                locationManager.removeUpdates(myLocationListener);
            }

            // Set the state to browsing and return the home button to a black colour
            state = STATE_BROWSING;
            homeButton.setTextColor(Color.BLACK);

            // Slide to the home location
            int[] xy = latitudeLongitudeToXY(location.getLatitude(), location.getLongitude(), HOMING_LEVEL);
            // The scale is set before sliding because the level-7 coordinates only match the view
            // at scale 1/256.
            myTileView.setScale(HOMING_SCALE);
            myTileView.slideToAndCenter(xy[0], xy[1]);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {
        }

        @Override
        public void onProviderEnabled(String s)
        {
        }

        @Override
        public void onProviderDisabled(String s)
        {
        }
    }

    /**
     * Holds what a marker tap needs: the id for the GRAPHS intent, the position for placing and
     * centring the callout, and the title and data text it shows.
     */
    private class Index
    {
        int id;
        int level;
        double latitude;
        double longitude;
        String title;
        String subTitle;

        public Index(int id, double latitude, double longitude, String title, String subTitle)
        {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
            this.subTitle = subTitle;
        }

        public int getId()
        {
            return id;
        }

        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }

        public String getTitle()
        {
            return title;
        }

        public String getSubTitle()
        {
            return subTitle;
        }
    }

    /**
     * Projects latitude and longitude to Web Mercator pixels at the given zoom, truncated to int,
     * with north toward y = 0. Example at zoom 2 (1024-pixel map): longitude -90 gives x = 90 x
     * 1024 / 360 = 256, and latitude 0 gives y = 512. Beyond about 85.05 degrees north or south, y
     * falls outside the map's 0 to 1024 range.
     */
    private int[] latitudeLongitudeToXY(double latitude, double longitude, int level)
    {
        // Convert to map pixel coordinates using the Mercator projection
        double mapSizePixels = Math.pow(2.0, level) * TILE_WIDTH_PIXELS;
        int x = (int) ((longitude + 180.0) * mapSizePixels / 360.0);
        double latitudeInRadians = Math.PI * latitude / 180.0;
        double mercatorN = Math.log(Math.tan((Math.PI / 4.0) + (latitudeInRadians / 2.0)));
        // Half the map height uses TILE_HEIGHT_PIXELS while the size uses TILE_WIDTH_PIXELS; they
        // are equal, so the map is square.
        double yDouble = (Math.pow(2.0, level) * TILE_HEIGHT_PIXELS) / 2.0 -
                (mapSizePixels * mercatorN / (2.0 * Math.PI));
        int y = (int) yDouble;
        int[] xy = new int[2];
        xy[0] = x;
        xy[1] = y;
        return xy;
    }

    /**
     * Inverse of latitudeLongitudeToXY at the given zoom, returning latitude then longitude
     * without truncation. With the addStations example, (256, 256) at zoom 2 gives latitude 2 x
     * (atan(e^(pi/2)) - pi/4) in degrees, about 66.51, and longitude 256 x 360 / 1024 - 180 = -90.
     */
    private double[] xyToLatitudeLongitude(long x, long y, int level)
    {
        // Convert map pixel coordinates back to latitude and longitude
        double mapSizePixels = Math.pow(2.0, level) * TILE_WIDTH_PIXELS;

        // Latitude
        double latitudeRadians = 2.0 * Math.PI * ((Math.pow(2.0, level) * TILE_HEIGHT_PIXELS/ 2.0) - y) / mapSizePixels;
        double latitudeDegrees = 2.0 * (Math.atan(Math.exp(latitudeRadians)) - Math.PI / 4) * (180.0 / Math.PI);

        // Longitude
        double longitudeDegrees = x * 360L / mapSizePixels;
        longitudeDegrees = longitudeDegrees - 180.0;
        double[] returnValues = new double[2];
        returnValues[0] = latitudeDegrees;
        returnValues[1] = longitudeDegrees;
        return returnValues;
    }
}
