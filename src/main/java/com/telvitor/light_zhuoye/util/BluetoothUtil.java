/*
 * Wraps one BleService from the com.ble library behind a lazily created singleton. setBleService
 * must be given the service binder first; until then the methods that call into the service return
 * false or do nothing. The callback registered there turns connection events and notified
 * characteristic values into local broadcasts carrying the device MAC. After service discovery it
 * starts a timer that enables notifications and writes two commands. Writes go to characteristics
 * under service 0x1000, and a separate list records which light addresses are checked.
 */
package com.telvitor.light_zhuoye.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.util.GattUtil;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.constants.BleProtocolConstant;
import com.telvitor.light_zhuoye.constants.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 *
 * 蓝牙相关工具类
 */

public class BluetoothUtil {

    private final String TAG = getClass().getSimpleName();

    // 通用服务
    private static final UUID UUID_1000_SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_1000_1001 = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic that receives both commands written after service discovery; sendMessage
     * finds it under UUID_1000_SERVICE.
     */
    public static final UUID UUID_1000_1003 = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb");

    /**
     * Stays null until setBleService runs; the methods that call into it check for null first.
     */
    private BleService mBleService = null;


    //被勾选的灯设备
    private List<String> checkedLightList = new ArrayList<>();

    private static BluetoothUtil mInstance;

    /**
     * 蓝牙连接超时时间
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * 同时连接蓝牙的最大数目
     */
    private static final int MAX = 10;

    /**
     * Created on first call; after release() the next call builds a new instance with no service
     * and an empty checked list.
     */
    public static BluetoothUtil getInstance(){
        if(mInstance == null){
            mInstance = new BluetoothUtil();
        }
        return mInstance;
    }

    private BluetoothUtil(){}


    public BleService getBleService(){
        return mBleService;
    }


    public void setBleService(IBinder service) {
        // The binder must be a BleService.LocalBinder, or the cast throws; handing over
        // mBleCallBack routes this service's events to the broadcasts below. The service is
        // limited to 10 connections and a 5000 ms connect timeout before initialize() runs.
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setMaxConnectedNumber(MAX);
        mBleService.setConnectTimeout(CONNECT_TIMEOUT);
        mBleService.setDecode(false);
        mBleService.initialize();
    }

    /**
     * 广播连接状态
     * @param mac
     * @param action 连接状态
     */
    private void broadCastGatt(String mac, String action){
        Intent broadcast = new Intent(action);
        broadcast.putExtra(Constants.BROADCAST_MAC, mac);
        // The service itself serves as the Context; this works because these broadcasts only come
        // from its callbacks, after it is set.
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
    }

    /**
     * 广播Gatt返回数据
     * @param data
     */
    private void broadCastGatt(String mac, byte[] data){
        // Incoming values all share ACTION_DATA_AVAILABLE, so receivers need the MAC extra to tell
        // which light sent them.
        Intent broadcast = new Intent(Actions.ACTION_DATA_AVAILABLE);
        broadcast.putExtra(Constants.BROADCAST_MAC, mac);
        broadcast.putExtra(Constants.BROADCAST_DATA, data);
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
    }

    /**
     * 打开Gatt通知
     * @param address
     * @return
     */
    private boolean enableNotification(String address) {
        if (mBleService != null) {
            return mBleService.enableNotification(address);
        }
        return false;
    }

    public boolean send(String address, byte[] data, UUID uuid) {
        return sendMessage(address, data, uuid);
    }


    /**
     * 将十六进制字符串转为字节后发送
     *
     * @param address
     * @param hexMessage
     * @param uuid
     * @return
     */
    public boolean send(String address, String hexMessage, UUID uuid) {
        // StringUtil turns hexMessage into bytes, which then take the same write path as the
        // byte[] overload.
        return sendMessage(address, StringUtil.hexString2Bytes(hexMessage), uuid);
    }


    /**
     * Runs one step per timer tick. With the schedule of 100 ms delay and 300 ms period,
     * notifications are enabled at 100 ms, the commands are sent at 400 and 700 ms, and the task
     * cancels its timer, ending the timer's thread, at 1000 ms.
     */
    private class ServiceDiscoveredTask extends TimerTask {

        String mac;
        Timer timer;
        /**
         * Counts timer ticks: 0 enables notifications, 1 and 2 write commands, and any later value
         * cancels.
         */
        int step = 0;

        ServiceDiscoveredTask(String mac, Timer timer) {
            this.mac = mac;
            this.timer = timer;
        }

        @Override
        public void run() {
            switch (step) {
                //打开Gatt通知
                case 0:
                    // The result is ignored, so the writes on the next ticks go ahead even if
                    // notifications could not be enabled.
                    enableNotification(mac);
                    break;
                //向基本服务特性发消息
                case 1:
                    send(mac, BleProtocolConstant.DATA_VERIFICATION, UUID_1000_1003);
                    break;
                case 2:
                    send(mac, BleProtocolConstant.DATA_READ_PW, UUID_1000_1003);
                    break;
                default:
                    // Cancelling from inside run() lets this run finish and stops every later
                    // tick.
                    timer.cancel();
                    break;
            }
            step++;
        }
    }

