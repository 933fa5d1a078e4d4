/*
 * Captures microphone audio on a background thread while the on/off toggle is checked, turns
 * sampled byte values into a coarse strength level and sends it to the lights through sendData,
 * while feeding every chunk to the visualizer. Checking the toggle sets isRecording, starts the
 * thread and broadcasts ACTION_RECORD_START. Unchecking it clears isRecording, and the thread then
 * stops and releases the recorder itself. An ACTION_MUSIC_START local broadcast posts a message
 * whose handler unchecks the toggle, so music starting ends recording through the same listener
 * path. isSendAble and the 80 ms sendRunnable throttle light commands, and colorIndex cycles
 * through seven values across sends.
 */
package com.telvitor.light_zhuoye.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.util.DataUtil;
import com.telvitor.light_zhuoye.util.PermissionUtil;
import com.telvitor.light_zhuoye.view.VisualizerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音
 */
public class RecordFragment extends BaseFragment {

    private static final String TAG = "RecordFragment";
    private static final int sampleRate = 44100;

    private ToggleButton mTbtnOnOff;
    private VisualizerView mVisualizerView;

    /**
     * Written on the UI thread by the toggle listener and stopRecord, and read on every pass of
     * the recording loop; volatile makes the clear visible to that thread.
     */
    private volatile boolean isRecording;
    /**
     * Non-null from the moment startRecord builds a recorder until the loop has released it, so a
     * second start while an earlier thread is still winding down returns without creating another
     * recorder.
     */
    private volatile AudioRecord mAudioRecord;
    private final int MSG_STOP_RECORD = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        initView(view);
        // 注册音乐开始监听
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, getIntentFilter());
        return view;
    }

    private void initView(View view) {
        mTbtnOnOff = view.findViewById(R.id.record_tbtn_on_off);
        mVisualizerView = view.findViewById(R.id.record_visualizerView);
        mVisualizerView.initPaint();
        mVisualizerView.setWaveType(1);
        mTbtnOnOff.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Unchecking the toggle view goes through this handler. setChecked(false) fires the toggle
     * listener, which calls stopRecord.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_STOP_RECORD) {
                mTbtnOnOff.setChecked(false);
            }
        }
    };

    /**
     * 初始化广播过滤器
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // 音乐开始
        filter.addAction(Actions.ACTION_MUSIC_START);
        return filter;
    }

    /**
     * 监听从音乐界面发来的广播
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Actions.ACTION_MUSIC_START:
                    mHandler.sendEmptyMessage(MSG_STOP_RECORD);
                    break;
            }
        }
    };

    /**
     * 录音开启、关闭切换按钮监听
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.record_tbtn_on_off:
                if (isChecked) {
                    // startRecord loops until isRecording is cleared, so it needs its own thread.
                    // The flag is set here, so a stop that comes before the thread has begun
                    // still ends it. The start broadcast may go out before recording has begun.
                    if (PermissionUtil.INSTANCE.isHoldAudioRecordPermission(getActivity())) {
                        // ok
                        isRecording = true;
                        new Thread(() -> startRecord()).start();
                        // 发送录音开始广播
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                new Intent(Actions.ACTION_RECORD_START));
                    } else {
                        // no
                        buttonView.setChecked(false);
                        // The setChecked(false) above re-enters this listener with false.
                        // stopRecord then only clears isRecording, which is already false.
                        PermissionUtil.INSTANCE.requestAudioRecordPermission(getActivity());
                    }
                } else {
                    stopRecord();
                }
                break;
            default:
                break;
        }
    };

    /**
     * Blocks until isRecording is false, then stops and releases the recorder on this thread. It
     * sends a strength level to the lights once the level settles and passes every 512-byte chunk
     * to the visualizer.
     */
    private void startRecord() {
        // Returns if a recorder from an earlier start still exists, that is, its thread has not
        // yet reached the release at the end.
        if (mAudioRecord != null) {
            return;
        }
        // 音频源
        int audioSource = MediaRecorder.AudioSource.MIC;
        // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
        int channel = AudioFormat.CHANNEL_IN_STEREO;
        // 音频数据格式:PCM 16位每个样本
        int sampleFormat = AudioFormat.ENCODING_PCM_16BIT;
        // 计算AudioRecord内部buffer最小值
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, sampleFormat);
        // The recorder's internal buffer and the read buffer below both use the minimum size for
        // 44100 Hz stereo 16-bit PCM, so each read asks for one full buffer.
        mAudioRecord = new AudioRecord(audioSource, sampleRate, channel, sampleFormat, bufferSize);
        byte[] buffer = new byte[bufferSize];
        // 开始录音
        mAudioRecord.startRecording();
        while (isRecording) {
            // The field is read once per pass; if it is null, the loop ends.
            AudioRecord record = mAudioRecord;
            if (record == null) {
                break;
            }
            // 从录音对象中读取音频数据，系统会自动将录制到的声音数据读取到buffer字节数组中
            record.read(buffer, 0, bufferSize);
            // Each pass splits the read buffer into 512-byte chunks with every byte shifted by
            // 128. A buffer shorter than 512 bytes gives an empty list, and the method then
            // returns straight from the loop.
            List<byte[]> data = splitArray(buffer, 512);
            if (data == null || data.size() == 0) {
                return;
            }
            for (int i = 0; i < data.size(); i++) {
                int count = 0;
                // Only the byte after each 18-byte step is sampled. In a 512-byte chunk j runs 0,
                // 18, … 504, which reads 29 values at odd offsets 1 through 505.
                for (int j = 0; j < data.get(i).length - 1; j += 18) {
                    byte value = data.get(i)[j + 1];
                    // Zero and negative bytes change neither the level nor the counter.
                    if (value > 0) {
                        // Larger values give smaller v. Value 64 gives 1 − 64/128 = 0.5, which
                        // tranStrength maps to "06"; value 127 gives about 0.008, which maps to
                        // "01".
                        float v = 1.0f - (float) value / 128f;
                        String currentStrength = tranStrength(v);
                        // count is per chunk and only grows on samples whose level differs from
                        // mCurrentStrength; matching samples leave it unchanged. The sixth
                        // differing sample finds count at 5, and only then is a send attempted and
                        // count reset, so a few stray samples in a chunk do not switch the lights.
                        if (currentStrength.equals(mCurrentStrength) || count >= 5) {
                            if (!currentStrength.equals(mCurrentStrength) && count == 5) {
                                // 判断是否能发消息
                                if (isSendAble) {
                                    mCurrentStrength = currentStrength;
                                    sendVoiceData(currentStrength);
                                    isSendAble = false;
                                    // sendRunnable sets isSendAble back to true after 80 ms, which
                                    // caps light commands at one per 80 ms.
                                    mHandler.postDelayed(sendRunnable, 80);

                                    Log.d(TAG, "volume:" + j / 18 + " v = " + v);
                                }
                                count = 0;
                            }
                        } else {
                            count++;
                        }
                    }
                }
                // Every chunk reaches the visualizer, whether or not a level was sent.
                mVisualizerView.updateVisualizer(data.get(i));
            }
        }
        // The recording thread does the release after the loop sees isRecording false. Clearing
        // the field afterwards lets the next startRecord build a new recorder.
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;

        // After stopping, the visualizer gets one fixed 1024-byte frame with every byte (byte)
        // 128, that is −128, in place of the last audio chunk.
        byte[] bytes = new byte[1024];
        for (int i = 0; i < 1024; i++) {
            bytes[i] = (byte) 128;
        }
        mVisualizerView.updateVisualizer(bytes);
    }

    /**
     * 现在强度
     */
    private String mCurrentStrength = "00";
    /**
     * 控制发指令的时间间隔
     */
    private boolean isSendAble = true;
    /**
     * Posted 80 ms after each send to reopen isSendAble. mCurrentStrength starts at "00", which
     * tranStrength never returns, so the first level always differs.
     */
    private Runnable sendRunnable = () -> isSendAble = true;

    /**
     * Called from the toggle listener and from onDestroy. When nothing is recording, it only
     * writes false again.
     */
    private void stopRecord() {
        // The loop exits on its next check and releases the recorder after its last read.
        isRecording = false;
    }

    /**
     * 音乐指令的颜色序号
     */
    private int colorIndex = 0;

    /**
     * level is one of the two-digit hex codes from tranStrength. "06" parses to 6, so both the
     * DataUtil and DataNew builders get colorIndex, 6 and 10.
     */
    private void sendVoiceData(String level) {
        int brightness = Integer.parseInt(level, 16);
        sendData(DataUtil.getMusicData(colorIndex, Math.abs(brightness), Math.abs(brightness) + 4),
                DataNew.INSTANCE.getMusicData(colorIndex, Math.abs(brightness), Math.abs(brightness) + 4));
        // colorIndex runs 0 through 6 and wraps, so seven successive sends use seven different
        // indexes.
        if (colorIndex == 6) {
            colorIndex = 0;
        } else {
            colorIndex++;
        }
    }

    /***
     * 将一个byte数组分割成多个byte数组
     * @param data 要分割的数组
     * @param len  按多少长度来分割
     */
    private List<byte[]> splitArray(byte[] data, int len) {
        // Only whole chunks are kept. A 1000-byte array with len 512 gives one chunk, and the last
        // 488 bytes are dropped.
        int x = data.length / len;
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < x; i++) {
            byte[] newByte = new byte[len];
            for (int j = 0; j < len; j++) {
                // Subtracting 128 and casting back flips the top bit: 0 becomes −128, 127 becomes
                // −1 and −1 becomes 127.
                newByte[j] = (byte) (data[i * len + j] - 128);
            }
            list.add(newByte);
        }
        return list;
    }

    @Override
    public void onDestroy() {
        // Clearing isRecording here lets the recording thread release the recorder on its own
        // after its next read.
        super.onDestroy();
        // 停止录音线程
        stopRecord();
        // 注销广播
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * 转换音乐强度的16进制字符串
     */
    private String tranStrength(float v) {
        // The thresholds are checked from the top down, and the codes are not in order of v: v
        // 0.35 gives "02" while v 0.25 gives "05".
        if (v >= 0.6) {
            return "03";
        } else if (v >= 0.4) {
            return "06";
        } else if (v >= 0.3) {
            return "02";
        } else if (v >= 0.2) {
            return "05";
        } else {
            return "01";
        }
    }

}
