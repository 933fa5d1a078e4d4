package com.telvitor.light_zhuoye.constants;

/**
 * 广播Action
 */
public class Actions {
    // GATT 相关
    /**
     * GATT-蓝牙连接完毕
     */
    public static final String ACTION_GATT_CONNECTED = "com.telvitor.light_zhuoye.constant.ACTION_GATT_CONNECTED";
    /**
     * GATT-蓝牙断开
     */
    public static final String ACTION_GATT_DISCONNECTED = "com.telvitor.light_zhuoye.constant.ACTION_GATT_DISCONNECTED";
    /**
     * GATT-蓝牙服务发现完毕
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.telvitor.light_zhuoye.constant.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * GATT-蓝牙数据可读/变化
     */
    public static final String ACTION_DATA_AVAILABLE = "com.telvitor.light_zhuoye.constant.ACTION_DATA_AVAILABLE";
    /**
     * GATT-蓝牙连接超时
     */
    public static final String ACTION_GATT_CONNECT_TIMEOUT = "com.telvitor.light_zhuoye.constant.ACTION_GATT_CONNECT_TIMEOUT";

    // 录音/音乐功能
    /**
     * 录音开始
     */
    public static final String ACTION_RECORD_START = "com.telvitor.light_zhuoye.constant.ACTION_RECORD_START";
    /**
     * 音乐开始
     */
    public static final String ACTION_MUSIC_START = "com.telvitor.light_zhuoye.constant.ACTION_MUSIC_START";

    /**
     * 更新模式列表
     */
    public static final String ACTION_UPDATE_MODE_LIST = "com.telvitor.light_zhuoye.constant.ACTION_UPDATE_MODE_LIST";

    /**
     * 更新选中列表
     */
    public static final String ACTION_UPDATE_SELECTED_LIST = "com.telvitor.light_zhuoye.constant.ACTION_UPDATE_SELECTED_LIST";
    /**
     * 更新已添加列表
     */
    public static final String ACTION_UPDATE_ADDED_LIST = "com.telvitor.light_zhuoye.constant.ACTION_UPDATE_CHECKED_LIST";
}
