// Stands in for the vendor BLE SDK's class com.ble.ble.scan.LeScanRecord (the SDK jar is not served by any registry).
package com.ble.ble.scan;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

public class LeScanRecord {

    private final ScanRecord mRecord;

    public LeScanRecord(ScanRecord record) {
        mRecord = record;
    }

    /**
     * The data of the first manufacturer-specific entry, or null if there is none.
     */
    public byte[] getFirstManufacturerSpecificData() {
        SparseArray<byte[]> data = mRecord.getManufacturerSpecificData();
        if (data == null || data.size() == 0) {
            return null;
        }
        return data.valueAt(0);
    }
}
