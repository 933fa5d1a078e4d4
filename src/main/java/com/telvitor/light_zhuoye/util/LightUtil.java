/*
 * Turns a light's position code into display text from string resources: 0 top, 1 bottom, 2 left,
 * 3 right.
 */
package com.telvitor.light_zhuoye.util;

import android.content.Context;

import com.telvitor.light_zhuoye.R;

public class LightUtil {

    /**
     * 根据设备所在灯带的位置，得到位置字符串
     * 默认为未知位置
     * @param context
     * @param location
     * @return
     */
    public static String getLocation(Context context, int location){
        // The unknown-location text stays as the result for any other code, e.g. -1 or 4.
        String locationStr = context.getString(R.string.scan_location_unknown);
        switch (location){
            case 0:
                locationStr = context.getString(R.string.scan_location_top);
                break;
            case 1:
                locationStr = context.getString(R.string.scan_location_bottom);
                break;
            case 2:
                locationStr = context.getString(R.string.scan_location_left);
                break;
            case 3:
                locationStr = context.getString(R.string.scan_location_right);
                break;
        }
        return locationStr;
    }


}
