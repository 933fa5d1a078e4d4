/*
 * Checks whether the app holds the storage-read or audio-record permissions, and shows dialogs for
 * when it does not. Each dialog can't be dismissed by tapping outside it. Its positive button
 * calls LeScanner.startAppDetailsActivity, and its negative button only closes it. The dialogs ask
 * for no permission themselves, so the result comes from whatever the user changes on that screen.
 */
package com.telvitor.light_zhuoye.util

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.PermissionChecker
import com.ble.ble.scan.LeScanner
import com.telvitor.light_zhuoye.R

object PermissionUtil {


    fun isHoldReadExternalStoragePermission(activity: Activity)
            = isHoldPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))

    /**
     * Counts as held only when both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are granted.
     */
    fun isHoldAudioRecordPermission(activity: Activity)
            = isHoldPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS))

    /**
     * 所有的权限都授予了吗？
     */
    private fun isHoldPermissions(activity: Activity, permissionArr: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so the check reports true without
        // asking the system.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }
        var isHold = true
        // Every permission is checked, even after one fails. Any single non-granted permission
        // makes the result false, and an empty array gives true.
        permissionArr.forEach {
            if (PermissionChecker.checkSelfPermission(activity, it) != PermissionChecker.PERMISSION_GRANTED) {
                isHold = false
            }
        }
        return isHold
    }

    fun requestAudioRecordPermission(activity: Activity) {
        AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.msg_request_record_permission)
                .setPositiveButton(R.string.settings) { _, _ ->
                    LeScanner.startAppDetailsActivity(activity)
                }
                .setNegativeButton(R.string.main_exit_cancel, null)
                .show()
    }

    fun requestReadExternalStoragePermission(activity: Activity) {
        AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.no_read_external_storage_permission)
                .setPositiveButton(R.string.to_grant_permission) { _, _ ->
                    LeScanner.startAppDetailsActivity(activity)
                }
                .setNegativeButton(R.string.main_exit_cancel, null)
                .show()
    }

}
