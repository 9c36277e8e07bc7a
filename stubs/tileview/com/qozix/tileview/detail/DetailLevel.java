// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.detail;

/**
 * A set of tiles drawn at one scale: the mosaic at this level is the full size times the scale.
 */
public class DetailLevel
{
    private final float scale;
    private final Object data;
    private final int tileWidth;
    private final int tileHeight;

    public DetailLevel(float scale, Object data, int tileWidth, int tileHeight)
    {
        this.scale = scale;
        this.data = data;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public float getScale()
    {
        return scale;
    }

    public Object getData()
    {
        return data;
    }

    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getTileHeight()
    {
        return tileHeight;
    }
}
