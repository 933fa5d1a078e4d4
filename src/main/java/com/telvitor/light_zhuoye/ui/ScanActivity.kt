/*
 * Shows nearby BLE lights found by repeated scans beside the lights already saved in LightDB, and
 * connects to a scanned light when it is tapped. While the screen is started, a Timer restarts
 * LeScanner every six seconds. Scan callbacks drop saved MACs and unwanted names, then feed
 * ScanAdapter on the UI thread, while mHandler turns scan start and stop into list refreshes. A
 * tap shows a progress dialog and asks BluetoothUtil to connect; GATT broadcasts caught by
 * mReceiver close that dialog and, for a light not yet in the database, open LocationSelectDialog.
 * Before each scan, checkScan checks Bluetooth, location services and the location permission, the
 * last through PermissionsDispatcher's generated methods.
 */
package com.telvitor.light_zhuoye.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ble.api.DataUtil
import com.ble.ble.scan.LeScanResult
import com.ble.ble.scan.LeScanner
import com.ble.ble.scan.OnLeScanListener
import com.telvitor.light_zhuoye.R
import com.telvitor.light_zhuoye.adapter.ScanAdapter
import com.telvitor.light_zhuoye.adapter.SelectedAdapter
import com.telvitor.light_zhuoye.constants.Actions
import com.telvitor.light_zhuoye.constants.Constants
import com.telvitor.light_zhuoye.db.LightDB
import com.telvitor.light_zhuoye.dialog.LocationSelectDialog
import com.telvitor.light_zhuoye.util.BluetoothUtil
import com.telvitor.light_zhuoye.util.ToastNoRepeatUtil
import com.telvitor.light_zhuoye.util.ViewUtil
import com.telvitor.light_zhuoye.view.RefreshListView
import com.telvitor.light_zhuoye.view.SwipeListView

import java.util.Timer
import java.util.TimerTask

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates scanDevicesWithPermissionCheck and the two-argument
 * onRequestPermissionsResult from the annotated methods below, and its generated code calls those
 * methods, so they are not private.
 */
@RuntimePermissions
class ScanActivity : BaseActivity() {

    /**
     * Message codes that mHandler switches on; the scan listener sends the first two and the
     * Bluetooth-off branch of mReceiver sends the third.
     */
    companion object {
        private const val TAG = "ScanActivity"

        private const val SCAN_START = 100

        private const val SCAN_STOP = 101

        private const val UPDATE_CHECKED_LIST = 102
    }

    /**
     * Looked up in initView and used with !! afterwards, so they are expected to be non-null from
     * onCreate on.
     */
    private var mTvBack: TextView? = null
    private var mLvDevice: RefreshListView? = null
    private var mLvSelectedLight: SwipeListView? = null

    private var mScanAdapter: ScanAdapter? = null
    private var mSelectedAdapter: SelectedAdapter? = null

    /**
     * Non-null only while the periodic scan is scheduled; stopScanTimer sets it back to null
     * because a cancelled Timer takes no new tasks, so startScanTimer must build a fresh one.
     */
    private var mScanTimer: Timer? = null

    /**
     * Non-null only while the connecting dialog is up; both showProgressDialog and
     * cancelProgressDialog test it, so repeated taps or broadcasts neither stack dialogs nor
     * dismiss one twice.
     */
    private var mProgressDialog: ProgressDialog? = null

