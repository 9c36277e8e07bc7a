/*
 * StartApp is not a Host subclass, so it starts its own server and Host.settle stands in for
 * waiting on the tiles.
 */
package com.lanvalin.weatherscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvalin.weatherscan.stubs.WeatherHostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a device would, with Robolectric as its host: `mvn -q test -Dtest=StartApp`.
 * The launcher activity runs against the stand-in server of stubs/ until its tiles are in, and the
 * screen is written to target/start.png. It asserts and clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        WeatherHostServer server = Host.startServer();
        try {
            MainActivity activity = Host.launch().get();
            Host.settle(server);
            // The decor view takes in the whole window rather than only llo_main.
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            System.out.println("Screen written to " + file.getAbsolutePath());
        }
        finally {
            // The server stops even when drawing or writing the file fails.
            server.stop();
        }
    }
}
