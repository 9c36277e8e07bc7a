// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.detail;

import java.util.ArrayList;

/**
 * Holds the detail levels and picks the current one for a scale: the level of the smallest scale
 * that is not below it, or the largest level when the scale is above them all.
 */
public class DetailLevelManager
{
    private final ArrayList<DetailLevel> detailLevels = new ArrayList<>();
    private DetailLevel currentDetailLevel;
    private float scale = 1.0f;

    public void addDetailLevel(DetailLevel detailLevel)
    {
        detailLevels.add(detailLevel);
        update();
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        update();
    }

    public DetailLevel getCurrentDetailLevel()
    {
        return currentDetailLevel;
    }

    private void update()
    {
        DetailLevel match = null;
        DetailLevel largest = null;
        for (DetailLevel detailLevel : detailLevels) {
            if (detailLevel.getScale() >= scale && (match == null || detailLevel.getScale() < match.getScale())) {
                match = detailLevel;
            }
            if (largest == null || detailLevel.getScale() > largest.getScale()) {
                largest = detailLevel;
            }
        }
        currentDetailLevel = (match != null) ? match : largest;
    }
}
