// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.tiles;

import com.qozix.tileview.detail.DetailLevel;

/**
 * One tile of a detail level, at a column and row of that level's grid.
 */
public class Tile
{
    private final int column;
    private final int row;
    private final DetailLevel detailLevel;

    public Tile(int column, int row, DetailLevel detailLevel)
    {
        this.column = column;
        this.row = row;
        this.detailLevel = detailLevel;
    }

    public int getColumn()
    {
        return column;
    }

    public int getRow()
    {
        return row;
    }

    /**
     * The data object given to the detail level this tile belongs to.
     */
    public Object getData()
    {
        return detailLevel.getData();
    }
}
