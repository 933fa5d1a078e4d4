/*
 * Draws a pie of equal wedges filling the view, one wedge per color. setColors stores the array
 * and invalidates so onDraw repaints with it. While no array has been set, nothing is drawn.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomSceneIcon extends View {

    private int[] mColorArr;
    private Paint mPaint;

    public CustomSceneIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setColors(int[] colorArr) {
        mColorArr = colorArr;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mColorArr == null) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        RectF oval = new RectF(0, 0, viewWidth, viewHeight);
        // Each color gets an equal sweep; e.g. four colors give 90 degrees each, starting at 0
        // degrees (three o'clock) and going clockwise. An empty array draws nothing because the
        // loop never runs.
        float section = 360.0f / mColorArr.length;
        float startAngle = 0.0f;
        for (int color : mColorArr) {
            mPaint.setColor(color);
            // useCenter true closes each arc through the center, producing pie wedges rather than
            // bare arcs.
            canvas.drawArc(oval, startAngle, section, true, mPaint);
            startAngle += section;
        }
    }
}
