/*
 * A GraphView subclass that always reports itself as hardware accelerated. It wraps the drawing of
 * graph elements so that any Exception thrown while drawing is logged as a warning instead of
 * propagating.
 */
package com.lanvalin.weatherscan;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.jjoe64.graphview.GraphView;

public class MyGraphView extends GraphView {
    public MyGraphView(Context context) {
        super(context);
    }

    public MyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isHardwareAccelerated() {
        return true;
    }

    @Override
    public void drawGraphElements(Canvas canvas) {
        // Only the message "Exception" is logged, so the exception's type and stack trace are
        // lost.
        try {
            super.drawGraphElements(canvas);
        } catch (Exception e) {
            Log.w("MyGraphView", "Exception");
        }
    }
}
