// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A view group whose content is a plane of the size given to setSize, shown at a scale. The
 * position is the view's own scroll, in scaled pixels, kept inside the scaled plane. A drag pans
 * it; each child is laid out over the whole scaled plane.
 */
public class ZoomPanLayout extends ViewGroup
{
    public interface ZoomPanListener
    {
        /**
         * DRAG for a pan by touch; null for a change made by a call.
         */
        enum Origination { DRAG }

        /**
         * Origination has only DRAG in this stub, while the library's enum also names FLING and
         * PINCH for those gestures.
         */
        void onPanBegin(int x, int y, Origination origination);
        void onPanUpdate(int x, int y, Origination origination);
        void onPanEnd(int x, int y, Origination origination);
        void onZoomBegin(float scale, Origination origination);
        void onZoomUpdate(float scale, Origination origination);
        void onZoomEnd(float scale, Origination origination);
    }

    private final ArrayList<ZoomPanListener> zoomPanListeners = new ArrayList<>();
    private final int touchSlop;
    private int baseWidth;
    private int baseHeight;
    private float scale = 1.0f;
    private float lastTouchX;
    private float lastTouchY;
    private boolean dragging;

    public ZoomPanLayout(Context context)
    {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setSize(int width, int height)
    {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public void addZoomPanListener(ZoomPanListener zoomPanListener)
    {
        zoomPanListeners.add(zoomPanListener);
    }

    public float getScale()
    {
        return scale;
    }

    public int getScaledWidth()
    {
        return (int) (baseWidth * scale);
    }

    public int getScaledHeight()
    {
        return (int) (baseHeight * scale);
    }

    /**
     * Sets the scale; the scroll position keeps its scaled pixels, clamped to the new plane.
     */
    public void setScale(float scale)
    {
        // Any scale is taken as given in this stub, while the library's ZoomPanLayout first clamps
        // it to the limits set through setScaleLimits.
        if (scale == this.scale) return;
        for (ZoomPanListener listener : zoomPanListeners) listener.onZoomBegin(this.scale, null);
        this.scale = scale;
        onScaleChanged(scale);
        for (ZoomPanListener listener : zoomPanListeners) listener.onZoomUpdate(scale, null);
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
        for (ZoomPanListener listener : zoomPanListeners) listener.onZoomEnd(scale, null);
    }

    /**
     * Sets the scale and keeps the point at the centre of the view there.
     */
    public void setScaleFromCenter(float scale)
    {
        float centerX = (getScrollX() + getWidth() / 2.0f) / this.scale;
        float centerY = (getScrollY() + getHeight() / 2.0f) / this.scale;
        setScale(scale);
        scrollToAndCenter((int) (centerX * scale), (int) (centerY * scale));
    }

    /**
     * Centres the view on a point given in scaled pixels.
     */
    public void scrollToAndCenter(int x, int y)
    {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    /**
     * As scrollToAndCenter: the move is not animated here.
     */
    public void slideToAndCenter(int x, int y)
    {
        scrollToAndCenter(x, y);
    }

    @Override
    public void scrollTo(int x, int y)
    {
        x = Math.max(0, Math.min(x, getScaledWidth() - getWidth()));
        y = Math.max(0, Math.min(y, getScaledHeight() - getHeight()));
        super.scrollTo(x, y);
    }

    /**
     * Called after the scale changes, before the children are laid out again.
     */
    protected void onScaleChanged(float scale)
    {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                startDragBeyondSlop(event);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only a one-finger drag is handled in this stub, while the library's ZoomPanLayout also
        // zooms on a pinch or a double tap and keeps panning after a fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                startDragBeyondSlop(event);
                if (dragging) {
                    scrollBy((int) (lastTouchX - event.getX()), (int) (lastTouchY - event.getY()));
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    for (ZoomPanListener listener : zoomPanListeners) {
                        listener.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    for (ZoomPanListener listener : zoomPanListeners) {
                        listener.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                    }
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startTouch(MotionEvent event)
    {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        dragging = false;
    }

    private void startDragBeyondSlop(MotionEvent event)
    {
        if (!dragging && (Math.abs(event.getX() - lastTouchX) > touchSlop || Math.abs(event.getY() - lastTouchY) > touchSlop)) {
            dragging = true;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            for (ZoomPanListener listener : zoomPanListeners) {
                listener.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
            }
        }
    }
}
