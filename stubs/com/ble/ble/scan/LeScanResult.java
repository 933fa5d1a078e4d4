// Stands in for the vendor BLE SDK's class com.ble.ble.scan.LeScanResult (the SDK jar is not served by any registry).
package com.ble.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class LeScanResult {

    private final ScanResult mResult;

    public LeScanResult(ScanResult result) {
        mResult = result;
    }

    public BluetoothDevice getDevice() {
        return mResult.getDevice();
    }

    public int getRssi() {
        return mResult.getRssi();
    }

    /**
     * Null when the result carries no scan record.
     */
    public LeScanRecord getLeScanRecord() {
        if (mResult.getScanRecord() == null) {
            return null;
        }
        return new LeScanRecord(mResult.getScanRecord());
    }
}
