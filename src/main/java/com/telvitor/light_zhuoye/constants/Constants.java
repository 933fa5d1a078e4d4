/*
 * Shared keys, names and numbers for intents, the database, scan filtering and light positions.
 * NAME_LIST is filled once, in the static block, when the class loads. LightDB depends on the
 * order of its entries.
 */
package com.telvitor.light_zhuoye.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用常量
 */
public class Constants {
    /**
     * 广播-集合MAC
     */
    public static final String BROADCAST_MAC = "BROADCAST_MAC";
    /**
     * 广播-集合数据
     */
    public static final String BROADCAST_DATA = "BROADCAST_DATA";
    /**
     * 数据库名称
     */
    public static final String DB_NAME = "LIGHT_ZHUOYE.db";
    /**
     * DEVICE_NAME0 and DEVICE_NAME1 equal entries 0 and 1 of NAME_LIST.
     */
    public static final String DEVICE_NAME0 = "Ble_Light";
    public static final String DEVICE_NAME1 = "Ble-Light";
    /**
     * 音乐功能编号
     */
    public static final int FUNCTION_NUMBER_MUSIC = 0;
    /**
     * 录音功能编号
     */
    public static final int FUNCTION_NUMBER_RECORD = 1;
    /**
     * 模式功能编号
     */
    public static final int FUNCTION_NUMBER_MODE = 2;
    /**
     * 色彩功能编号
     */
    public static final int FUNCTION_NUMBER_COLOR = 3;
    /**
     * 功能编号key
     */
    public static final String FUNCTION_NUMBER = "FUNCTION_NUMBER";

    /**
     * 场景跳转请求码
     */
    public static final int SCENE_RESULT = 101;

    /**
     * 场景id key
     */
    public static final String SCENE_ID_KEY = "scene_id_key";

    /**
     * 场景名称key
     */
    public static final String SCENE_NAME_KEY = "scene_name_key";

    /**
     * These are the position codes stored in table_light.device_location. LightDB lets any number
     * of lights share LOCATION_UNKNOWN, while each other code holds at most one light.
     */
    public static final int LOCATION_TOP = 0;
    public static final int LOCATION_BOTTOM = 1;
    public static final int LOCATION_LEFT = 2;
    public static final int LOCATION_RIGHT = 3;
    public static final int LOCATION_UNKNOWN = -1;

    public static final String SHARED_FILE_NAME = "com.telvitor.light_zhuoye.SHARED_FILE";

    /**
     * 扫描白名单
     */
    public static final List<String> NAME_LIST = new ArrayList<>();

    /**
     * DBHelper seeds this many preset scenes when it first creates the database, with scene_id 1
     * to 3.
     */
    public static final int FIXED_SCENE_COUNT = 3;

    static {
        // Order matters: LightDB.insertLight stores device_type 1 only for a name equal to index
        // 2, "Car-Light". Adding an entry before it or reordering the list changes which name gets
        // that type.
        NAME_LIST.add("Ble_Light");
        NAME_LIST.add("Ble-Light");
        NAME_LIST.add("Car-Light");
    }

}
