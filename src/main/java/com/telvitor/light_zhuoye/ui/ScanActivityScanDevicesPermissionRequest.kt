/*
 * Continues a pending permission request by asking the system for the scan permissions on a weakly
 * held ScanActivity, or ends it by calling that activity's onScanDevicesDenied.
 */
package com.telvitor.light_zhuoye.ui

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class ScanActivityScanDevicesPermissionRequest(
        target: ScanActivity
) : PermissionRequest {

    private val weakTarget: WeakReference<ScanActivity> = WeakReference(target)

    override fun proceed() {
        // Both methods do nothing if the activity has already been garbage collected.
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(
                target,
                PERMISSION_SCANDEVICES,
                REQUEST_SCANDEVICES
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onScanDevicesDenied()
    }

}
