/*
 * Builds the byte frames sent to the light for power, fixed mode, solid color, white, dynamic
 * scene and music color commands. Each builder returns one complete frame, except mkDynamicMode,
 * which returns its frame cut into packets. getMusicData clamps brightness and then hands off to
 * mkColorData or mkWhite. No builder keeps state between calls.
 */
package com.telvitor.light_zhuoye.ble

import android.graphics.Color
import android.util.Log

import com.ble.api.DataUtil
import com.telvitor.light_zhuoye.entity.SceneEntity

/**
 * Every frame starts with HEAD, then the count of bytes after byte 1, then a command byte. For
 * example, mkTurn gives 4 bytes with length 2.
 */
object DataNew {
    /**
     * Last valid index of COLORS, which has seven entries.
     */
    const val MAX_COLOR_INDEX = 6
    private const val HEAD: Byte = 11
    private val TAG = DataNew::class.java.simpleName
    /**
     * 创建开关灯数据
     * */
    fun mkTurn(on: Boolean): ByteArray {
        return byteArrayOf(HEAD, 2, 3, if (on) 1 else 0)
    }
    /**
     * 创建单色灯控制数据
     * */
    fun mkFixedMode(style: Int, speed: Int): ByteArray {
        return byteArrayOf(HEAD, 3, 8, style.toByte(), speed.toByte())
    }
    /**
     * 创建纯色灯控制数据
     * */
    fun mkColorData(color: Int, brightness: Int): ByteArray {
        // The length is 5: the command byte, R, G, B and brightness. toByte keeps only the low 8
        // bits, so a brightness of 255 is sent as 0xFF.
        return byteArrayOf(HEAD, 5, 1, Color.red(color).toByte(), Color.green(color).toByte(), Color.blue(color).toByte(), brightness.toByte())
    }
    /**
     * 创建双色灯数据
     * */
    fun mkWhite(on: Boolean, brightness: Int, colorTemp: Int = 0): ByteArray {
        return byteArrayOf(HEAD, 4, 6, if (on) 1 else 0, brightness.toByte(), colorTemp.toByte())
    }
    /**
     * 创建动态模式数据，按 20 字节分包
     * */
    fun mkDynamicMode(se: SceneEntity): List<ByteArray> {
        // Each color takes a 4-byte slot. For example, 3 colors give 6 + 12 = 18 bytes, and byte 1
        // then holds 16.
        val bytes = ByteArray(6 + 4 * se.colorArray.size())
        bytes[0] = HEAD
        bytes[1] = (bytes.size - 2).toByte()
        bytes[2] = 7
        bytes[3] = se.colorArray.size().toByte() // 颜色数量
        bytes[4] = se.style.toByte() // 模式
        bytes[5] = se.speed.toByte() // 速度
        var index = 6

        for (i in 0 until se.colorArray.size()) {
            val key = se.colorArray.keyAt(i)
            val color = se.colorArray.get(key) as Int
            // -1 is 0xFFFFFFFF, which is opaque white. It is sent as 0xFF in the slot's fourth
            // byte, and the RGB bytes stay 0.
            if (color == -1) { // 特殊白色
                bytes[index + 3] = 0xFF.toByte()
            } else {
                val hex = String.format("%08X", color)
                Log.e(TAG, "color$i=$hex")
                (0..2).forEach { j ->
                    bytes[index + j] = (color shr ((2 - j) * 8) and 0xFF).toByte() // RGB顺序
                    val hex2 = String.format("%02X", bytes[index + j])
                    Log.e(TAG, "data[${index + j}]=$hex2")
                }
            }
            index += 4
        }
        // Uses 20 as the packet size, so an 18-byte frame fits in a single packet.
        return DataUtil.splitData(bytes, 20)
    }
    /**
     * 根据颜色类型 & 亮度 获取 纯色模式 控制数据
     * */
    fun getMusicData(colorIndex: Int, brightness: Int, speed: Int = 0): ByteArray {
        // Limits brightness to 12..15. For example, 100 becomes 15 and 5 becomes 12.
        val brightness = when {
            brightness > 15 -> 15
            brightness < 12 -> 12
            else -> brightness
        }
        // Index 3 is the white table entry, but it is sent as a white frame rather than as RGB.
        // Indices of 7 and above also fall back to white.
        return if (colorIndex < COLORS.size) {
            if (colorIndex == 3) {
                mkWhite(true, brightness)
            } else {
                mkColorData(COLORS[colorIndex], brightness)
            }
        } else {
            mkWhite(true, brightness)
        }
    }
    private val COLORS = arrayOf(
        Color.rgb(0xFA, 0x00, 0x00),
        Color.rgb(0x00, 0xFA, 0x00),
        Color.rgb(0x00, 0x00, 0xFA),
        Color.rgb(0xFF, 0xFF, 0xFF), // 白色
        Color.rgb(0xFA, 0x00, 0xc8),
        Color.rgb(0x00, 0xc8, 0xFA),
        Color.rgb(0xFA, 0xc8, 0x00)
    )
}
