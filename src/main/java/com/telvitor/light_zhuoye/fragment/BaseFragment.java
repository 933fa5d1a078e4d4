/*
 * Sends Bluetooth frames to every light that was read from LightDB when the fragment was created.
 * Each light gets a payload chosen by its type: type 1 lights take the new-format bytes and the
 * others take the old-format bytes. Subclasses build both forms and call one of the protected send
 * methods, all of which go through the private per-address send. The light list is only loaded in
 * onCreate, so sends must come after it.
 */
package com.telvitor.light_zhuoye.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.ble.api.DataUtil;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;

import java.util.List;

public class BaseFragment extends Fragment {
    protected BluetoothUtil mBluetoothUtil;
    private List<LightEntity> mLightList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LightDB db = new LightDB(getActivity());
        mLightList = db.selectAllLight();
        db.close();
        mBluetoothUtil = BluetoothUtil.getInstance();
    }

    /**
     * Every light gets a frame here: type 1 gets news and any other type, not just 0, gets old.
     * sendOldData, by contrast, only reaches type 0.
     */
    protected void sendData(byte[] old, byte[] news) {
        for (LightEntity e : mLightList) {
            if (e.getType() == 1) {
                sendData(e.getMac(), news);
            } else {
                sendData(e.getMac(), old);
            }
        }
    }

    protected void sendOldData(byte[] old) {
        for (LightEntity e : mLightList) {
            if (e.getType() == 0) {
                sendData(e.getMac(), old);
            }
        }
    }

    protected void sendNewData(byte[] news) {
        for (LightEntity e : mLightList) {
            if (e.getType() == 1) {
                sendData(e.getMac(), news);
            }
        }
    }

    private void sendData(String mac, byte[] data) {
        // Lights that isChecked rejects are skipped without any log, so only frames that are
        // actually sent show up in the hex dump.
        if (mBluetoothUtil.isChecked(mac)) {
            Log.e("BaseFragment","sendData() - " + DataUtil.byteArrayToHex(data));
            mBluetoothUtil.send(mac, data, BluetoothUtil.UUID_1000_1001);
        }
    }
}
