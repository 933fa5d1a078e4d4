/*
 * Shows a grid of lighting scenes and sends the chosen scene to the device over BLE in two
 * formats, an old one and a new one. Tapping a scene selects it and shows one slider: brightness
 * for the first grid position, speed for every other position. It then sends the scene's data.
 * Dragging a slider updates the selected scene and sends it again on each change. Releasing the
 * slider also stores the value in SceneDB. A local broadcast for the mode list is passed through
 * mHandler, which reloads and redraws the adapter.
 */
package com.telvitor.light_zhuoye.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.adapter.SceneGridViewAdapter;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.constants.BleProtocolConstant;
import com.telvitor.light_zhuoye.db.SceneDB;
import com.telvitor.light_zhuoye.entity.SceneEntity;
import com.telvitor.light_zhuoye.ui.ModeAddActivity2;
import com.telvitor.light_zhuoye.util.DataUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The adapter and view fields are set only in onCreateView, but the receiver lives from onCreate
 * until onDestroy.
 */
public class ModeFragment extends BaseFragment {

    private final String TAG = ModeFragment.class.getSimpleName();

    private SceneGridViewAdapter adapter;

    private LinearLayout mLayBrightness;
    private LinearLayout mLaySpeed;
    private TextView mTvBrightnessPercent;
    private TextView mTvSpeedPercent;
    private SeekBar mSeekbarBrightness;
    private SeekBar mSeekbarSpeed;

    /**
     * The message code that the receiver posts and mHandler checks to refresh the grid.
     */
    private final int MSG_UPDATE_VIEW = 100;

