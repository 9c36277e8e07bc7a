/*
 * Covers the main map screen against WeatherHostServer. It checks the layout, base tiles
 * downloaded once and then read from private files, and city markers with their icons and
 * callouts. It also checks the forecast graphs opened from a callout, dragging, the icon fetch
 * timeout, the city and station text builders, and forecast errors. The static helpers find views
 * by child position and are shared with ControlsTest and LayersTest. markerTitles works by tapping
 * markers, so reading titles also adds callouts and recentres the map.
 */
package com.lanvalin.weatherscan;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.StackView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.qozix.tileview.TileView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class MapScreenTest extends Host
{
    /**
     * The TileView is the first child of llo_main; the two button bars follow at 1 and 2.
     */
    static TileView tileView(MainActivity activity)
    {
        ViewGroup main = activity.findViewById(R.id.llo_main);
        return (TileView) main.getChildAt(0);
    }

    static List<SampleCallout> callouts(TileView tileView)
    {
        // The callout layer is the TileView's second child; each marker tap adds a callout there,
        // so the newest is last.
        ViewGroup calloutLayout = (ViewGroup) tileView.getChildAt(1);
        List<SampleCallout> callouts = new ArrayList<>();
        for (int i = 0; i < calloutLayout.getChildCount(); i++) callouts.add((SampleCallout) calloutLayout.getChildAt(i));
        return callouts;
    }

    /**
     * Taps each marker in turn and gives the titles of the callouts that they show.
     */
    static List<String> markerTitles(TileView tileView)
    {
        ViewGroup markerLayout = tileView.getMarkerLayout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            // The title is read from the last callout, which assumes each tap adds exactly one.
            markerLayout.getChildAt(i).performClick();
            List<SampleCallout> callouts = callouts(tileView);
            titles.add(callouts.get(callouts.size() - 1).title);
        }
        return titles;
    }

    private List<String> requestsFor(String prefix)
    {
        List<String> matching = new ArrayList<>();
        // Requests are logged as host plus path, so a prefix selects one host and, if it goes on,
        // a path on it.
        for (String request : server.getRequests()) if (request.startsWith(prefix)) matching.add(request);
        return matching;
    }

    @Test
    public void startShowsTheMapWithHomeAtTheTopAndZoomAtTheBottom() throws Exception
    {
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = tileView(activity);
        ViewGroup main = activity.findViewById(R.id.llo_main);
        assertEquals(main.getWidth(), tileView.getWidth());
        assertEquals(main.getHeight(), tileView.getHeight());
        // The start scale, which gives detail level "2".
        assertEquals(1.0f / 8192.0f, tileView.getScale(), 0.0f);
        // Centred on 0°, 0°: (512, 512) of the 1024-pixel mosaic at zoom 2
        assertEquals(512, tileView.getScrollX() + tileView.getWidth() / 2);
        assertEquals(512, tileView.getScrollY() + tileView.getHeight() / 2);

        Button home = (Button) ((ViewGroup) main.getChildAt(1)).getChildAt(0);
        ViewGroup zoomBar = (ViewGroup) main.getChildAt(2);
        assertEquals(activity.getString(R.string.str_home), home.getText().toString());
        // Home sits in the top quarter of the screen and the zoom bar below three quarters of its
        // height.
        assertTrue(home.getBottom() < main.getHeight() / 4);
        assertEquals("+", ((Button) zoomBar.getChildAt(0)).getText().toString());
        assertEquals("-", ((Button) zoomBar.getChildAt(1)).getText().toString());
        assertTrue(zoomBar.getTop() > main.getHeight() * 3 / 4);
    }

    @Test
    public void baseTilesAreDownloadedOnceThenReadFromPrivateFiles() throws Exception
    {
        ActivityController<MainActivity> controller = Host.launch();
        Host.settle(server);
        // Zoom 2 seen from the centre: columns 1 and 2, rows 0 to 3
        List<String> tiles = requestsFor("tile.openstreetmap.org/");
        // Two columns by four rows gives 8 requests, one for each tile.
        assertEquals(8, tiles.size());
        assertTrue(tiles.contains("tile.openstreetmap.org/2/1/0.png"));
        // Tiles are stored under zoom-column-row names, so 2/1/0 becomes 2-1-0.png.
        File file = controller.get().getFileStreamPath("2-1-0.png");
        assertTrue(file.exists());
        controller.pause().stop().destroy();

        Host.launch();
        Host.settle(server);
        // The request log belongs to this test's server and is never cleared, so a count still at
        // 8 means the second launch requested no tiles.
        assertEquals(8, requestsFor("tile.openstreetmap.org/").size());
    }

    @Test
    public void cityMarkersCarryTheirIconsAndAreAddedOnce() throws Exception
    {
        ActivityController<MainActivity> controller = Host.launch();
        Host.settle(server);
        TileView tileView = tileView(controller.get());
        // Reykjavik has no weather icon, Tokyo and Sydney lie outside the visible tiles
        List<String> titles = markerTitles(tileView);
        // Only four of WeatherHostServer's cities show, those that have an icon and lie inside the
        // visible tiles.
        assertEquals(4, titles.size());
        assertTrue(titles.containsAll(List.of("London", "New York", "Nairobi", "Sao Paulo")));
        assertNotNull(((android.widget.ImageView) tileView.getMarkerLayout().getChildAt(0)).getDrawable());
        // Icons are stored in private files under their code, here 04d.png.
        assertTrue(controller.get().getFileStreamPath("04d.png").exists());
        assertEquals(4, requestsFor("openweathermap.org/img/w/").size());

        // The tiles of the next level hold the same cities again
        ((ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.llo_main)).getChildAt(2)).getChildAt(0).performClick();
        Host.settle(server);
        // Still four markers and four icon requests after the level change: no city is added twice
        // and no icon is fetched again.
        assertEquals(4, tileView.getMarkerLayout().getChildCount());
        assertEquals(4, requestsFor("openweathermap.org/img/w/").size());
    }

    @Test
    public void failedCityCallShowsTheUnavailableToast() throws Exception
    {
        // A first launch fills the private files with tiles before the server goes away.
        Host.launch().pause().stop().destroy();
        Host.settle(server);
        // The proxy properties still name the stopped server's port, so every download fails from
        // here on.
        server.stop();
        ShadowToast.reset();

        // The tiles come from the private files now, and the weather call finds no server
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        assertEquals(activity.getString(R.string.str_weather_data_unavailable), ShadowToast.getTextOfLatestToast());
        // The failed call leaves the map without markers.
        assertEquals(0, tileView(activity).getMarkerLayout().getChildCount());
        // Restarted because the teardown stops the server again; start also points the proxy at
        // its new port.
        server.start();
    }

    @Test
    public void markerTapShowsTheCalloutAndCentresTheMap() throws Exception
    {
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = tileView(activity);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.llo_main)).getChildAt(2)).getChildAt(0).performClick();
        Host.settle(server);
        int london = markerTitles(tileView).indexOf("London");
        tileView.getMarkerLayout().getChildAt(london).performClick();

        List<SampleCallout> callouts = callouts(tileView);
        SampleCallout callout = callouts.get(callouts.size() - 1);
        assertEquals("London", callout.title);
        // 12°C is 53.6°F, shown as 54; if the prefix check fails, the whole text is the assertion
        // message.
        assertTrue(callout.subTitle, callout.subTitle.startsWith("Temperature 12°C 54°F\nPressure 1012 mb 29.9 in\n"));
        assertTrue(callout.subTitle.endsWith("Conditions broken clouds"));
        // London, 51.5085 N 0.1257 W, at zoom 3
        assertEquals(1023, tileView.getScrollX() + tileView.getWidth() / 2);
        assertEquals(681, tileView.getScrollY() + tileView.getHeight() / 2);
    }

    @Test
    public void calloutTapOpensTheForecastGraphs() throws Exception
    {
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = tileView(activity);
        int london = markerTitles(tileView).indexOf("London");
        tileView.getMarkerLayout().getChildAt(london).performClick();
        List<SampleCallout> callouts = callouts(tileView);
        callouts.get(callouts.size() - 1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanvalin.weatherscan.GRAPHS", intent.getAction());
        // London's city id travels as the "id" extra.
        assertEquals(2643743, intent.getExtras().getInt("id"));
        // The implicit action must resolve to Graphs through the manifest.
        assertEquals(Graphs.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        // Robolectric only records startActivity, so Graphs is built by hand from the captured
        // intent.
        Graphs graphs = Robolectric.buildActivity(Graphs.class, intent).setup().get();
        Host.settle(server);
        FrameLayout frameLayout = graphs.findViewById(R.id.frame_layout);
        StackView stackView = (StackView) frameLayout.getChildAt(0);
        // Two pages: temperature first, pressure second.
        assertEquals(2, stackView.getAdapter().getCount());
        GraphView temperature = (GraphView) stackView.getAdapter().getView(0, null, stackView).findViewById(R.id.view_line_graph);
        GraphView pressure = (GraphView) stackView.getAdapter().getView(1, null, stackView).findViewById(R.id.view_line_graph);
        assertTrue(temperature instanceof MyGraphView);
        DataPoint first = ((LineGraphSeries<DataPoint>) temperature.getSeries().get(0)).getValues(0, 8).next();
        assertEquals(12.0, first.getY(), 0.01);
        // Each graph carries a second scale in the other unit: °F for temperature, inches for
        // pressure.
        assertEquals("Temperature °F", temperature.getSecondScale().getVerticalAxisTitle());
        assertEquals("Pressure hPa", pressure.getGridLabelRenderer().getVerticalAxisTitle());
        assertEquals("Pressure in", pressure.getSecondScale().getVerticalAxisTitle());
    }

    @Test
    public void draggingPansTheMapAndBringsInTilesAndMarkers() throws Exception
    {
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = tileView(activity);
        int scrollX = tileView.getScrollX();
        long time = SystemClock.uptimeMillis();
        // The touch goes down at x 350 and then moves left in 50-pixel steps to 0, a drag of 350
        // pixels; the scroll must grow by more than 250 of them.
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 350, 400, 0));
        for (int x = 300; x >= 0; x -= 50) tileView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 400, 0));
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 400, 0));
        Host.settle(server);
        assertTrue(tileView.getScrollX() > scrollX + 250);
        // Column 3 at zoom 2 lies east of the start view, and Tokyo's marker comes in with it.
        assertTrue(server.getRequests().contains("tile.openstreetmap.org/2/3/1.png"));
        assertTrue(markerTitles(tileView).contains("Tokyo"));
    }

    @Test
    public void iconFetchGivesUpWhenTheServerStalls() throws Exception
    {
        MainActivity activity = Host.launch().get();
        // Connections to this socket are taken into its backlog and never answered
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stalled.getLocalPort() + "/img/w/04d.png";
            // getImage runs on a daemon thread, so a hang cannot keep the JVM alive after the
            // test.
            FutureTask<byte[]> fetch = new FutureTask<>(() -> activity.getImage(url));
            Thread thread = new Thread(fetch);
            thread.setDaemon(true);
            thread.start();
            // The fetch must give up by itself and return null within 30 seconds; a hang fails
            // with a TimeoutException instead.
            assertNull(fetch.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void weatherTextsLeaveOutMissingFields() throws Exception
    {
        MainActivity activity = Host.launch().get();
        // The parsers are private, so they are reached by reflection with setAccessible.
        Method city = MainActivity.class.getDeclaredMethod("parseCityData", JSONObject.class);
        Method station = MainActivity.class.getDeclaredMethod("parseStationData", JSONObject.class);
        city.setAccessible(true);
        station.setAccessible(true);
        // A wind without its direction is left out, as is anything absent
        assertEquals("Temperature 5\u00B0C 41\u00B0F\n", city.invoke(activity, new JSONObject("{\"main\":{\"temp\":5},\"wind\":{\"speed\":3.0}}")));
        // Above, 5 × 9/5 + 32 gives 41°F; here an empty weather array yields no line, so the text
        // is empty.
        assertEquals("", city.invoke(activity, new JSONObject("{\"weather\":[]}")));
        // A station wind with only a direction is left out as well; 500 m × 3.28 gives 1640 ft.
        assertEquals("Humidity 40%\nClouds CAVOK at 500 m 1640 ft",
                station.invoke(activity, new JSONObject("{\"main\":{\"humidity\":40},\"wind\":{\"deg\":90},\"clouds\":[{\"condition\":\"CAVOK\",\"distance\":500}]}")));
        // A cloud entry without its distance gives no clouds line.
        assertEquals("", station.invoke(activity, new JSONObject("{\"clouds\":[{\"condition\":\"FEW\"}]}")));
    }

    @Test
    public void forecastFailuresShowTheirErrorCode() throws Exception
    {
        // No forecast for this id: -1; Cape Town's station has six entries of the nine: -4
        for (int[] idAndCode : new int[][]{{1, -1}, {4005, -4}}) {
            // Each pass builds a new Graphs from the intent alone and checks the newest toast.
            Intent intent = new Intent("com.lanvalin.weatherscan.GRAPHS").putExtra("id", idAndCode[0]);
            Graphs graphs = Robolectric.buildActivity(Graphs.class, intent).setup().get();
            Host.settle(server);
            assertEquals("Error: " + idAndCode[1], ShadowToast.getTextOfLatestToast());
            // On an error no graph is added to the frame layout.
            assertEquals(0, ((FrameLayout) graphs.findViewById(R.id.frame_layout)).getChildCount());
        }
    }
}
