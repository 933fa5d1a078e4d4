/*
 * Lets the user assign a light found by a scan, keyed by its MAC address, to the top, bottom, left
 * or right position, and stores the choice in LightDB. Each radio change asks LightDB whether that
 * position exists for this MAC and shows or hides a hint. Confirming updates the stored light or
 * inserts it with auto-connect enabled, sends two local list-refresh broadcasts and dismisses;
 * cancelling disconnects the light if it is not stored. Each database access opens its own LightDB
 * and closes it right after.
 */
package com.telvitor.light_zhuoye.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.ToastNoRepeatUtil;
import com.telvitor.light_zhuoye.util.ViewUtil;

/**
 * 扫描结果中，对位置进行选择的对话框
 */
public class LocationSelectDialog extends Dialog {
    private RadioGroup mRadioGroup;
    private TextView mTvLocationExists, mTvOK, mTvCancel;
    /**
     * The MAC keys every lookup, update and disconnect; the name is used only when inserting a new
     * light.
     */
    private final String mDeviceMac, mDeviceName;
    private BluetoothUtil mBluetoothUtil;

    public LocationSelectDialog(Context context, String deviceMac, String deviceName) {
        super(context);
        mDeviceMac = deviceMac;
        mDeviceName = deviceName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_location_select);

        // Fetched here, so the click handlers that use it work only after onCreate has run.
        mBluetoothUtil = BluetoothUtil.getInstance();
        initView();
    }

    private void initView() {
        mRadioGroup = findViewById(R.id.location_select_group);
        mTvLocationExists = findViewById(R.id.location_select_tv_location_exists);
        mTvOK = findViewById(R.id.location_select_tv_ok);
        mTvCancel = findViewById(R.id.location_select_tv_cancel);

        // Hidden at start; only a radio change can show it, through checkIsExists.
        mTvLocationExists.setVisibility(View.GONE);

        mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        // Both buttons share onClickListener, which tells them apart by view id.
        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mTvOK, mTvCancel);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_select_tv_ok:
                    updateLocation();
                    break;
                case R.id.location_select_tv_cancel:
                    // A light that is already stored stays connected; only a scanned light that
                    // was never saved is disconnected on cancel.
                    LightDB lightDB = new LightDB(getContext());
                    if (!lightDB.isLightExists(mDeviceMac)) {
                        mBluetoothUtil.disconnect(mDeviceMac);
                    }
                    lightDB.close();
                    dismiss();
                    break;
            }
        }
    };

    /**
     * 完成位置更新
     */
    private void updateLocation() {
        // 位置：0 上，1 下，2 左，3 右，-1 未选择
        int location = Constants.LOCATION_UNKNOWN;
        // No checked button (id -1) or an unlisted id leaves location as LOCATION_UNKNOWN, which
        // blocks saving below.
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.location_select_radio_bottom:
                location = Constants.LOCATION_BOTTOM;
                break;
            case R.id.location_select_radio_top:
                location = Constants.LOCATION_TOP;
                break;
            case R.id.location_select_radio_left:
                location = Constants.LOCATION_LEFT;
                break;
            case R.id.location_select_radio_right:
                location = Constants.LOCATION_RIGHT;
                break;
        }
        if (location != Constants.LOCATION_UNKNOWN) {
            //如果已经选择位置
            LightDB lightDB = new LightDB(getContext());
            // A stored light only has its position changed; a new one is inserted with the scanned
            // name and then set to auto-connect, so auto-connect is turned on just at first save.
            if (lightDB.isLightExists(mDeviceMac)) {
                //数据库有该灯，更新该灯位置
                lightDB.updateLocation(mDeviceMac, location);
            } else {
                //数据库没有该灯，插入该灯
                lightDB.insertLight(mDeviceName, mDeviceMac, location);
                //设置新灯自动连接
                mBluetoothUtil.getBleService().setAutoConnect(mDeviceMac, true);
            }
            lightDB.close();

            //发送广播，通知列表更新
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Actions.ACTION_UPDATE_SELECTED_LIST));
            // Both refresh actions are sent, one for each list.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Actions.ACTION_UPDATE_ADDED_LIST));

            //取消对话框
            dismiss();
        } else {
            // With no position chosen the dialog stays open and only a toast is shown.
            ToastNoRepeatUtil.show(getContext(), getContext().getString(R.string.scan_not_select_location), Toast.LENGTH_LONG);
        }
    }

    /**
     * 检查灯位置是否是已经存在了，并显示或隐藏提示
     *
     * @param location 要检查的位置
     */
    private void checkIsExists(int location) {
        LightDB lightDB = new LightDB(getContext());
        // The MAC is passed along with the position; the boolean result alone decides the hint.
        boolean isExists = lightDB.isLocationExists(mDeviceMac, location);
        lightDB.close();
        if (isExists) {
            mTvLocationExists.setVisibility(View.VISIBLE);
        } else {
            mTvLocationExists.setVisibility(View.GONE);
        }
    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other id, including -1 after the check is cleared, leaves the hint unchanged.
            switch (checkedId) {
                case R.id.location_select_radio_top:
                    checkIsExists(Constants.LOCATION_TOP);
                    break;
                case R.id.location_select_radio_bottom:
                    checkIsExists(Constants.LOCATION_BOTTOM);
                    break;
                case R.id.location_select_radio_left:
                    checkIsExists(Constants.LOCATION_LEFT);
                    break;
                case R.id.location_select_radio_right:
                    checkIsExists(Constants.LOCATION_RIGHT);
                    break;
            }
        }
    };
}
