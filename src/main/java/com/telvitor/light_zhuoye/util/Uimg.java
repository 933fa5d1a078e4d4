/*
 * Returns the picture an ImageView shows as a Bitmap: a BitmapDrawable's own bitmap, or else the
 * drawable drawn into a new one.
 */
package com.telvitor.light_zhuoye.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片工具类
 */
public class Uimg {

    /**
     * 取 ImageView 所显示图片的位图
     */
    public static Bitmap getBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a natural size report -1, so each side is kept at least 1 pixel; the
        // drawable is then stretched over the whole new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
