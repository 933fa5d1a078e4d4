// Stands in for the vendor BLE SDK's class com.ble.ble.BleCallBack (the SDK jar is not served by any registry).
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callbacks of BleService. All of them run on the main thread.
 */
public abstract class BleCallBack {

    public void onConnected(String address) {
    }

    public void onConnectTimeout(String address) {
    }

    public void onDisconnected(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onConnectionError(String address, int errorCode, int status) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
    }
}
