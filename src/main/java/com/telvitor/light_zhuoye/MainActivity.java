/*
 * Main screen that keeps four location toggles (top, bottom, left, right) in step with the lights
 * saved in LightDB, lets the user choose which of them receive commands, and opens the function,
 * scan and help screens. On creation it registers a local broadcast receiver and binds BleService.
 * Once the service is connected, it hands the binder to the shared BluetoothUtil and reconnects
 * every saved MAC. Broadcasts drive the refreshes: selection changes rebuild BluetoothUtil's
 * checked list, added-list changes post a handler message that rebuilds the toggles, and incoming
 * data is answered with a password reply. The receiver and the service binding are released in
 * onDestroy.
 */
package com.telvitor.light_zhuoye;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.ui.BaseActivity;
import com.telvitor.light_zhuoye.ui.FunctionActivity;
import com.telvitor.light_zhuoye.ui.HelpActivity;
import com.telvitor.light_zhuoye.ui.ScanActivity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.DataParser;
import com.telvitor.light_zhuoye.util.StringUtil;
import com.telvitor.light_zhuoye.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private final String TAG = "MainActivity";
    /**
     * Message code for MyHandler. Senders post it instead of calling initAddedLightView directly,
     * so the rebuild runs later on the handler's looper.
     */
    private final int MSG_UPDATE_ADDED_LIGHT = 100;

    private RelativeLayout mLayMode, mLayColor, mLayRecord, mLayMusic;
    private ToggleButton mTbtnLightOff, mTbtnLightLeft, mTbtnLightTop, mTbtnLightRight, mTbtnLightBottom;
    private Button mBtnDeleteTop, mBtnDeleteBottom, mBtnDeleteLeft, mBtnDeleteRight;
    private ImageButton mIbtnBle, mIbtnHelp;
    private TextView mTvSelectedLocation;

    /**
     * Edit mode flag. While it is true, initAddedLightView shows the delete button of each
     * occupied location. A long press toggles it, back clears it, and it is reset when no lights
     * are saved.
     */
    private boolean mIsEditing;

    private BluetoothUtil mBluetoothUtil;

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it uses the
     * looper of the thread that constructs the activity. The rebuild messages and the delayed
     * password reply run there.
     */
    private MyHandler mHandler = new MyHandler();

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_ADDED_LIGHT:
                    initAddedLightView();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, getIntentFilter());
        initView();
        initBle();
        // Must come after initView, because it enables, disables and unchecks the toggle fields
        // that initView assigns.
        initAddedLightView();
    }

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected()");
            // The binder is stored in the singleton first, and only then are the saved lights
            // reconnected.
            mBluetoothUtil.setBleService(service);
            autoConnectSelectedDevice();
        }

        // Nothing is reset when the service drops.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void initBle() {
        mBluetoothUtil = BluetoothUtil.getInstance();
        // BIND_AUTO_CREATE creates the service if needed; mConn is called back later, not inside
        // this call.
        bindService(new Intent(this, BleService.class), mConn, BIND_AUTO_CREATE);
    }

    /**
     * The switch in mReceiver acts only on the selected-list, added-list and data-available
     * actions. The GATT connected, timeout, disconnected and services-discovered actions are
     * delivered to it but match no case.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // filter the broadcast_action which will be received
        intentFilter.addAction(Actions.ACTION_UPDATE_SELECTED_LIST);
        intentFilter.addAction(Actions.ACTION_UPDATE_ADDED_LIST);
        intentFilter.addAction(Actions.ACTION_GATT_CONNECTED);
        intentFilter.addAction(Actions.ACTION_GATT_CONNECT_TIMEOUT);
        intentFilter.addAction(Actions.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(Actions.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Actions.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Reads every saved light, closes the database, then passes all their MACs in one
     * connectDevices call. With an empty table the list passed is empty.
     */
    private void autoConnectSelectedDevice() {
        LightDB lightDB = new LightDB(this);
        List<LightEntity> lightList = lightDB.selectAllLight();
        lightDB.close();
        List<String> macList = new ArrayList<>();
        for (LightEntity le : lightList) {
            macList.add(le.getMac());
        }
        mBluetoothUtil.connectDevices(macList);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {// handle the broadcast
            // The MAC extra is read for every action but used only for incoming data.
            String mac = intent.getStringExtra(Constants.BROADCAST_MAC);// retrieve data
            switch (intent.getAction()) {
                case Actions.ACTION_UPDATE_SELECTED_LIST:
                    updateCheckedLightList();
                    break;
                case Actions.ACTION_UPDATE_ADDED_LIST:
                    // Posted rather than run inline, so the toggles are rebuilt on the handler's
                    // looper.
                    mHandler.sendEmptyMessage(MSG_UPDATE_ADDED_LIGHT);
                    break;
                case Actions.ACTION_DATA_AVAILABLE:// the broadcast of incoming data
                    byte[] data = intent.getByteArrayExtra(Constants.BROADCAST_DATA);// retrieve data
                    receivedData(mac, data);
                    break;
            }
        }
    };

    /**
     * Answers each incoming packet. DataParser extracts a password string from the packet, and 100
     * ms later the command "B80305" followed by that string is sent to the same MAC on
     * UUID_1000_1003. For example, a parsed "1A2B" gives "B803051A2B".
     */
    private void receivedData(String mac, byte[] data) {
        Log.i(TAG, DataUtil.byteArrayToHex(data));
        // Declared final so the delayed Runnable can capture it.
        final String pwd = DataParser.parsePwd(data);
        // send the password back after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String pwdCMD = "B80305" + pwd;
                mBluetoothUtil.send(mac, pwdCMD, BluetoothUtil.UUID_1000_1003);
            }
        }, 100);

    }

    private void initView() {
        mIbtnBle = findViewById(R.id.main_ibtn_ble);
        mIbtnHelp = findViewById(R.id.main_ibtn_help);
        mTbtnLightLeft = findViewById(R.id.main_tbtn_light_left);
        mTbtnLightTop = findViewById(R.id.main_tbtn_light_top);
        mTbtnLightRight = findViewById(R.id.main_tbtn_light_right);
        mTbtnLightBottom = findViewById(R.id.main_tbtn_light_bottom);
        mBtnDeleteTop = findViewById(R.id.main_btn_delete_top);
        mBtnDeleteBottom = findViewById(R.id.main_btn_delete_bottom);
        mBtnDeleteLeft = findViewById(R.id.main_btn_delete_left);
        mBtnDeleteRight = findViewById(R.id.main_btn_delete_right);
        mTvSelectedLocation = findViewById(R.id.main_tv_selected_location);
        mLayMode = findViewById(R.id.main_lay_mode);
        mLayColor = findViewById(R.id.main_lay_color);
        mLayRecord = findViewById(R.id.main_lay_record);
        mLayMusic = findViewById(R.id.main_lay_music);
        mTbtnLightOff = findViewById(R.id.main_tbtn_light_off);
        // Every clickable view shares onClickListener through ViewUtil. The four location toggles
        // also get the check-change and long-click listeners below.
        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mIbtnBle, mIbtnHelp, mTbtnLightLeft, mTbtnLightTop, mTbtnLightRight, mTbtnLightBottom,
                mLayMode, mLayColor, mLayRecord, mLayMusic, mTbtnLightOff, mBtnDeleteTop, mBtnDeleteBottom, mBtnDeleteLeft, mBtnDeleteRight);
        mTbtnLightLeft.setOnCheckedChangeListener(onCheckedChangeListener);
        mTbtnLightRight.setOnCheckedChangeListener(onCheckedChangeListener);
        mTbtnLightTop.setOnCheckedChangeListener(onCheckedChangeListener);
        mTbtnLightBottom.setOnCheckedChangeListener(onCheckedChangeListener);

        mTbtnLightLeft.setOnLongClickListener(onLongClickListener);
        mTbtnLightRight.setOnLongClickListener(onLongClickListener);
        mTbtnLightTop.setOnLongClickListener(onLongClickListener);
        mTbtnLightBottom.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Rebuilds the location toggles from the database. All four are first disabled and their
     * delete buttons hidden. Each saved light then re-enables its location, and in edit mode also
     * shows that location's delete button. For example, with lights at TOP and LEFT in edit mode,
     * those two toggles are enabled with delete buttons, while BOTTOM and RIGHT stay disabled.
     */
    private void initAddedLightView() {
        mTbtnLightTop.setEnabled(false);
        mTbtnLightBottom.setEnabled(false);
        mTbtnLightLeft.setEnabled(false);
        mTbtnLightRight.setEnabled(false);
        mBtnDeleteTop.setVisibility(View.GONE);
        mBtnDeleteBottom.setVisibility(View.GONE);
        mBtnDeleteLeft.setVisibility(View.GONE);
        mBtnDeleteRight.setVisibility(View.GONE);
        LightDB lightDB = new LightDB(this);
        List<LightEntity> list = lightDB.selectAllLight();
        lightDB.close();
        // With no lights left, edit mode ends so a later addition does not reappear with delete
        // buttons.
        if (list.size() == 0) mIsEditing = false;
        for (LightEntity le : list) {
            if (le.getLocation() == Constants.LOCATION_TOP) {
                mTbtnLightTop.setEnabled(true);
                if (mIsEditing) mBtnDeleteTop.setVisibility(View.VISIBLE);
            } else if (le.getLocation() == Constants.LOCATION_BOTTOM) {
                mTbtnLightBottom.setEnabled(true);
                if (mIsEditing) mBtnDeleteBottom.setVisibility(View.VISIBLE);
            } else if (le.getLocation() == Constants.LOCATION_LEFT) {
                mTbtnLightLeft.setEnabled(true);
                if (mIsEditing) mBtnDeleteLeft.setVisibility(View.VISIBLE);
            } else if (le.getLocation() == Constants.LOCATION_RIGHT) {
                mTbtnLightRight.setEnabled(true);
                if (mIsEditing) mBtnDeleteRight.setVisibility(View.VISIBLE);
            }
        }
        // Unchecking a disabled toggle fires onCheckedChangeListener whenever its state actually
        // changes, so a removed location also drops out of the checked list.
        if (!mTbtnLightTop.isEnabled()) mTbtnLightTop.setChecked(false);
        if (!mTbtnLightBottom.isEnabled()) mTbtnLightBottom.setChecked(false);
        if (!mTbtnLightLeft.isEnabled()) mTbtnLightLeft.setChecked(false);
        if (!mTbtnLightRight.isEnabled()) mTbtnLightRight.setChecked(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLightList();
    }

    /**
     * Called only from the delete buttons, which are visible only for occupied locations in edit
     * mode. The row is deleted before initAddedLightView runs, so the rebuild disables and
     * unchecks that toggle, and the device is disconnected by its MAC.
     */
    private void deleteLightByLocation(int location) {
        LightDB lightDB = new LightDB(this);
        LightEntity le = lightDB.selectLightByLocation(location);
        lightDB.deleteLight(le.getMac());
        lightDB.close();
        mBluetoothUtil.disconnect(le.getMac());
        initAddedLightView();
        updateLightList();
    }

    /**
     * Rebuilds BluetoothUtil's checked list from the toggles, always in the order top, bottom,
     * left, right, and builds the label in the same order. For example, with top and right
     * checked, the label is the selected prefix plus "top,right" (as localized). A light whose MAC
     * is null is left out of the send list, but its location still appears in the label.
     */
    private void updateCheckedLightList() {
        mBluetoothUtil.clearCheckedLightList();
        LightDB lightDB = new LightDB(this);
        String sel = "";
        if (mTbtnLightTop.isChecked()) {
            LightEntity le = lightDB.selectLightByLocation(Constants.LOCATION_TOP);
            if (le.getMac() != null) mBluetoothUtil.addCheckedLight(le.getMac());
            sel += getString(R.string.main_location_top);
        }
        if (mTbtnLightBottom.isChecked()) {
            LightEntity le = lightDB.selectLightByLocation(Constants.LOCATION_BOTTOM);
            if (le.getMac() != null) mBluetoothUtil.addCheckedLight(le.getMac());
            // A comma is added only when an earlier location is already in the label.
            sel = sel.length() > 0 ? sel + "," + getString(R.string.main_location_bottom) : sel + getString(R.string.main_location_bottom);
        }
        if (mTbtnLightLeft.isChecked()) {
            LightEntity le = lightDB.selectLightByLocation(Constants.LOCATION_LEFT);
            if (le.getMac() != null) mBluetoothUtil.addCheckedLight(le.getMac());
            sel = sel.length() > 0 ? sel + "," + getString(R.string.main_location_left) : sel + getString(R.string.main_location_left);
        }
        if (mTbtnLightRight.isChecked()) {
            LightEntity le = lightDB.selectLightByLocation(Constants.LOCATION_RIGHT);
            if (le.getMac() != null) mBluetoothUtil.addCheckedLight(le.getMac());
            sel = sel.length() > 0 ? sel + "," + getString(R.string.main_location_right) : sel + getString(R.string.main_location_right);
        }
        lightDB.close();
        // If nothing is checked, the not-selected text is shown.
        if (sel.length() > 0) mTvSelectedLocation.setText(getString(R.string.main_location_selected) + sel);
        else mTvSelectedLocation.setText(getString(R.string.main_not_selected));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                // Clicks on the location toggles are ignored here; their state is handled by
                // onCheckedChangeListener.
                case R.id.main_tbtn_light_left:
                case R.id.main_tbtn_light_top:
                case R.id.main_tbtn_light_right:
                case R.id.main_tbtn_light_bottom:
                    break;
                // All four function panels open FunctionActivity; only the FUNCTION_NUMBER extra
                // differs.
                case R.id.main_lay_mode:
                    intent = new Intent(MainActivity.this, FunctionActivity.class);
                    intent.putExtra(Constants.FUNCTION_NUMBER, Constants.FUNCTION_NUMBER_MODE);
                    startActivity(intent);
                    break;
                case R.id.main_lay_color:
                    intent = new Intent(MainActivity.this, FunctionActivity.class);
                    intent.putExtra(Constants.FUNCTION_NUMBER, Constants.FUNCTION_NUMBER_COLOR);
                    startActivity(intent);
                    break;
                case R.id.main_lay_record:
                    intent = new Intent(MainActivity.this, FunctionActivity.class);
                    intent.putExtra(Constants.FUNCTION_NUMBER, Constants.FUNCTION_NUMBER_RECORD);
                    startActivity(intent);
                    break;
                case R.id.main_lay_music:
                    intent = new Intent(MainActivity.this, FunctionActivity.class);
                    intent.putExtra(Constants.FUNCTION_NUMBER, Constants.FUNCTION_NUMBER_MUSIC);
                    startActivity(intent);
                    break;
                case R.id.main_ibtn_help:
                    startActivity(new Intent(MainActivity.this, HelpActivity.class));
                    break;
                case R.id.main_ibtn_ble:
                    startActivity(new Intent(MainActivity.this, ScanActivity.class));
                    break;
                case R.id.main_btn_delete_top:
                    deleteLightByLocation(Constants.LOCATION_TOP);
                    break;
                case R.id.main_btn_delete_bottom:
                    deleteLightByLocation(Constants.LOCATION_BOTTOM);
                    break;
                case R.id.main_btn_delete_left:
                    deleteLightByLocation(Constants.LOCATION_LEFT);
                    break;
                case R.id.main_btn_delete_right:
                    deleteLightByLocation(Constants.LOCATION_RIGHT);
                    break;
                case R.id.main_tbtn_light_off:
                    // The toggle has already changed state when onClick runs. Checked pairs
                    // "B80300" with mkTurn(false), and unchecked pairs "B80301" with mkTurn(true).
                    // Both forms of the command are passed to sendData together.
                    String lightCMD = mTbtnLightOff.isChecked() ? "B80300" : "B80301";
                    byte[] bLightCMD = StringUtil.hexString2Bytes(lightCMD);
                    byte[] data = DataNew.INSTANCE.mkTurn(!mTbtnLightOff.isChecked());
                    Log.e(TAG, "开关灯 -> " + DataUtil.byteArrayToHex(data));
                    sendData(bLightCMD, data);
                    break;
            }
        }
    };

    /**
     * Shared by the four location toggles. Any change, including the programmatic unchecking in
     * initAddedLightView, rebuilds the selection.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateCheckedLightList();
        }
    };

    /**
     * A long press on any location toggles edit mode for all four at once. Returning true consumes
     * the press, so no click follows it.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.main_tbtn_light_top:
                case R.id.main_tbtn_light_bottom:
                case R.id.main_tbtn_light_left:
                case R.id.main_tbtn_light_right:
                    mIsEditing = !mIsEditing;
                    mHandler.sendEmptyMessage(MSG_UPDATE_ADDED_LIGHT);
                    break;
            }
            return true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves edit mode, and otherwise asks before exiting. Returning true stops the
        // default back handling in both cases.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mIsEditing) {
                mIsEditing = false;
                mHandler.sendEmptyMessage(MSG_UPDATE_ADDED_LIGHT);
            }
            else showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.main_exit_message));
        // The null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.main_exit_cancel), null);
        builder.setPositiveButton(getString(R.string.main_exit_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the binding and receiver registration made in onCreate.
        unbindService(mConn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
