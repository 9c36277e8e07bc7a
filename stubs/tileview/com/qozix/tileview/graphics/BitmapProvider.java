// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Makes the bitmap of one tile. Called off the main thread, so it may block; null leaves the tile
 * empty.
 */
public interface BitmapProvider
{
    Bitmap getBitmap(Tile tile, Context context);
}