    /**
     * Each GATT action is judged by whether the light's MAC from BROADCAST_MAC is already stored:
     * a stored light only gets its list redrawn, while a light being added also has its connecting
     * dialog handled.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val broadcastMac: String? = intent.getStringExtra(Constants.BROADCAST_MAC)
            when (intent.action) {
                Actions.ACTION_GATT_CONNECTED -> {
                    mSelectedAdapter!!.notifyDataSetChanged()
                }
                // For a stored light the timeout is ignored here; for a new one the connecting
                // dialog closes before its five-second limit and a toast reports the timeout.
                Actions.ACTION_GATT_CONNECT_TIMEOUT -> {
                    var db = LightDB(this@ScanActivity)
                    var isExists = db.isLightExists(broadcastMac)
                    db.close()
                    if (!isExists) {
                        cancelProgressDialog()
                        ToastNoRepeatUtil.show(
                            this@ScanActivity,
                            getString(R.string.scan_connect_time_out),
                            Toast.LENGTH_LONG
                        )
                    }
                }
                // Once services are found, a new light's dialog closes and receivedData opens the
                // location picker; this branch needs the MAC extra, since broadcastMac is forced
                // with !!.
                Actions.ACTION_GATT_SERVICES_DISCOVERED -> {
                    var db = LightDB(this@ScanActivity)
                    var isExists = db.isLightExists(broadcastMac)
                    db.close()

                    mSelectedAdapter!!.notifyDataSetChanged()
                    if(isExists) {
                        mSelectedAdapter!!.notifyDataSetChanged()
                    }else{
                        cancelProgressDialog()
                    }
                    receivedData(broadcastMac!!)
                }
                // A disconnect redraws the saved list and, for a light that was being added, ends
                // the wait at once instead of after the timeout.
                Actions.ACTION_GATT_DISCONNECTED -> {
                    mSelectedAdapter!!.notifyDataSetChanged()
                    var db = LightDB(this@ScanActivity)
                    var isExists = db.isLightExists(broadcastMac)
                    db.close()
                    if (!isExists) {
                        cancelProgressDialog()
                    }
                }
                Actions.ACTION_DATA_AVAILABLE -> {
                    intent.getByteArrayExtra(Constants.BROADCAST_DATA)
                }
                // Sent when the saved list changes; updateSelectedData reloads it and restarts
                // scanning.
                Actions.ACTION_UPDATE_SELECTED_LIST -> {
                    updateSelectedData()
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val blueState =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (blueState) {
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启")
                        }
                        BluetoothAdapter.STATE_ON -> {
                            Log.d(TAG, "STATE_ON 手机蓝牙开启")
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭")
                        }
                        // Only the off state has an effect, redrawing the saved list through
                        // mHandler; the other states are just logged.
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "STATE_OFF 手机蓝牙关闭")
                            mHandler.sendEmptyMessage(UPDATE_CHECKED_LIST)
                        }
                    }
                }
            }
        }
    }

    /**
     * A stored MAC does nothing; otherwise LocationSelectDialog opens with the MAC and the name
     * the default adapter reports for that address, which can be null.
     */
    private fun receivedData(mac: String) {
        var db = LightDB(this)
        var isExists = db.isLightExists(mac)
        db.close()
        if (!isExists) {
            val remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
            var deviceName = remoteDevice.name
            LocationSelectDialog(this, mac, deviceName).show()
        }
    }

