/*
 * Builds a map-style callout as a vertical LinearLayout. On top is a rounded gradient balloon
 * holding a centred title and a start-aligned subtitle in white. Below it is a small black
 * triangular nub centred under the balloon. Both texts are fixed once the constructor runs.
 * transitionIn plays a pop-in animation that grows the callout out of its bottom centre while
 * fading it in.
 */
package com.lanvalin.weatherscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class SampleCallout extends LinearLayout {

    String title;
    String subTitle;

    /**
     * Downward-pointing filled triangle drawn from a path in the view's own pixel coordinates.
     */
    private static class Nub extends View {
        private Paint paint = new Paint();
        private Path path = new Path();

        public Nub(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            // The path starts at the origin, so the points are (0,0), (20,0) and (10,15). That
            // gives a flat top edge and a tip at the bottom centre.
            path.lineTo(20, 0);
            path.lineTo(10, 15);
            path.close();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and takes exactly the 20 by 15 box that bounds the path,
            // so the triangle is never clipped or padded.
            setMeasuredDimension(20, 15);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
            super.onDraw(canvas);
        }

        /**
         * Splits the absolute value into whole degrees, then takes the fraction times 60 for
         * minutes and the remainder times 60 for seconds, truncating each. The sign is dropped.
         * For example, 2.75 gives 2, then 45, then 0, which prints as " 2°  45'   0\"" with each
         * field padded to width 2.
         */
        private static String decimalCoordinateToOrdinal(double coordinate) {
            double x = Math.abs(coordinate);
            int degrees = (int) x;
            x -= degrees;
            x *= 60;
            int minutes = (int) x;
            x -= minutes;
            x *= 60;
            int seconds = (int) x;
            return String.format(Locale.getDefault(), "%2d\u00b0 %2d' %2d\"", degrees, minutes, seconds);
        }
    }

    public SampleCallout(Context context, String title, String subTitle) {
        super(context);
        this.title = title;
        this.subTitle = subTitle;
        this.setOrientation(LinearLayout.VERTICAL);
        LinearLayout balloon = new LinearLayout(context);
        balloon.setOrientation(VERTICAL);
        // The balloon fades from a partly transparent grey at the top to opaque black at the
        // bottom, with 6 px corners and a 2 px dark border.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xe6888888, 0xff000000});
        gradientDrawable.setCornerRadius(6);
        gradientDrawable.setStroke(2, 0xdd000000);

        // setBackground only exists from Jelly Bean on, so older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            balloon.setBackgroundDrawable(gradientDrawable);
        } else {
            balloon.setBackground(gradientDrawable);
        }

        balloon.setId(R.id.llo_main);
        balloon.setGravity(Gravity.CENTER_VERTICAL);
        balloon.setPadding(10, 10, 10, 10);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The balloon is added before the nub, so in this vertical layout the nub ends up directly
        // beneath it.
        this.addView(balloon, layoutParams);

        LinearLayout textPanel = new LinearLayout(context);
        textPanel.setGravity(Gravity.CENTER_VERTICAL);
        textPanel.setOrientation(VERTICAL);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(12, 0, 12, 0);
        balloon.addView(textPanel, layoutParams);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(15);
        titleTextView.setText(title);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        textPanel.addView(titleTextView);
        TextView subTitleTextView = new TextView(getContext());
        subTitleTextView.setTextColor(Color.WHITE);
        subTitleTextView.setTextSize(12);
        subTitleTextView.setText(subTitle);
        subTitleTextView.setGravity(Gravity.START);
        textPanel.addView(subTitleTextView);
        Nub nub = new Nub(context);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        this.addView(nub, layoutParams);
    }

    public void transitionIn() {
        // Scales both axes from 0 to 1 about a pivot at half the width and the full height, which
        // is the nub's tip. An overshoot tension of 1.2 briefly passes full size before settling,
        // over 250 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        scaleAnimation.setInterpolator(new OvershootInterpolator(1.2f));
        scaleAnimation.setDuration(250);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(200);
        // Passing false lets each child keep its own interpolator. The 200 ms fade therefore
        // finishes before the overshooting scale does.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        this.startAnimation(animationSet);
    }
}
