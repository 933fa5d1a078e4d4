// Stands in for the vendor BLE SDK's class com.ble.ble.util.GattUtil (the SDK jar is not served by any registry).
package com.ble.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtil {

    /**
     * Returns null when the service or the characteristic is not there.
     */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(characteristic);
    }
}
