// Stands in for the vendor BLE SDK's interface com.ble.ble.scan.OnLeScanListener (the SDK jar is not served by any registry).
package com.ble.ble.scan;

public interface OnLeScanListener {

    void onScanStart();

    void onLeScan(LeScanResult scanResult);

    void onScanStop();

    void onScanFailed(int errorCode);
}
