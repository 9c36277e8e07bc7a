/*
 * Base class for the Robolectric tests. It gives each test a fresh WeatherHostServer and launches
 * the manifest's launcher activity. It waits for background work by polling the server's request
 * log, because the app's downloads give no other signal. launch records each controller in a
 * static list; at the end of a test, finish destroys whichever activities are still alive,
 * settles, then stops the server, in that order.
 */
package com.lanvalin.weatherscan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanvalin.weatherscan.stubs.WeatherHostServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: the stand-in server, the launcher activity
 * as the manifest names it, and the main looper run until the app's network work settles. Each
 * test of a subclass has a server of its own.
 */
abstract class Host
{
    /**
     * Static so that static helpers can register controllers; every finish clears it, so it holds
     * only the current test's activities.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    protected WeatherHostServer server;

    @Before
    public void setUpServer() throws Exception
    {
        // Starting the server also points the JVM's HTTP proxy at it, so this test's server
        // receives all of the app's requests.
        server = startServer();
    }

    @After
    public void tearDownServer() throws Exception
    {
        finish(server);
    }

    static WeatherHostServer startServer() throws Exception
    {
        WeatherHostServer server = new WeatherHostServer();
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher activity found for this package; an empty result throws
        // IndexOutOfBoundsException.
        ResolveInfo resolveInfo = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(resolveInfo.activityInfo.name);
        // setup runs create, start, post-create, resume and visible; the unchecked cast assumes
        // the launcher is MainActivity.
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup().visible();
        launched.add(controller);
        return controller;
    }

    /**
     * Ends the activities still running, so that none of their tile work reaches the next test.
     */
    static void finish(WeatherHostServer server) throws InterruptedException
    {
        for (ActivityController<?> controller : launched) {
            // Activities that a test already destroyed are skipped, so each one goes through
            // destroy only once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
        // Settling before stop lets the requests that the ending activities started be answered by
        // a server that is still running.
        settle(server);
        server.stop();
    }

    /**
     * Runs the main looper until the server has had no new request for a second and a half, and
     * the tile and marker work posted back has run.
     */
    static void settle(WeatherHostServer server) throws InterruptedException
    {
        // -1 makes the first count always look new, so the quiet period starts after the first
        // idle.
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        // Thirty seconds at most: if requests never stop, settle returns then without failing.
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            int count = server.getRequests().size();
            if (count != seen) {
                seen = count;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            // Downloads run on other threads, so real time must pass before their results are
            // posted back to the looper.
            Thread.sleep(50);
        }
        // A last idle runs the work posted during the final sleep.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
