// Stands in for the vendor BLE SDK's class com.ble.ble.BleService (the SDK jar is not served by any registry).
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one BluetoothGatt per address and relays its events to a BleCallBack on the main thread.
 */
public class BleService extends Service {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Map<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<>();
    private final Map<String, Integer> mStateMap = new ConcurrentHashMap<>();
    private final Map<String, Runnable> mTimeoutMap = new ConcurrentHashMap<>();
    private final Set<String> mAutoConnectSet = Collections.synchronizedSet(new HashSet<String>());

    private BluetoothAdapter mAdapter;
    private BleCallBack mCallBack = new BleCallBack() {
    };
    private int mMaxConnectedNumber = 10;
    private int mConnectTimeout = 10000;
    private boolean mDecode;

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callback) {
            mCallBack = callback;
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.close();
        }
        mGattMap.clear();
        mStateMap.clear();
    }

    public void setMaxConnectedNumber(int max) {
        mMaxConnectedNumber = max;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * Kept for the callers; data is always passed on as it is.
     */
    public void setDecode(boolean decode) {
        mDecode = decode;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mAdapter = manager.getAdapter();
        }
        return mAdapter != null;
    }

    /**
     * Starts a connection; true when one is started or already there. showToast is not used.
     */
    public boolean connect(final String address, boolean showToast) {
        if (mAdapter == null || address == null) {
            return false;
        }
        if (mGattMap.containsKey(address)) {
            return true;
        }
        if (mGattMap.size() >= mMaxConnectedNumber) {
            return false;
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, mGattCallback);
        }
        if (gatt == null) {
            return false;
        }
        mGattMap.put(address, gatt);
        mStateMap.put(address, BluetoothProfile.STATE_CONNECTING);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                mTimeoutMap.remove(address);
                drop(address);
                mCallBack.onConnectTimeout(address);
            }
        };
        mTimeoutMap.put(address, timeout);
        mHandler.postDelayed(timeout, mConnectTimeout);
        return true;
    }

    public void connect(List<String> addresses) {
        for (String address : addresses) {
            connect(address, false);
        }
    }

    /**
     * Closes the connection at once (no auto-connect afterwards) and reports onDisconnected.
     */
    public void disconnect(final String address) {
        mAutoConnectSet.remove(address);
        cancelTimeout(address);
        if (drop(address) != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onDisconnected(address);
                }
            });
        }
    }

    /**
     * With auto set, the address is connected again after an unexpected disconnection.
     */
    public void setAutoConnect(String address, boolean auto) {
        if (auto) {
            mAutoConnectSet.add(address);
        } else {
            mAutoConnectSet.remove(address);
        }
    }

    public int getConnectionState(String address) {
        Integer state = address == null ? null : mStateMap.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Map.Entry<String, BluetoothGatt> entry : mGattMap.entrySet()) {
            if (getConnectionState(entry.getKey()) == BluetoothProfile.STATE_CONNECTED) {
                devices.add(entry.getValue().getDevice());
            }
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return address == null ? null : mGattMap.get(address);
    }

    /**
     * Turns on notification for every characteristic that has the NOTIFY property and writes its
     * Client Characteristic Configuration descriptor (0x2902) when there is one.
     */
    public boolean enableNotification(String address) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        if (gatt == null) {
            return false;
        }
        boolean result = true;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                result &= gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    result &= gatt.writeDescriptor(descriptor);
                }
            }
        }
        return result;
    }

    /**
     * Forgets the address's gatt and closes it; returns it, or null when there was none.
     */
    private BluetoothGatt drop(String address) {
        BluetoothGatt gatt = mGattMap.remove(address);
        mStateMap.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        return gatt;
    }

    private void cancelTimeout(String address) {
        Runnable timeout = mTimeoutMap.remove(address);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
        }
    }

    /**
     * Events of a gatt that is no longer the current one for its address are dropped.
     */
    private boolean isCurrent(BluetoothGatt gatt) {
        return mGattMap.get(gatt.getDevice().getAddress()) == gatt;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            final String address = gatt.getDevice().getAddress();
            if (!isCurrent(gatt)) {
                return;
            }
            cancelTimeout(address);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mStateMap.put(address, BluetoothProfile.STATE_CONNECTED);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.onConnected(address);
                        gatt.discoverServices();
                    }
                });
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // An error closes the connection like a disconnection does.
                final int errorState = newState;
                mGattMap.remove(address);
                mStateMap.remove(address);
                gatt.close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mCallBack.onConnectionError(address, errorState, status);
                        }
                        mCallBack.onDisconnected(address);
                        if (mAutoConnectSet.contains(address)) {
                            connect(address, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final String address = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onServicesDiscovered(address);
                }
            });
        }

        // Before API 33 only this one is called.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        // From API 33 only this one is called; super is not called, so each notification is
        // relayed once. The value is taken on arrival and set on the shared characteristic just
        // before the callback, so a later notification cannot overwrite it first.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            final String address = gatt.getDevice().getAddress();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    mCallBack.onCharacteristicChanged(address, characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final String address = gatt.getDevice().getAddress();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onCharacteristicWrite(address, characteristic, status);
                }
            });
        }
    };
}
