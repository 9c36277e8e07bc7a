/*
 * Drives the map controls of a Robolectric-launched activity against WeatherHostServer. It covers
 * the zoom bar's plus and minus, the home button through its permission, GPS-off and fix paths,
 * and the saving of scale and place across pause and restart. Each test launches through Host and
 * calls Host.settle, so tile and marker downloads finish before anything is measured. Buttons are
 * found by position (bar, then index) inside llo_main, so reordering that layout breaks every test
 * here. Scales are compared with zero tolerance because every zoom step doubles or halves a power
 * of two.
 */
package com.lanvalin.weatherscan;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class ControlsTest extends Host
{
    /**
     * 2^-13 is the start scale, shown with detail level "2". Each doubling adds one level, so
     * 2^-12 is level "3" and 2^-8 is level 7.
     */
    private static final float START_SCALE = 1.0f / 8192.0f;
    /**
     * One halving below the start scale; zoomWrapsPastOneAndStopsAtTheFloor shows that a stored
     * scale of 1.0 wraps to this value.
     */
    private static final float MINIMUM_SCALE = 1.0f / 16384.0f;
    /**
     * bar is the child index in llo_main (1 holds home and the layer button, 2 the zoom buttons)
     * and index the button inside it; there is no range check, so a bar index out of range ends in
     * a NullPointerException.
     */
    private static Button button(MainActivity activity, int bar, int index)
    {
        ViewGroup main = activity.findViewById(R.id.llo_main);
        return (Button) ((ViewGroup) main.getChildAt(bar)).getChildAt(index);
    }

    /**
     * Converts the view centre from scrolled screen pixels to unscaled map units by dividing by
     * the scale: at the start, 512 / 2^-13 gives 4194304 on both axes. width / 2 is integer
     * division, so an odd width loses half a pixel.
     */
    private static float[] centre(TileView tileView)
    {
        return new float[]{(tileView.getScrollX() + tileView.getWidth() / 2) / tileView.getScale(),
                (tileView.getScrollY() + tileView.getHeight() / 2) / tileView.getScale()};
    }

    /**
     * The app reads this file too: a scale stored here before launch is the one the map starts
     * from, and pause writes the scale back under the same key.
     */
    private static SharedPreferences preferences()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WeatherScan", Context.MODE_PRIVATE);
    }

    /**
     * Sets the GPS provider's state on Robolectric's shadow before launch and returns the shadow,
     * so the test can feed fixes to it later.
     */
    private static ShadowLocationManager gps(boolean enabled)
    {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return shadowLocationManager;
    }

    /**
     * Only latitude and longitude are set; time and accuracy stay at their defaults.
     */
    private static Location fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void zoomButtonsDoubleAndHalveTheScaleAboutTheCentre() throws Exception
    {
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = MapScreenTest.tileView(activity);
        float[] before = centre(tileView);

        // Plus doubles 2^-13 to 2^-12, which switches the detail level to "3"; tile 3/3/3 is one
        // of the tiles then around the centre.
        button(activity, 2, 0).performClick();
        Host.settle(server);
        assertEquals(START_SCALE * 2, tileView.getScale(), 0.0f);
        assertEquals("3", tileView.getDetailLevelManager().getCurrentDetailLevel().getData());
        assertTrue(server.getRequests().contains("tile.openstreetmap.org/3/3/3.png"));
        // The centre may shift by at most one screen pixel, which is 1 / scale map units, 4096 at
        // 2^-12.
        assertEquals(before[0], centre(tileView)[0], 1.0f / tileView.getScale());
        assertEquals(before[1], centre(tileView)[1], 1.0f / tileView.getScale());

        button(activity, 2, 1).performClick();
        assertEquals(START_SCALE, tileView.getScale(), 0.0f);
        assertEquals("2", tileView.getDetailLevelManager().getCurrentDetailLevel().getData());
    }

    @Test
    public void zoomWrapsPastOneAndStopsAtTheFloor() throws Exception
    {
        // Storing the highest scale before launch makes the first plus press start from 1.0.
        preferences().edit().putFloat("com.lanvalin.weatherscan.scale", 1.0f).commit();
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = MapScreenTest.tileView(activity);
        // Plus at 1.0 wraps to the floor instead of going higher, and minus at the floor leaves
        // the scale there.
        button(activity, 2, 0).performClick();
        assertEquals(MINIMUM_SCALE, tileView.getScale(), 0.0f);
        button(activity, 2, 1).performClick();
        assertEquals(MINIMUM_SCALE, tileView.getScale(), 0.0f);
        // Fourteen doublings from the floor reach full detail again
        for (int i = 0; i < 14; i++) button(activity, 2, 0).performClick();
        // 2^-14 × 2^14 = 1.0, so each press doubled exactly with no step skipped.
        assertEquals(1.0f, tileView.getScale(), 0.0f);
    }

    @Test
    public void homeSlidesToTheFirstFixAndAskedAgainStops() throws Exception
    {
        // With the permission granted and GPS enabled, the first tap goes straight to waiting for
        // a fix.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = gps(true);
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        TileView tileView = MapScreenTest.tileView(activity);
        Button home = button(activity, 1, 0);

        home.performClick();
        // Magenta marks the button while it waits for a fix; black is its resting colour.
        assertEquals(Color.MAGENTA, home.getCurrentTextColor());
        locationManager.simulateLocation(fix(-33.8679, 151.2073));
        Host.settle(server);
        assertEquals(Color.BLACK, home.getCurrentTextColor());
        // The fix zooms to 2^-8, level 7, where the world is 128 × 256 = 32768 pixels wide:
        // Sydney's (151.2073 + 180) / 360 × 32768 ≈ 30147.
        assertEquals(1.0f / 256.0f, tileView.getScale(), 0.0f);
        // Sydney at zoom 7
        assertEquals(30147, tileView.getScrollX() + tileView.getWidth() / 2);
        assertEquals(19663, tileView.getScrollY() + tileView.getHeight() / 2);
        int scrollX = tileView.getScrollX();
        locationManager.simulateLocation(fix(51.5085, -0.1257));
        // Only the first fix moves the map; the London fix that follows leaves the scroll as it
        // was.
        assertEquals(scrollX, tileView.getScrollX());

        // A second tap while homing stops it before any fix
        home.performClick();
        home.performClick();
        assertEquals(Color.BLACK, home.getCurrentTextColor());
        locationManager.simulateLocation(fix(51.5085, -0.1257));
        assertEquals(scrollX, tileView.getScrollX());
    }

    @Test
    public void homeWithoutPermissionAsksAndADenialReturnsToBrowsing() throws Exception
    {
        gps(true);
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        Button home = button(activity, 1, 0);
        home.performClick();
        // Without a grant the tap asks for ACCESS_FINE_LOCATION, and the test answers as the
        // system would, with a denial.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Color.BLACK, home.getCurrentTextColor());
        // The denial is not remembered: the next tap turns the button magenta again.
        home.performClick();
        assertEquals(Color.MAGENTA, home.getCurrentTextColor());
    }

    @Test
    public void homeWithGpsOffOffersTheLocationSettings() throws Exception
    {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS off, with the permission granted, takes the tap to a dialog instead of waiting for a
        // fix.
        gps(false);
        MainActivity activity = Host.launch().get();
        Host.settle(server);
        button(activity, 1, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_enable_location_services), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button handling is posted to the main looper, so the looper is idled before
        // the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        button(activity, 1, 0).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getNextStartedActivity removes what it returns, so the settings intent from the positive
        // path is already gone and a null below means the negative path started nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pauseSavesThePlaceAndANewStartReturnsThere() throws Exception
    {
        ActivityController<MainActivity> controller = Host.launch();
        Host.settle(server);
        TileView tileView = MapScreenTest.tileView(controller.get());
        button(controller.get(), 2, 0).performClick();
        // Moves away from the launch centre, so a restored place can be told apart from the
        // default one.
        tileView.scrollBy(300, 200);
        Host.settle(server);

        controller.pause();
        // Pause has already written the scale by this point: 2^-12 after one plus press.
        assertEquals(START_SCALE * 2, preferences().getFloat("com.lanvalin.weatherscan.scale", 0), 0.0f);
        // Paused, the tile view asks for no tiles
        int requests = server.getRequests().size();
        tileView.scrollBy(0, 600);
        Host.settle(server);
        assertEquals(requests, server.getRequests().size());
        controller.resume();
        Host.settle(server);
        // At least one new request after resume shows that tile loading restarts with the
        // activity.
        assertTrue(server.getRequests().size() > requests);
        float[] place = centre(tileView);
        // The full teardown runs the save path at the place just measured, and the new launch must
        // start exactly there.
        controller.pause().stop().destroy();

        TileView restarted = MapScreenTest.tileView(Host.launch().get());
        Host.settle(server);
        assertEquals(START_SCALE * 2, restarted.getScale(), 0.0f);
        // Zero tolerance: the restored scroll must give the same map centre to the last unit.
        assertEquals(place[0], centre(restarted)[0], 0.0f);
        assertEquals(place[1], centre(restarted)[1], 0.0f);
    }
}
