/*
 * Draws the ImageView's drawable stretched over the whole view, then cuts it to the alpha of a
 * mask bitmap that subclasses supply through createMask. The mask is built lazily on the first
 * draw and cleared whenever the size changes, so createMask is called again at the new size.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按遮罩形状显示图片的 ImageView：图片只在 createMask() 的不透明部分显示
 */
public abstract class MaskedImage extends ImageView {

    /**
     * DST_IN keeps the image already drawn only where the mask is opaque, scaled by the mask's
     * alpha; the mask's own colours never show.
     */
    private static final PorterDuffXfermode MASK_MODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap mMask;

    public MaskedImage(Context context) {
        super(context);
    }

    public MaskedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract Bitmap createMask();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask follows the view's size, so it is rebuilt on the next draw.
        mMask = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Nothing is drawn without a drawable or before the view has a size, so createMask is
        // never asked for a mask while the view is still 0 wide or high.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mMask == null) {
            mMask = createMask();
        }
        // The off-screen layer makes DST_IN act only on the image drawn inside it, not on what the
        // parent drew underneath; restoreToCount then composites the masked result onto the
        // canvas.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // super.onDraw is not called, so scaleType, padding and the image matrix have no effect
        // here.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        mPaint.setXfermode(MASK_MODE);
        canvas.drawBitmap(mMask, 0, 0, mPaint);
        mPaint.setXfermode(null);
        canvas.restoreToCount(layer);
    }
}
