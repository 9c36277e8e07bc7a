/*
 * Tests the layer picker: it opens from the button bar and offers thirteen entries. After a pick,
 * the test checks what the map shows: station markers with their callout, or a weather overlay
 * drawn over the base tiles. Native graphics mode makes the drawn bitmap hold real blended pixels,
 * which the overlay test samples.
 */
package com.lanvalin.weatherscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest extends Host
{
    /**
     * layer is used both as the list position clicked and as the item id passed with the click.
     */
    private MainActivity pickLayer(ActivityController<MainActivity> controller, int layer) throws Exception
    {
        ViewGroup buttonBar = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.llo_main)).getChildAt(1);
        buttonBar.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Thirteen entries; the indexes used by the tests only point to the same layers while the
        // list keeps this length and order.
        assertEquals(13, list.getCount());
        list.performItemClick(list.getChildAt(layer), layer, layer);
        Host.settle(server);
        // The activity recreated itself for the new layer
        return controller.get();
    }

    @Test
    public void stationLayerShowsStationMarkersAndStaysChosen() throws Exception
    {
        // Entry 11 brings the three station markers.
        MainActivity activity = pickLayer(Host.launch(), 11);
        TileView tileView = MapScreenTest.tileView(activity);
        List<String> titles = MapScreenTest.markerTitles(tileView);
        assertEquals(3, titles.size());
        // Station titles are the coordinates in degrees, minutes and seconds, each followed by its
        // hemisphere letter.
        assertTrue(titles.contains("51\u00B0 28' 38\" N   0\u00B0 27' 41\" W"));
        ImageView marker = (ImageView) tileView.getMarkerLayout().getChildAt(titles.indexOf("51\u00B0 28' 38\" N   0\u00B0 27' 41\" W"));
        assertEquals(R.drawable.rooster, shadowOf(marker.getDrawable()).getCreatedFromResId());
        marker.performClick();
        List<SampleCallout> callouts = MapScreenTest.callouts(tileView);
        // 11°C is 51.8°F, shown as 52; 1200 m × 3.28 gives 3936 ft.
        assertEquals("Temperature 11\u00B0C 52\u00B0F\nPressure 1012 mb 29.9 in\nHumidity 82%\nWind 5.1 km/h 3.2 mph at 230\u00B0\n"
                + "Clouds broken at 1200 m 3936 ft", callouts.get(callouts.size() - 1).subTitle);

        // A new start keeps the station layer
        MainActivity restarted = Host.launch().get();
        Host.settle(server);
        // The restart shows the station layer again without a second pick.
        assertEquals(3, MapScreenTest.markerTitles(MapScreenTest.tileView(restarted)).size());
    }

    @Test
    public void overlayLayerBlendsItsTileOverTheBaseTile() throws Exception
    {
        ActivityController<MainActivity> controller = Host.launch();
        Host.settle(server);
        MainActivity activity = pickLayer(controller, 1);
        // Entry 1 requests temp overlay tiles at the same zoom and position as base tile 2/1/1,
        // and shows no markers.
        assertTrue(server.getRequests().contains("tile.openweathermap.org/map/temp/2/1/1.png"));
        assertEquals(0, MapScreenTest.tileView(activity).getMarkerLayout().getChildCount());

        ViewGroup main = activity.findViewById(R.id.llo_main);
        Bitmap screen = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        main.draw(new Canvas(screen));
        // Tile 2/1/1 lies under (100, 300): base 0xC0E080 with the temperature overlay, 0xFF3000 at
        // alpha 0xA0, drawn at 63/255 of that
        int pixel = screen.getPixel(100, 300);
        // WeatherHostServer makes the base of 2/1/1 from 0xFFC0E0A0 minus the zoom-2 shade 0x20,
        // since 1 + 1 is even. Alpha ≈ 0.627 × 0.247 ≈ 0.155, so red ≈ 192 × 0.845 + 255 × 0.155 ≈
        // 202, green ≈ 197 and blue ≈ 108, each within 2.
        double alpha = (0xA0 / 255.0) * (63 / 255.0);
        assertEquals(0xC0 * (1 - alpha) + 0xFF * alpha, Color.red(pixel), 2.0);
        assertEquals(0xE0 * (1 - alpha) + 0x30 * alpha, Color.green(pixel), 2.0);
        assertEquals(0x80 * (1 - alpha), Color.blue(pixel), 2.0);
    }
}
