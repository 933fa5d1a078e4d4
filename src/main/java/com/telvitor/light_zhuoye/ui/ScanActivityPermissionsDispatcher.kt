/*
 * Runs ScanActivity.scanDevices only when both coarse and fine location are granted. If either is
 * missing, it shows the rationale or requests both permissions. The result handler then routes to
 * scanDevices, onScanDevicesDenied or onScanDevicesNeverAskAgain. The activity must forward its
 * permission results here for REQUEST_SCANDEVICES.
 */
@file:JvmName("ScanActivityPermissionsDispatcher")

package com.telvitor.light_zhuoye.ui

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SCANDEVICES = 0

internal val PERMISSION_SCANDEVICES = arrayOf( Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

fun ScanActivity.scanDevicesWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SCANDEVICES)) {
        scanDevices()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANDEVICES)) {
            showRationaleForScanDevices(ScanActivityScanDevicesPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_SCANDEVICES, REQUEST_SCANDEVICES)
        }
    }
}

fun ScanActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SCANDEVICES -> {
            // Scanning starts only if every requested permission was granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scanDevices()
            } else {
                // No rationale after a denial means the user chose not to be asked again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SCANDEVICES)) {
                    onScanDevicesNeverAskAgain()
                } else {
                    onScanDevicesDenied()
                }
            }
        }
    }
}
