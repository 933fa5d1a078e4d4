/*
 * Draws the latest 8-bit waveform chunk, either as bars from the centre line or, with wave type 1,
 * as one connected line across the width. Both setters only store a value and call postInvalidate,
 * so other threads may call them. initPaint has to run before a chunk is drawn, since onDraw uses
 * mPaint.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 波形显示控件。数据为 8 位无符号波形（128 为静音），可在录音线程中更新。
 */
public class VisualizerView extends View {

    /**
     * 0 bars, 1 a connected wave line
     */
    private int mWaveType;
    private byte[] mBytes;
    private Paint mPaint;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(2f);
        mPaint.setColor(Color.rgb(0x00, 0xA0, 0xE9));
    }

    public void setWaveType(int waveType) {
        mWaveType = waveType;
        postInvalidate();
    }

    /**
     * Keeps the chunk and asks for a redraw from any thread.
     */
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The local copy keeps one array for the whole frame if mBytes is replaced meanwhile;
        // needing two samples also keeps bytes.length - 1 above zero.
        byte[] bytes = mBytes;
        if (bytes == null || bytes.length < 2) {
            return;
        }
        float width = getWidth();
        float mid = getHeight() / 2f;
        float lastX = 0;
        float lastY = mid;
        for (int i = 0; i < bytes.length; i++) {
            float x = width * i / (bytes.length - 1);
            // Shift the unsigned sample so that 128 is the centre line.
            float y = mid + ((byte) (bytes[i] + 128)) * mid / 128f;
            // With height 200 (mid 100), sample 64 becomes -64 after the shift, so y = 100 - 50 =
            // 50, a quarter of the height; 128 gives 100, 0 gives 0 at the top, and 255 gives
            // about 199. Bars draw one line per sample, the wave one fewer.
            if (mWaveType == 1) {
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                }
            } else {
                canvas.drawLine(x, mid, x, y, mPaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