    /**
     * Reloads the saved lights, then clears and restarts the scan, so a device just saved drops
     * out of the scan list, because both scan callbacks skip MACs found in the saved list.
     */
    private fun updateSelectedData() {
        var db = LightDB(this)
        var list = db.selectAllLight()
        db.close()
        mSelectedAdapter!!.updateData(list)

        stopScanTimer()
        mScanAdapter!!.clean()
        checkScan()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so messages from scan callbacks on other threads touch views on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SCAN_START -> {
                    mLvDevice!!.onRefreshComplete()
                }
                SCAN_STOP -> {
                    mLvDevice!!.onRefreshComplete()
                    mScanAdapter!!.notifyDataSetChanged()
                }
                UPDATE_CHECKED_LIST -> {
                    mSelectedAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Any result whose MAC matches a saved light is dropped before handleScanResult, so a stored
     * light never shows up in the scan list.
     */
    private val onLeScanListener: OnLeScanListener = object : OnLeScanListener {
        override fun onScanStart() {
            mHandler.sendEmptyMessage(SCAN_START)
        }

        override fun onLeScan(scanResult: LeScanResult) {
            var data = mSelectedAdapter!!.dataList
            for (device in data) {
                if (scanResult.device.address == device.mac) {
                    return
                }
            }

            handleScanResult(scanResult)
        }

        override fun onScanStop() {
            mHandler.sendEmptyMessage(SCAN_STOP)
        }

        override fun onScanFailed(errorCode: Int) {

        }
    }

    /**
     * Only names in Constants.NAME_LIST pass. The name at index 2 is added without looking at the
     * advertisement. Other names need manufacturer data of exactly 8 bytes whose byte at index 6
     * is 0x06: 8 bytes with 0x06 there are added, while 7 bytes or another value at index 6 are
     * logged as hex and dropped. A null scan record drops the device without a log.
     */
    private fun handleScanResult(scanResult: LeScanResult) {
        val device = scanResult.device
        val deviceName = device.name
        val scanRecord = scanResult.leScanRecord
        if (Constants.NAME_LIST.contains(deviceName)) {
            if (Constants.NAME_LIST[2] == deviceName) {
                runOnUiThread { mScanAdapter!!.addData(device, scanResult.rssi) }
            } else if (scanRecord != null) {
                val data = scanRecord.firstManufacturerSpecificData
                if (data != null && data.size == 8 && data[6].toInt() == 0x06) {
                    // 过滤 mac 相同的结果
                    var selectedData = mSelectedAdapter!!.dataList
                    for (entity in selectedData) {
                        if (device.address == entity.mac) {
                            return
                        }
                    }

                    runOnUiThread { mScanAdapter!!.addData(device, scanResult.rssi) }
                } else {
                    Log.e(TAG, device.address + " " + DataUtil.byteArrayToHex(data))
                }
            }
        }
    }

    /**
     * When isReadyToScan refuses, the pull-to-refresh header is closed here, since no scan
     * callback will close it.
     */
    private fun checkScan() {
        if (isReadyToScan(this)) {
            scanDevicesWithPermissionCheck()
        } else {
            mLvDevice?.onRefreshComplete()
        }
    }

    /**
     * Runs LeScanner.startScan at once and then every 6000 ms; the null check keeps onStart,
     * refresh and updateSelectedData from stacking a second timer.
     */
    private fun startScanTimer() {
        if (mScanTimer == null) {
            mScanTimer = Timer()
            mScanTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    LeScanner.startScan(onLeScanListener)
                }
            }, 0L, 6000)
        }
    }

    /**
     * Only the Timer part is guarded, so this also stops a running scan when no timer exists; it
     * is called on refresh, list update, onStop and onDestroy.
     */
    private fun stopScanTimer() {
        if (mScanTimer != null) {
            mScanTimer!!.cancel()
            mScanTimer = null
        }
        LeScanner.stopScan()
    }

    /**
     * Connecting is refused once the saved list holds four lights. Otherwise the dialog is shown
     * before the connection starts, so GATT broadcasts find it to close; the row item is the
     * BluetoothDevice held by the scan adapter.
     */
    private val onItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (mSelectedAdapter!!.count >= 4) {
                ToastNoRepeatUtil.show(this@ScanActivity, getString(R.string.scan_light_has_4), Toast.LENGTH_LONG)
                return
            }

            showProgressDialog()
            val device = parent!!.getItemAtPosition(position) as BluetoothDevice
            BluetoothUtil.getInstance()!!.connect(device.address, false)
        }
    }

    private val onClickListener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.scan_tv_back -> finish()
        }
    }

    /**
     * Posted by showProgressDialog so the dialog closes after five seconds if no broadcast has
     * closed it first.
     */
    private val mCancelProgressDialogRunnable = object : Runnable {
        override fun run() {
            cancelProgressDialog()
        }
    }

    private fun showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog!!.setMessage("Connecting Light")
            mProgressDialog!!.setCancelable(false)
            mProgressDialog!!.show()
            mHandler.postDelayed(mCancelProgressDialogRunnable, 5 * 1000)
        }
    }

    /**
     * Removing the pending timeout first stops an earlier tap's runnable from closing a dialog
     * opened by a later tap.
     */
    private fun cancelProgressDialog() {
        if (mProgressDialog != null) {
            mHandler.removeCallbacks(mCancelProgressDialogRunnable)
            mProgressDialog!!.dismiss()
            mProgressDialog = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        // The receiver lives from onCreate to onDestroy, so the selected list keeps updating while
        // the activity is stopped. Bluetooth's state change is a system broadcast, so it is
        // registered with the activity too.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, getIntentFilter())
        registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        initView()
    }

    /**
     * The scan list starts empty and is filled by scan callbacks, with pull-to-refresh clearing it
     * and scanning again; the saved list starts with every light from LightDB.
     */
    private fun initView() {
        mTvBack = findViewById(R.id.scan_tv_back)
        mLvDevice = findViewById(R.id.scan_lv_scan)
        mLvSelectedLight = findViewById(R.id.scan_lv_selected)

        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mTvBack)

        mScanAdapter = ScanAdapter(this, ArrayList<BluetoothDevice>())
        mLvDevice!!.setAdapter(mScanAdapter)
        mLvDevice!!.setOnItemClickListener(onItemClickListener)
        mLvDevice!!.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh() {
                stopScanTimer()
                mScanAdapter!!.clean()
                checkScan()
            }
        })

        var db = LightDB(this)
        var list = db.selectAllLight()
        db.close()

        mSelectedAdapter = SelectedAdapter(this, list)
        mLvSelectedLight!!.setAdapter(mSelectedAdapter)
    }

    private fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Actions.ACTION_GATT_CONNECT_TIMEOUT)
        intentFilter.addAction(Actions.ACTION_GATT_CONNECTED)
        intentFilter.addAction(Actions.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(Actions.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(Actions.ACTION_DATA_AVAILABLE)
        intentFilter.addAction(Actions.ACTION_UPDATE_SELECTED_LIST)
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        return intentFilter
    }

    /**
     * Scanning runs from onStart to onStop, so it starts again each time the screen comes back to
     * the foreground.
     */
    override fun onStart() {
        super.onStart()
        checkScan()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Returns true only when Bluetooth is on and, from Android M up, either location services are
     * on or the location permission is still missing; a missing permission is left to
     * scanDevicesWithPermissionCheck. With Bluetooth off, an enable request is sent and its answer
     * returns in onActivityResult; with location off, a dialog offers to enable it or closes the
     * screen. Both cases return false, so no scan starts now.
     */
    private fun isReadyToScan(activity: Activity): Boolean {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            LeScanner.requestEnableBluetooth(activity)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (LeScanner.hasLocationPermission(activity) && !LeScanner.isLocationEnabled(activity)) {
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(R.string.scan_tips_location_service_disabled)
                    .setPositiveButton(
                        R.string.to_enable
                    ) { dialog, which -> LeScanner.requestEnableLocation(activity) }
                    .setNegativeButton(
                        R.string.main_exit_cancel
                    ) { dialog, which -> activity.finish() }
                    .show()
            } else {
                return true
            }
        } else {
            return true
        }
        return false
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelling the request to enable Bluetooth closes the screen.
        if (requestCode == LeScanner.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
        stopScanTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScanTimer()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
        unregisterReceiver(mReceiver)
    }

    // permission start

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun scanDevices() {
        // Reached only after the fine location permission is granted, through the generated
        // permission check.
        startScanTimer()
    }

    /**
     * Proceeding asks for the permission again; cancelling leads to onScanDevicesDenied, which
     * does nothing, so no scan starts until the next checkScan.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForScanDevices(request: PermissionRequest) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.scan_tips_no_location_permission)
            .setPositiveButton(
                R.string.to_grant_permission
            ) { dialogInterface, i -> request.proceed() }
            .setNegativeButton(
                R.string.main_exit_cancel
            ) { dialogInterface, i -> request.cancel() }
            .show()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onScanDevicesDenied() {
    }

    /**
     * Once further requests are blocked, the permission can only be granted from the app's
     * settings page; cancelling closes the screen.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onScanDevicesNeverAskAgain() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.scan_tips_no_location_permission)
            .setPositiveButton(
                R.string.to_grant_permission
            ) { dialogInterface, i -> LeScanner.startAppDetailsActivity(this) }
            .setNegativeButton(
                R.string.main_exit_cancel
            ) { dialogInterface, i -> finish() }
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated method
        onRequestPermissionsResult(requestCode, grantResults)
    }
    // permission end

}
