// Stand-in for the tile view library (com.qozix.tileview 2.x), which no registry here serves.
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its views over the scaled plane: each at a point in unscaled pixels times the scale,
 * shifted by its anchors, which are fractions of the view's own size.
 */
public class MarkerLayout extends ViewGroup
{
    public interface MarkerTapListener
    {
        void onMarkerTap(View view, int x, int y);
    }

    private float scale = 1.0f;
    private MarkerTapListener markerTapListener;

    public MarkerLayout(Context context)
    {
        super(context);
    }

    public void setMarkerTapListener(MarkerTapListener markerTapListener)
    {
        this.markerTapListener = markerTapListener;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        requestLayout();
    }

    /**
     * Places a view; a tap on it goes to the marker tap listener.
     */
    public View addMarker(View view, final int x, final int y, float anchorX, float anchorY)
    {
        addView(view, x, y, anchorX, anchorY);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (markerTapListener != null) markerTapListener.onMarkerTap(view, x, y);
            }
        });
        return view;
    }

    /**
     * Places a view that handles its own taps.
     */
    public View addView(View view, int x, int y, float anchorX, float anchorY)
    {
        addView(view, new LayoutParams(x, y, anchorX, anchorY));
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) (layoutParams.x * scale + layoutParams.anchorX * width);
            int top = (int) (layoutParams.y * scale + layoutParams.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }

    private static class LayoutParams extends ViewGroup.LayoutParams
    {
        final int x;
        final int y;
        final float anchorX;
        final float anchorY;

        LayoutParams(int x, int y, float anchorX, float anchorY)
        {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
