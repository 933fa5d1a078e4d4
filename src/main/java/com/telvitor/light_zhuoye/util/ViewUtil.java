/*
 * Gives several views one shared click listener and dims each view to half opacity while it is
 * pressed.
 */
package com.telvitor.light_zhuoye.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * View 相关工具类
 */
public class ViewUtil {

    private static final float ALPHA_PRESSED = 0.5f;

    /**
     * 设置点击监听，按下时半透明
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void clickEffectByAlphaWithSrc(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down sets alpha 0.5; up and cancel both restore 1, so a press that slides
                    // away or is taken over by a parent still brings the view back. Returning
                    // false lets the view's own touch handling run, so the click still fires.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(ALPHA_PRESSED);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.setAlpha(1.0f);
                            break;
                    }
                    // The click itself is left to the view.
                    return false;
                }
            });
        }
    }
}
