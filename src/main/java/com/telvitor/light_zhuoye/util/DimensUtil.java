/*
 * Reads the screen width and converts dp to pixels from the resources' display metrics.
 */
package com.telvitor.light_zhuoye.util;

import android.content.Context;

/**
 * 尺寸工具类
 */
public class DimensUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2Px(Context context, float dp) {
        // Adding 0.5 rounds to nearest: 10 dp at density 2.625 is 26.25, plus 0.5 is 26.75, cast
        // to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