    /**
     * Sends a custom scene's new-protocol packets off the UI thread, one call after another.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates the
     * fragment, so the adapter refresh runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_VIEW:
                    adapter.updateView();
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the action added in getIntentFilter is registered, so the default branch only
            // covers unexpected actions.
            switch (action) {
                case Actions.ACTION_UPDATE_MODE_LIST:
                    mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onCreateView ties the receiver to the fragment's whole
        // life; onDestroy removes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getIntentFilter());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode, container, false);
        initView(view);
        return view;
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so the item-click listener does not also run
            // for the same touch.
            adapter.toggleEditState();
            return true;
        }
    };

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Actions.ACTION_UPDATE_MODE_LIST);
        return intentFilter;
    }


    private void initView(View view) {
        GridView gridView = view.findViewById(R.id.mode_grid_view_mode);
        mLayBrightness = view.findViewById(R.id.mode_lay_brightness);
        mLaySpeed = view.findViewById(R.id.mode_lay_speed);
        mTvBrightnessPercent = view.findViewById(R.id.mode_tv_brightness_percent);
        mTvSpeedPercent = view.findViewById(R.id.mode_tv_speed_percent);
        mSeekbarBrightness = view.findViewById(R.id.mode_seek_bar_brightness);
        mSeekbarSpeed = view.findViewById(R.id.mode_seek_bar_speed);

        // Both slider panels stay hidden until a scene is tapped.
        mLayBrightness.setVisibility(View.GONE);
        mLaySpeed.setVisibility(View.GONE);
        mSeekbarBrightness.setOnSeekBarChangeListener(onSeekBarBrightnessChangeListener);
        mSeekbarSpeed.setOnSeekBarChangeListener(onSeekBarSpeedChangeListener);
        adapter = new SceneGridViewAdapter(getActivity(), 5);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the grid is in edit mode, taps neither select nor send a scene.
                if (adapter.isEditing()) {
                    return;
                }
                // The last item opens the screen for adding a new mode
                if (position == adapter.getCount() - 1) {
                    startActivity(new Intent(getActivity(), ModeAddActivity2.class));
                    return;
                }

                SceneEntity scene = adapter.getItem(position);
                // The first scene is adjusted by brightness, the others by speed
                if (position > 0) {
                    mLayBrightness.setVisibility(View.GONE);
                    mLaySpeed.setVisibility(View.VISIBLE);
                    // setProgress called from code reaches onProgressChanged with fromUser false,
                    // so the listener sends nothing; the single send happens in sendModeData
                    // below.
                    mSeekbarSpeed.setProgress(scene.getSpeedProgress());
                    mTvSpeedPercent.setText(scene.getSpeedProgress() + "%");
                } else {
                    mLayBrightness.setVisibility(View.VISIBLE);
                    mLaySpeed.setVisibility(View.GONE);
                    mSeekbarBrightness.setProgress(scene.getBright());
                    mTvBrightnessPercent.setText(scene.getBright() + "%");
                }
                // The selection must come before sendModeData, which reads
                // adapter.getSelectedScene().
                adapter.select(position);
                sendModeData();
            }
        });
        gridView.setOnItemLongClickListener(onItemLongClickListener);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarBrightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores changes made by code, such as the setProgress call in the item-click
            // handler, so only drags send data.
            if (fromUser) {
                adapter.getSelectedScene().setBright(progress);
                mTvBrightnessPercent.setText(progress + "%");

                sendModeData();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, the final value is written to the scene's database row and sent once
            // more. A SceneDB is opened and closed for each release.
            SceneEntity selectedScene = adapter.getSelectedScene();
            selectedScene.setBright(seekBar.getProgress());
            SceneDB db = new SceneDB(getActivity());
            db.updateBrightness(selectedScene.get_id(), seekBar.getProgress());
            db.close();

            sendModeData();
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarSpeedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mTvSpeedPercent.setText(progress + "%");
                // seekBar.getProgress() here equals the progress argument, so the scene, the label
                // and the sent speed agree.
                adapter.getSelectedScene().setSpeedProgress(seekBar.getProgress());
                sendModeData();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SceneEntity selectedScene = adapter.getSelectedScene();
            selectedScene.setSpeedProgress(seekBar.getProgress());
            SceneDB db = new SceneDB(getActivity());
            db.updateSpeedProgress(selectedScene.get_id(), seekBar.getProgress());
            db.close();

            sendModeData();
        }
    };

    /**
     * Builds packets for the selected scene's scene_id. For 1, 2 and 3 it builds one old-protocol
     * array and one new-protocol array. For 15 it builds the old-protocol array and queues the
     * new-protocol packet series. For any other id it sends nothing.
     */
    private void sendModeData() {
        SceneEntity selectedItem = adapter.getSelectedScene();
        byte[] data = null;
        byte[] newData = null;
        switch (selectedItem.getScene_id()) {
            case 1:
                // Brightness is reduced by integer division by 7 in both formats; for example, 100
                // gives 14, 50 gives 7, and anything below 7 gives 0.
                data = new byte[]{BleProtocolConstant.DATA_HEAD, BleProtocolConstant.CMD1_WHITE_SWITCH, 0x01, (byte) (selectedItem.getBright() / 7), 0x00};
                newData = DataNew.INSTANCE.mkWhite(true, selectedItem.getBright() / 7, 0);
                break;
            case 2:
                // Cases 2 and 3 differ only in the mode value, 0x02 or 0x00. The same value is
                // passed to mkFixedMode, so both formats carry the same mode and speed.
                data = new byte[]{BleProtocolConstant.DATA_HEAD, 0x07, 0x07, 0x02, (byte) selectedItem.getSpeed()};
                newData = DataNew.INSTANCE.mkFixedMode(2, selectedItem.getSpeed());
                break;
            case 3:
                data = new byte[]{BleProtocolConstant.DATA_HEAD, 0x07, 0x07, 0x00, (byte) selectedItem.getSpeed()};
                newData = DataNew.INSTANCE.mkFixedMode(0, selectedItem.getSpeed());
                break;
            case 15:
                // Custom scene: the new protocol data is sent as a series of packets
                data = DataUtil.getCustomSceneData(selectedItem);
                sendExecutor.execute(() -> {
                    try {
                        // Each packet is preceded by a 50 ms sleep on sendExecutor's thread, so the
                        // caller does not wait, and the packets of one call are not mixed with the
                        // next call's. An exception stops the remaining packets; the old-protocol
                        // data assigned above is sent without waiting for them.
                        List<byte[]> packets = DataNew.INSTANCE.mkDynamicMode(selectedItem);
                        for (byte[] packet : packets) {
                            Log.e(TAG,">>> "+com.ble.api.DataUtil.byteArrayToHex(packet));
                            // The sleep comes before each send, so the first packet also waits 50
                            // ms.
                            Thread.sleep(50);
                            sendNewData(packet);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            default:
                break;
        }
        // Old-protocol data is sent before new-protocol data. For scene 15, newData stays null, so
        // only the old array is sent here.
        if (data != null) {
            Log.e(TAG,">>> "+com.ble.api.DataUtil.byteArrayToHex(data));
            sendOldData(data);
        }
        if (newData != null) {
            Log.e(TAG,">>> "+com.ble.api.DataUtil.byteArrayToHex(newData));
            sendNewData(newData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets packet series already queued finish but refuses new tasks. The receiver is
        // removed right after, so no later broadcast reaches this fragment.
        sendExecutor.shutdown();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
