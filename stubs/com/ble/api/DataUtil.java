// Stands in for the vendor BLE SDK's class com.ble.api.DataUtil (the SDK jar is not served by any registry).
package com.ble.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataUtil {

    /**
     * Plain upper-case hex without separators, e.g. "B80300"; null gives "".
     */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Splits data into chunks of at most size bytes, in order.
     */
    public static List<byte[]> splitData(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            list.add(Arrays.copyOfRange(data, i, Math.min(i + size, data.length)));
        }
        return list;
    }
}
