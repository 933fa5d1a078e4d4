/*
 * Builds the circular mask for MaskedImage: createMask draws a black anti-aliased oval filling the
 * view's current width and height onto a new ARGB_8888 bitmap and returns it.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Bitmap createMask() {
        // The view must already be laid out, because Bitmap.createBitmap throws when getWidth() or
        // getHeight() is zero.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float width = getWidth();
        float height = getHeight();
        canvas.drawOval(new RectF(0, 0, width, height), paint);

        return mask;
    }

}
