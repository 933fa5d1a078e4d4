/*
 * Holds the byte frames the app sends to the light over Bluetooth, and the command codes they are
 * built from. Every frame starts with DATA_HEAD and has a command byte second. The bytes after
 * that are the payload, and frames run from two to seven bytes in all depending on the command.
 * Frames are ready-made arrays, so a caller sends one as it stands instead of assembling it byte
 * by byte. COLORS and COLORS2 group the colour frames so a caller can pick one by index.
 */
package com.telvitor.light_zhuoye.constants;

/**
 * 蓝牙通信专用常量
 */
public class BleProtocolConstant {
    /**
     * Lead byte of every frame in this class.
     */
    public static final byte DATA_HEAD = (byte) 0xB8;

    /**
     * The CMD1_* codes fill the second byte of the tone, scene, switch, flash, induction and white
     * frames below.
     */
    public static final byte CMD1_TONING = 0x01;
    public static final byte CMD1_MODEL = 0x02;
    public static final byte CMD1_SWITCH = 0x03;
    public static final byte CMD1_FLASH = 0x04;
    public static final byte CMD1_INDUCTION = 0x05;
    public static final byte CMD1_WHITE_SWITCH = 0x06;

    // 密码相关常量
    public static final byte CMD3_VERIFICATION = 0x04;
    /**
     * The CMD3_* codes reuse the numbers of the CMD1_* codes: CMD3_RTC and CMD1_TONING are both
     * 0x01, CMD3_SET_PASSWORD and CMD1_MODEL are both 0x02, and so on up to 0x06. A frame's second
     * byte alone therefore does not tell which family it came from.
     */
    public static final byte CMD3_AUTH_PASSWORD = 0x03;
    public static final byte CMD3_SET_PASSWORD = 0x02;
    public static final String DEFAULT_PW = "000000";
    public static final byte CMD3_ALARM_1 = 0x06;
    public static final byte CMD3_ALARM_2 = 0x07;
    public static final byte CMD3_ALARM_3 = 0x08;
    public static final byte CMD3_ALARM_4 = 0x09;
    public static final byte CMD3_ALARM_STATE = 0x0b;

    public static final byte CMD3_RTC = 0x01;

    public static final byte CMD3_CURRENT_STATE = 0x0a;
    public static final byte CMD3_ALARM_SWITCH = 0x05;

    /**
     * Seven bytes: DATA_HEAD, then CMD1_FLASH twice, then four fixed bytes sent as they are.
     */
    public static final byte[] DATA_VERIFICATION = {
            DATA_HEAD, CMD1_FLASH, CMD1_FLASH, (byte) 0xE3, 0x24, (byte) 0xA8, 0x69
    };

