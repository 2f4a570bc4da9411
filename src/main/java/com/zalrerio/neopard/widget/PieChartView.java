/*
 * Holds slice values and colors in two index-aligned lists and turns them into closed wedge paths
 * inside a square centred in the view. onDraw fills each path with its color. Paths are rebuilt
 * only in generatePath, which onSizeChanged calls. After addSlice or setOriginAngle, the caller
 * must call generatePath, or onDraw keeps drawing the old wedges. removeAllSlices clears the paths
 * too, so the view then draws nothing.
 */
package com.zalrerio.neopard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its slices as a pie: each slice's angle is its share of the sum of the values, the first
 * one starting at the origin angle (-90 is the top), going clockwise.
 */
public class PieChartView extends View {
    public static final String TAG = "Neopard-PieChartView";

    /**
     * onDraw reads mColors.get(i) for each path i, so every value needs a color at the same index;
     * addSlice keeps the two lists the same length.
     */
    private final List<Long> mValues = new ArrayList<Long>();
    private final List<Integer> mColors = new ArrayList<Integer>();
    private final List<Path> mPaths = new ArrayList<Path>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mOriginAngle = 0;

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginAngle(int originAngle) {
        mOriginAngle = originAngle;
    }

    public void removeAllSlices() {
        mValues.clear();
        mColors.clear();
        mPaths.clear();
    }

    public void addSlice(long value, int color) {
        mValues.add(value);
        mColors.add(color);
    }

    /**
     * Builds the slices' shapes from the current values and size, and redraws.
     */
    public void generatePath() {
        mPaths.clear();
        long total = 0;
        for (long value : mValues) {
            total += value;
        }
        // The smaller side sets the circle's size and the larger side is split evenly around it. A
        // 400 by 300 view gets a 300 by 300 oval from x 50 to 350.
        float size = Math.min(getWidth(), getHeight());
        RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2,
                (getWidth() + size) / 2, (getHeight() + size) / 2);
        float start = mOriginAngle;
        for (long value : mValues) {
            // Values 250 and 750 give sweeps of 90 and 270 degrees; with origin -90 the first
            // wedge runs from the top to the right. A total of zero gives zero sweeps instead of a
            // division by zero.
            float sweep = (total == 0) ? 0 : 360f * value / total;
            Path path = new Path();
            // Starting at the centre and closing after the arc makes each path a filled wedge
            // rather than a bare arc.
            path.moveTo(oval.centerX(), oval.centerY());
            path.arcTo(oval, start, sweep);
            path.close();
            mPaths.add(path);
            start += sweep;
        }
        // Schedules onDraw so that the new paths are drawn.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        generatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mPaths.size(); i++) {
            mPaint.setColor(mColors.get(i));
            canvas.drawPath(mPaths.get(i), mPaint);
        }
    }
}
