/*
 * Static helpers that build and inspect byte frames for the lights: extracting manufacturer data
 * from an advertisement, hex text for logs, a music-breathing frame with clamped levels, and a
 * custom-scene frame built from a SceneEntity.
 */
package com.telvitor.light_zhuoye.util;

import android.util.Log;
import android.util.SparseArray;

import com.telvitor.light_zhuoye.constants.BleProtocolConstant;
import com.telvitor.light_zhuoye.entity.SceneEntity;

/**
 * 数据相关工具类
 */

public class DataUtil {

    private final static String TAG = "DataUtil";


    /**
     * 将广播数据的有效厂商数据提取出来
     *
     * @param data
     * @return
     */
    public static byte[] parseManufacturerData(byte[] data){
        byte[] manufacturerData = null;
        int index = 0;

        // Same record walk as DataParser.parseManufacturerData; when no 0xFF record is found, the
        // log call below also logs an error from arrayToHex.
        while (index < data.length){
            //获取从length到本条消息结束的长度
            int length = data[index++] & 0xff;
            if(length == 0)break;
            if(length > data.length - index)break;
            int type = data[index++] & 0xff;
            //这里开始的length-1个长度都是manufacturer数据
            if(type == 0xff){
                manufacturerData = new byte[length-1];
                System.arraycopy(data,index,manufacturerData,0,length-1);
                break;
            }
            index += length-1;
        }
        Log.d(TAG, "parseManufacturerData() - " + arrayToHex(manufacturerData));
        return manufacturerData;
    }


    /**
     * byte数组转hex字符串
     * @param data
     * @return
     */
    public static String arrayToHex(byte[] data){
        if(data == null){
            Log.e(TAG, "printByteArray() - Array is null.");
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length);
        for(byte b : data){
            // %02x prints a negative byte as its unsigned value, so (byte)-1 gives ff; the output
            // is lowercase.
            sb.append(String.format("%02x",b));
        }
        return sb.toString();
    }

    /**
     * 获取音乐呼吸的数据
     * @param index
     * @param pwm
     * @param bri
     * @return
     */
    public static byte[] getMusicData(int index, int pwm, int bri){
        // Same layout and clamping as DataParser.getMusicData: five COLORS2 bytes, then pwm in
        // 0x0C–0x0F and bri in 0x04–0x09.
        byte[] data = new byte[7];
        if(pwm > 0x0F){
            pwm = 0x0F;
        }else if(pwm < 0x0C){
            pwm = 0x0C;
        }

        if(bri > 0x09){
            bri = 0x09;
        }else if(bri < 0x04){
            bri = 0x04;
        }

        System.arraycopy(BleProtocolConstant.COLORS2[index], 0, data, 0, 5);
        data[5] = (byte)(pwm);
        data[6] = (byte)(bri);
        return data;
    }


    /**
     * 获取自定义情景的数据
     * B8 07 数量 样式 速度 RR GG BB ...
     * @param sceneEntity
     * @return
     */
    public static byte[] getCustomSceneData(SceneEntity sceneEntity){
        int sceneId = sceneEntity.getScene_id();
        byte[] message;
        int count = 0;
        // Scene ids 12 to 14 send a fixed five-byte frame with no colours, whose byte 3 is the id
        // minus 12 (0, 1 or 2).
        if(sceneId > 11 && sceneId < 15){
            message = new byte[5];
            message[0] = BleProtocolConstant.DATA_HEAD;
            message[1] = 0x07;
            message[2] = 0x07;
            message[3] = (byte)(sceneId - 12);
            message[4] = (byte)sceneEntity.getSpeed();
            Log.d(TAG, "getCustomSceneData() - " + arrayToHex(message));
            return message;
        }

        SparseArray<Object> chromatic = sceneEntity.getColorArray();

        // Five header bytes plus three per colour, e.g. two colours give 11 bytes; byte 2 is the
        // count and wraps past 255 through the cast.
        message = new byte[5 + chromatic.size()*3];
        message[0] = BleProtocolConstant.DATA_HEAD;
        message[1] = 0x07;
        message[2] = (byte)chromatic.size();
        message[3] = (byte)sceneEntity.getStyle();
        message[4] = (byte)sceneEntity.getSpeed();
        count = 5;
        int color;
        for(int i = 0; i < chromatic.size(); i++){
            // Colours go in ascending key order; each value must be an Integer, or the cast or
            // unboxing throws.
            color = (Integer)chromatic.get(chromatic.keyAt(i));
            for(int j = 0; j < 3; j++){
                // j = 0, 1, 2 shifts by 16, 8 and 0, giving RR GG BB; 0xFFFF8040 yields FF 80 40,
                // and any alpha byte is dropped.
                message[count] = (byte)((color>>(8*(2-j)))&0xFF);
                count ++;
            }
        }
        Log.d(TAG, "getCustomSceneData() - " + arrayToHex(message));
        return message;
    }


}
