/*
 * Builds and reads byte frames exchanged with the devices: a password verification frame, a
 * music-breathing frame with clamped levels, and the manufacturer-specific part of a BLE
 * advertisement. The remaining methods are small helpers for random numbers and mm:ss text. All
 * methods are static and keep no state.
 */
package com.telvitor.light_zhuoye.util;

import android.content.Context;
import android.util.Log;

import com.telvitor.light_zhuoye.constants.BleProtocolConstant;

/**
 *
 * 设备上发报文解析类
 */


public class DataParser {

    private static final String TAG = "DataParser";

    /**
     * 获取密码认证的数据
     * @param context
     * @param address
     * @param password
     * @return
     */
    public static byte[] getPwdVerData(Context context, String address, String password){
        // Frame layout: head byte, 0x03, 0x05, then four password bytes at 3 to 6; byte 7 is left
        // at zero.
        byte[] pwdVerData = new byte[8];
        byte[] pwd = encodePwd(password);
        pwdVerData[0] = BleProtocolConstant.DATA_HEAD;
        pwdVerData[1] = 0x03;
        pwdVerData[2] = 0x05;
        System.arraycopy(pwd, 0, pwdVerData, 3, pwd.length);
        String hexPwdVerData = com.ble.api.DataUtil.byteArrayToHex(pwdVerData);
        Log.i(TAG, "getPwdVerData() - 验证密码：" + hexPwdVerData);

        return pwdVerData;
    }

    /**
     * 将验证密码与4做异或运算，再按低字节在前转为4个字节
     * @param password
     * @return
     */
    private static byte[] encodePwd(String password){
        byte[] pwd = new byte[4];
        // Non-numeric text or values outside int range throw NumberFormatException here.
        int intPwd = Integer.parseInt(password);
        int encoded = 4 ^ intPwd;
        // Little-endian: e.g. "1000" is 0x3E8, XOR 4 gives 0x3EC, so the bytes are EC 03 00 00.
        pwd[0] = (byte)(encoded & 0xFF);
        pwd[1] = (byte)((encoded >> 8) & 0xFF);
        pwd[2] = (byte)((encoded >> 16) & 0xFF);
        pwd[3] = (byte)((encoded >> 24) & 0xFF);
        Log.i(TAG, "encodePwd() - " + password + " -> " + com.ble.api.DataUtil.byteArrayToHex(pwd));
        return pwd;
    }

    /**
     * 取数据十六进制字符串的第6到16位作为密码
     * @param bytes
     * @return
     */
    public static String parsePwd(byte[] bytes){
        // Takes hex characters 6 to 15; a string shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        return StringUtil.bytes2HexString(bytes).substring(6,16);
    }

    /**
     * 获取音乐呼吸的数据
     * @param color
     * @param pwm
     * @param bri
     * @return
     */
    public static byte[] getMusicData(int color, int pwm, int bri){
        byte[] data = new byte[7];
        // pwm is clamped to 0x0C–0x0F and bri to 0x04–0x09, e.g. pwm 20 becomes 15 and bri 2
        // becomes 4.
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

        // The first five bytes come from the COLORS2 row chosen by color; an index outside the
        // table throws.
        System.arraycopy(BleProtocolConstant.COLORS2[color], 0, data, 0, 5);
        data[5] = (byte)(pwm);
        data[6] = (byte)(bri);
        return data;
    }


    /**
     * 生成一个range个数以内的随机数
     * @param range
     * @return
     */
    public static int random(int range){
        // Math.random() is in [0, 1), so a positive range gives 0 to range-1, e.g. 10 gives 0–9.
        return (int)(range*Math.random());
    }

    /**
     * 毫秒转mmss格式字符串
     * @param milliseconds
     * @return
     */
    public static String millisecondsToMmss(int milliseconds){
        if(milliseconds < 0){
            return "00:00";
        }
        // Truncates to whole seconds and does not cap minutes, e.g. 125000 gives 02:05 and 3600000
        // gives 60:00.
        int seconds = milliseconds/1000;
        int minute = seconds/60;
        int sec = seconds%60;
        return String.format("%02d",minute) + ":" + String.format("%02d",sec);
    }

    /**
     * 秒转分秒字符串
     * @param seconds
     * @return
     */
    public static String secondsToMmss(int seconds){
        if(seconds < 0){
            return "00:00";
        }
        int minute = seconds/60;
        int sec = seconds%60;
        return String.format("%02d",minute)+":"+String.format("%02d",sec);
    }


    /**
     * 解析广播数据得到厂商消息中设备的自定义数据
     *
     * @param data
     * @return
     */
    public static byte[] parseManufacturerData(byte[] data){
        byte[] result = null;
        int index = 0;

        // Walks advertising records laid out as [length][type][length-1 data bytes]; e.g. 02 01 06
        // 05 FF AA BB CC DD skips the first record and returns AA BB CC DD.
        while (index < data.length){
            //获取从length到本条消息结束的长度
            int length = data[index++] & 0xff;
            // A zero length marks padding and an overrunning length marks a truncated record; both
            // stop the walk, leaving null if no 0xFF record came first.
            if(length == 0)break;
            if(length > data.length - index)break;
            int type = data[index++] & 0xff;
            //这里开始的length-1个长度都是manufacturer数据
            if(type == 0xff){
                result = new byte[length-1];
                System.arraycopy(data,index,result,0,length-1);
                break;
            }
            index += length-1;
        }
        Log.d(TAG, "parseManufacturerData() - " + com.ble.api.DataUtil.byteArrayToHex(result));
        return result;
    }

}