    /**
     * DATA_TURN_ON and DATA_TURN_ALL_ON share third byte 0x01 and differ only in the last byte
     * (0x02 against 0x01). The off frames pair the same way, with third byte 0x00 and last bytes
     * 0x02 and 0x00.
     */
    public static final byte[] DATA_TURN_ON = {
            DATA_HEAD, CMD1_SWITCH, 0x01, 0x02
    };
    public static final byte[] DATA_TURN_OFF = {
            DATA_HEAD, CMD1_SWITCH, 0x00, 0x02
    };
    public static final byte[] DATA_TURN_ALL_ON = {
            DATA_HEAD, CMD1_SWITCH, 0x01, 0x01
    };
    public static final byte[] DATA_TURN_ALL_OFF = {
            DATA_HEAD, CMD1_SWITCH, 0x00, 0x00
    };
    /**
     * The two side pairs use CMD3_ALARM_2 and CMD3_ALARM_3 as the command byte, followed by a
     * single 0x01 for on or 0x00 for off.
     */
    public static final byte[] DATA_SIDE_ON1 = {
            DATA_HEAD, CMD3_ALARM_2, 0x01
    };
    public static final byte[] DATA_SIDE_OFF1 = {
            DATA_HEAD, CMD3_ALARM_2, 0x00
    };
    public static final byte[] DATA_SIDE_ON2 = {
            DATA_HEAD, CMD3_ALARM_3, 0x01
    };
    public static final byte[] DATA_SIDE_OFF2 = {
            DATA_HEAD, CMD3_ALARM_3, 0x00
    };
    /**
     * The flash and induction pairs differ only in their third byte: 0x01 in the on frame, 0x00 in
     * the off frame.
     */
    public static final byte[] DATA_FLASH_ON = {
            DATA_HEAD, CMD1_FLASH, 0x01
    };
    public static final byte[] DATA_FLASH_OFF = {
            DATA_HEAD, CMD1_FLASH, 0x00
    };
    public static final byte[] DATA_INDUCTION_ON = {
            DATA_HEAD, CMD1_INDUCTION, 0x01
    };
    public static final byte[] DATA_INDUCTION_OFF = {
            DATA_HEAD, CMD1_INDUCTION, 0x00
    };
    /**
     * White on sends 0x01, 0x0F, 0x00 after the command byte; white off sends all three payload
     * bytes as zero.
     */
    public static final byte[] DATA_WHITE_ON = {
            DATA_HEAD, CMD1_WHITE_SWITCH, 0x01, 0x0F, 0x00
    };
    public static final byte[] DATA_WHITE_OFF = {
            DATA_HEAD, CMD1_WHITE_SWITCH, 0x00, 0x00, 0x00
    };
    /**
     * Two bytes only, with no payload.
     */
    public static final byte[] DATA_ALARM_OFF = {
            DATA_HEAD, CMD3_ALARM_4
    };
    /**
     * In each scene frame the third byte is the number in the constant's name, in hex, so
     * DATA_SCENE_10 carries 0x0A and DATA_SCENE_11 carries 0x0B. Four zero bytes follow, for seven
     * bytes in all.
     */
    public static final byte[] DATA_SCENE_00 = {
            DATA_HEAD, CMD1_MODEL, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_01 = {
            DATA_HEAD, CMD1_MODEL, 0x01, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_02 = {
            DATA_HEAD, CMD1_MODEL, 0x02, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_03 = {
            DATA_HEAD, CMD1_MODEL, 0x03, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_04 = {
            DATA_HEAD, CMD1_MODEL, 0x04, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_05 = {
            DATA_HEAD, CMD1_MODEL, 0x05, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_06 = {
            DATA_HEAD, CMD1_MODEL, 0x06, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_07 = {
            DATA_HEAD, CMD1_MODEL, 0x07, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_08 = {
            DATA_HEAD, CMD1_MODEL, 0x08, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_09 = {
            DATA_HEAD, CMD1_MODEL, 0x09, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_10 = {
            DATA_HEAD, CMD1_MODEL, 0x0A, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] DATA_SCENE_11 = {
            DATA_HEAD, CMD1_MODEL, 0x0B, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * 读取密码:模式字节为0的时候同时也用于读密码
     */
    public static final byte[] DATA_READ_PW = {
            DATA_HEAD, CMD1_MODEL, 0x00
    };
    /**
     * Three bytes: DATA_HEAD, CMD3_CURRENT_STATE and a zero.
     */
    public static final byte[] DATA_READ_STATE = {
            DATA_HEAD, CMD3_CURRENT_STATE, 0x00
    };
    /**
     * COLOR_1 to COLOR_7 are seven-byte tone frames: three payload bytes, then two trailing 0x07
     * bytes.
     */
    private static final byte[] COLOR_1 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x00, 0x00, 0x07, 0x07
    };
    private static final byte[] COLOR_2 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x7D, 0x00, 0x07, 0x07
    };
    private static final byte[] COLOR_3 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, (byte) 0xFF, 0x00, 0x07, 0x07
    };
    private static final byte[] COLOR_4 = {
            DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xFF, 0x00, 0x07, 0x07
    };
    private static final byte[] COLOR_5 = {
            DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xFF, (byte) 0xFF, 0x07, 0x07
    };
    private static final byte[] COLOR_6 = {
            DATA_HEAD, CMD1_TONING, 0x00, 0x00, (byte) 0xFF, 0x07, 0x07
    };
    private static final byte[] COLOR_7 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x00, (byte) 0xFF, 0x07, 0x07
    };
    /**
     * Indexed from 0 to 6, so COLORS[0] is COLOR_1; an index of 7 or more throws.
     */
    public static final byte[][] COLORS = {COLOR_1, COLOR_2, COLOR_3, COLOR_4, COLOR_5, COLOR_6, COLOR_7};
    /**
     * COLOR_11 to COLOR_77 carry the same three payload bytes as COLOR_1 to COLOR_7 but stop
     * there, five bytes in all.
     */
    private static final byte[] COLOR_11 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x00, 0x00
    };
    private static final byte[] COLOR_22 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x7D, 0x00
    };
    private static final byte[] COLOR_33 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, (byte) 0xFF, 0x00
    };
    private static final byte[] COLOR_44 = {
            DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xFF, 0x00
    };
    private static final byte[] COLOR_55 = {
            DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xFF, (byte) 0xFF
    };
    private static final byte[] COLOR_66 = {
            DATA_HEAD, CMD1_TONING, 0x00, 0x00, (byte) 0xFF
    };
    private static final byte[] COLOR_77 = {
            DATA_HEAD, CMD1_TONING, (byte) 0xFF, 0x00, (byte) 0xFF
    };
    /**
     * For each i from 0 to 6, COLORS2[i] equals the first five bytes of COLORS[i], so both arrays
     * can be read at the same position.
     */
    public static final byte[][] COLORS2 = {COLOR_11, COLOR_22, COLOR_33, COLOR_44, COLOR_55, COLOR_66, COLOR_77};

    /**
     * Kept apart from Constants.NAME_LIST: the two lists share Ble_Light and Ble-Light, and each
     * holds one name the other lacks.
     */
    public static final String[] BLE_NAME = new String[] {"Ble_Light", "MNC_Light", "Ble-Light"};
}
