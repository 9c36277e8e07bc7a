// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A zoomable, pannable tiled map. The tiles of the current detail level that the view shows are
 * asked of the bitmap provider on worker threads and drawn in place at the current scale; markers
 * and callouts sit above them.
 */
public class TileView extends ZoomPanLayout
{
    private final DetailLevelManager detailLevelManager = new DetailLevelManager();
    private final MarkerLayout markerLayout;
    private final MarkerLayout calloutLayout;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Tiles of the current level, keyed by level data, column and row; touched on the main thread
     * only.
     */
    private final HashMap<String, Bitmap> tileBitmaps = new HashMap<>();
    private final HashMap<String, Future<?>> tileRequests = new HashMap<>();
    private final ExecutorService executorService = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TileView");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * With no provider set, this stub asks for no tiles and draws nothing; the library's TileView
     * instead falls back to a provider that reads tiles from the app's assets.
     */
    private BitmapProvider bitmapProvider;
    private boolean paused;
    private final Runnable tileRequester = this::requestTiles;

    public TileView(Context context)
    {
        super(context);
        markerLayout = new MarkerLayout(context);
        calloutLayout = new MarkerLayout(context);
        addView(markerLayout);
        addView(calloutLayout);
    }

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight)
    {
        detailLevelManager.addDetailLevel(new DetailLevel(scale, data, tileWidth, tileHeight));
        updateTiles();
    }

    public DetailLevelManager getDetailLevelManager()
    {
        return detailLevelManager;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider)
    {
        this.bitmapProvider = bitmapProvider;
        updateTiles();
    }

    /**
     * Zooming here is never animated, so the detail level always follows the scale at once.
     */
    public void setShouldUpdateDetailLevelWhileZooming(boolean shouldUpdate)
    {
    }

    public MarkerLayout getMarkerLayout()
    {
        return markerLayout;
    }

    public View addMarker(View view, int x, int y, float anchorX, float anchorY)
    {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void removeMarker(View view)
    {
        markerLayout.removeView(view);
    }

    public View addCallout(View view, int x, int y, float anchorX, float anchorY)
    {
        return calloutLayout.addView(view, x, y, anchorX, anchorY);
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
        updateTiles();
    }

    public void destroy()
    {
        executorService.shutdownNow();
        tileRequests.clear();
        tileBitmaps.clear();
    }

    @Override
    protected void onScaleChanged(float scale)
    {
        detailLevelManager.setScale(scale);
        markerLayout.setScale(scale);
        calloutLayout.setScale(scale);
        updateTiles();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        updateTiles();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        updateTiles();
    }

    /**
     * Changes of scale, scroll and size made in one pass of the main thread lead to one request of
     * the tiles, after them.
     */
    private void updateTiles()
    {
        removeCallbacks(tileRequester);
        post(tileRequester);
    }

    /**
     * Drops the tiles that went out of view or belong to another level, and asks the provider for
     * each visible tile not yet drawn or asked for.
     */
    private void requestTiles()
    {
        DetailLevel detailLevel = detailLevelManager.getCurrentDetailLevel();
        if (detailLevel == null || getWidth() == 0 || getHeight() == 0 || executorService.isShutdown()) return;
        HashSet<String> visible = new HashSet<>();
        HashMap<String, Tile> wanted = new HashMap<>();
        for (Tile tile : visibleTiles(detailLevel)) {
            String key = key(tile);
            visible.add(key);
            if (!paused && bitmapProvider != null && !tileBitmaps.containsKey(key) && !tileRequests.containsKey(key)) {
                wanted.put(key, tile);
            }
        }
        tileBitmaps.keySet().retainAll(visible);
        Iterator<Map.Entry<String, Future<?>>> iterator = tileRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Future<?>> entry = iterator.next();
            if (!visible.contains(entry.getKey())) {
                entry.getValue().cancel(false);
                iterator.remove();
            }
        }
        for (final Map.Entry<String, Tile> entry : wanted.entrySet()) {
            final BitmapProvider provider = bitmapProvider;
            tileRequests.put(entry.getKey(), executorService.submit(() -> {
                final Bitmap bitmap = provider.getBitmap(entry.getValue(), getContext());
                post(() -> {
                    if (tileRequests.remove(entry.getKey()) != null && bitmap != null) {
                        tileBitmaps.put(entry.getKey(), bitmap);
                        invalidate();
                    }
                });
            }));
        }
        invalidate();
    }

    private Iterable<Tile> visibleTiles(DetailLevel detailLevel)
    {
        // Level pixels per scaled pixel
        float levelPerScaled = detailLevel.getScale() / getScale();
        int columns = (int) Math.ceil(getScaledWidth() * levelPerScaled / detailLevel.getTileWidth());
        int rows = (int) Math.ceil(getScaledHeight() * levelPerScaled / detailLevel.getTileHeight());
        int firstColumn = Math.max(0, (int) (getScrollX() * levelPerScaled / detailLevel.getTileWidth()));
        int firstRow = Math.max(0, (int) (getScrollY() * levelPerScaled / detailLevel.getTileHeight()));
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) * levelPerScaled / detailLevel.getTileWidth()));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) * levelPerScaled / detailLevel.getTileHeight()));
        ArrayList<Tile> tiles = new ArrayList<>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                tiles.add(new Tile(column, row, detailLevel));
            }
        }
        return tiles;
    }

    private static String key(Tile tile)
    {
        return tile.getData() + "/" + tile.getColumn() + "/" + tile.getRow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        DetailLevel detailLevel = detailLevelManager.getCurrentDetailLevel();
        if (detailLevel == null) return;
        float scaledPerLevel = getScale() / detailLevel.getScale();
        float tileWidth = detailLevel.getTileWidth() * scaledPerLevel;
        float tileHeight = detailLevel.getTileHeight() * scaledPerLevel;
        RectF destination = new RectF();
        for (Tile tile : visibleTiles(detailLevel)) {
            Bitmap bitmap = tileBitmaps.get(key(tile));
            if (bitmap == null) continue;
            destination.set(tile.getColumn() * tileWidth, tile.getRow() * tileHeight, (tile.getColumn() + 1) * tileWidth, (tile.getRow() + 1) * tileHeight);
            canvas.drawBitmap(bitmap, null, destination, bitmapPaint);
        }
    }
}