    private BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(String address) {
            Log.i(TAG, "onConnected()");
            broadCastGatt(address, Actions.ACTION_GATT_CONNECTED);
        }
        @Override
        public void onConnectTimeout(String address) {
            Log.w(TAG, "onConnectTimeout()");
            broadCastGatt(address, Actions.ACTION_GATT_CONNECT_TIMEOUT);
        }
        @Override
        public void onDisconnected(String address) {
            Log.e(TAG, "onDisconnected()");
            broadCastGatt(address, Actions.ACTION_GATT_DISCONNECTED);
        }
        @Override
        public void onServicesDiscovered(String address) {
            Log.i(TAG, "onServicesDiscovered() - " + address);
            broadCastGatt(address, Actions.ACTION_GATT_SERVICES_DISCOVERED);
            Timer timer = new Timer();
            // Each discovered device gets its own Timer and thread; the task holds the timer so it
            // can cancel it itself at step 3.
            timer.schedule(new ServiceDiscoveredTask(address, timer), 100, 300);
        }
        @Override
        public void onConnectionError(String address, int errorCode, int status) {
            // Errors are only logged and no broadcast is sent, so receivers hear nothing of them.
            Log.w(TAG, "onConnectionError()");
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            // Characters 4 to 7 of the UUID string are the 16-bit short id, e.g.
            // 00001003-0000-1000-8000-00805f9b34fb gives 1003; it is used only for the log.
            String uuid = characteristic.getUuid().toString().substring(4, 8);
            Log.i(TAG, "<-0x" + uuid + " [" + com.ble.api.DataUtil.byteArrayToHex(characteristic.getValue()) + "]");
            // Each notification is forwarded as raw bytes with the sender's MAC; this class does
            // not parse them.
            broadCastGatt(address, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            // Only logs the outcome; a failed write is neither retried nor reported to callers.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String uuid = characteristic.getUuid().toString().substring(4, 8);
                Log.i(TAG, "onCharacteristicWrite() - " + address+ "->0x" + uuid + " [" + com.ble.api.DataUtil.byteArrayToHex(characteristic.getValue()) + "]");
            } else {
                Log.e(TAG, "onCharacteristicWrite() - " + address + "发送失败：status=" + status);
            }
        }
    };

    private boolean sendMessage(String address, byte[] data, UUID uuid) {
        if (mBleService == null) {
            Log.e(TAG, "sendMessage() - mBleService is null.");
            return false;
        }
        BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
        if (gatt == null) {
            Log.e(TAG, "sendMessage() - BluetoothGatt is null. " + address);
            return false;
        }
        // Every write targets the fixed 0x1000 service; only the characteristic varies, and a
        // missing one makes the method return false.
        BluetoothGattCharacteristic characteristic = GattUtil.getGattCharacteristic(gatt, UUID_1000_SERVICE, uuid);
        if (characteristic == null) {
            Log.e(TAG, "sendMessage() - BluetoothGattCharacteristic is null. " + uuid.toString());
            return false;
        }
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.i(TAG, address + "--" + uuid.toString() + "--send:" + com.ble.api.DataUtil.byteArrayToHex(data));
        // True only means the write was started; its status later reaches onCharacteristicWrite,
        // which only logs it.
        return gatt.writeCharacteristic(characteristic);
    }

    private List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        if (mBleService != null) {
            devices = mBleService.getConnectedDevices();
        }
        return devices;
    }

    public void addCheckedLight(String address){
        // Duplicates are not filtered; isChecked only tests for presence, and
        // clearCheckedLightList removes all copies.
        checkedLightList.add(address);
    }

    public boolean isChecked(String address){
        return checkedLightList.contains(address);
    }

    public void clearCheckedLightList(){
        checkedLightList.clear();
    }

    /**
     * 判断指定address的设备是否已经连接
     * @param deviceMac
     * @return
     */
    public boolean isDeviceConnected(String deviceMac){
        if(mBleService!=null){
            // Only STATE_CONNECTED counts; any other state, including connecting, gives false.
            return (mBleService.getConnectionState(deviceMac)== BluetoothGatt.STATE_CONNECTED);
        }
        return false;
    }


    /**
     *批量连接设备
     * @param devices
     */
    public void connectDevices(List<String> devices){
        if(mBleService!=null){
            mBleService.connect(devices);
        }
    }


    /**
     * 连接指定设备
     * @param deviceMac
     * @param showMsg
     */
    public void connect(String deviceMac, boolean showMsg){
        if(mBleService!=null){
            mBleService.connect(deviceMac,showMsg);
        }
    }

    /**
     * 断开指定设备的连接
     * @param deviceMac
     */
    public void disconnect(String deviceMac){
        if(mBleService!=null){
            mBleService.disconnect(deviceMac);
        }
    }


    public void release(){
        // Only drops the static reference; this object keeps its service, and the next
        // getInstance() creates a fresh one.
        mInstance = null;
    }


}
