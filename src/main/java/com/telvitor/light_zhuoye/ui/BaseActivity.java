/*
 * Base for screens that command the lights. onCreate takes the Bluetooth helper and loads every
 * stored light from LightDB, and the send methods loop over that cached list, choosing a payload
 * by light type. Each payload goes only to lights the helper reports as checked, on one fixed
 * characteristic.
 */
package com.telvitor.light_zhuoye.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ble.api.DataUtil;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;

import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * A snapshot of the database; lights added later are missed until updateLightList runs again.
     */
    private List<LightEntity> mLightList;

    protected BluetoothUtil mBluetoothUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothUtil = BluetoothUtil.getInstance();
        updateLightList();
    }

    /**
     * 更新灯列表数据
     */
    protected void updateLightList() {
        // The helper is opened for this one query and closed straight after.
        LightDB lightDB = new LightDB(this);
        mLightList = lightDB.selectAllLight();
        lightDB.close();
    }

    /**
     * 发送数据
     *
     * @param oldData      老款数据
     * @param newData      新款数据
     */
    protected void sendData(byte[] oldData, byte[] newData) {
        // Type 1 lights get newData, and every other type gets oldData.
        for (LightEntity e : mLightList) {
            if (e.getType() == 1) {
                sendData(e.getMac(), newData);
            } else {
                sendData(e.getMac(), oldData);
            }
        }
    }

    /**
     * 发送数据
     *
     * @param data 老款数据
     */
    protected void sendOldData(byte[] data) {
        for (LightEntity e : mLightList) {
            // This method sends only to type 0, whereas sendData(old, new) also sends old data to
            // any type other than 1.
            if (e.getType() == 0) {
                sendData(e.getMac(), data);
            }
        }
    }

    /**
     * 发送数据
     *
     * @param data 新款数据
     */
    protected void sendNewData(byte[] data) {
        for (LightEntity e : mLightList) {
            if (e.getType() == 1) {
                sendData(e.getMac(), data);
            }
        }
    }

    private void sendData(String mac, byte[] cmd) {
        // Unchecked lights are skipped without any log.
        if (mBluetoothUtil.isChecked(mac)) {
            Log.e("BaseFragment", "sendData() - " + DataUtil.byteArrayToHex(cmd));
            mBluetoothUtil.send(mac, cmd, BluetoothUtil.UUID_1000_1001);
        }
    }

}
