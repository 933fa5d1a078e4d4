/*
 * Builds a custom scene. The color picker paints the selected color slot of a radio group and
 * stores the color in that slot's view tag, a seek bar sets brightness, and a second group sets
 * the style. On OK, save collects the tagged colors and asks for a name in an InputDialog.
 * insertDatabase then writes one SceneEntity to SceneDB, after which the activity broadcasts
 * ACTION_UPDATE_MODE_LIST and closes. Long-pressing a slot clears it by setting its tag to 0.
 * mCheckedColorBox, the slot tags and the mScene fields are the state these steps share.
 */
package com.telvitor.light_zhuoye.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.db.SceneDB;
import com.telvitor.light_zhuoye.dialog.InputDialog;
import com.telvitor.light_zhuoye.entity.SceneEntity;
import com.telvitor.light_zhuoye.util.ToastNoRepeatUtil;
import com.telvitor.light_zhuoye.view.ColorPickerView;

@Deprecated
public class ModeAddActivity extends BaseActivity {

    private final String TAG = "ModeAddActivity";
    private TextView mTvBrightnessPercent;
    private RadioGroup mRgColors;
    private RadioButton mCheckedColorBox;

    /**
     * The last color picked in the picker, saved as the scene's main color; it stays 0 if the
     * picker is never touched.
     */
    private int currentColor = 0;
    /**
     * Starts at 100 to match the seek bar, whose progress is set before its listener is attached
     * and so never reports that first value.
     */
    private int currentBrightness = 100;

    private SceneEntity mScene = new SceneEntity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_add);
        initView();
    }

    private void initView() {
        ColorPickerView colorPicker = findViewById(R.id.mode_add_color_picker);
        SeekBar seekBarBrightness = findViewById(R.id.mode_add_seek_bar_brightness);
        mTvBrightnessPercent = findViewById(R.id.mode_add_tv_brightness_percent);
        seekBarBrightness.setProgress(100);
        mTvBrightnessPercent.setText("100%");
        // 监听
        findViewById(R.id.mode_add_tv_cancel).setOnClickListener(onClickListener);
        findViewById(R.id.mode_add_tv_ok).setOnClickListener(onClickListener);
        // 颜色改变监听
        colorPicker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void doColor(int color) {
                currentColor = color;
                // mutate gives this drawable its own state, so setting its color does not change
                // other slots drawn from the same resource.
                GradientDrawable wd = (GradientDrawable) ResourcesCompat.getDrawable(
                        getResources(), R.drawable.circle_color, null).mutate();
                wd.setColor(color);
                mCheckedColorBox.setBackgroundDrawable(wd);
                // 关联颜色值
                mCheckedColorBox.setTag(color);
            }

            @Override
            public void touchUp() {
            }
        });
        // 进度条监听
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentBrightness = progress;
                mTvBrightnessPercent.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 初始化颜色RadioGroup
        mRgColors = findViewById(R.id.custom_scene_rg_colors);
        mRgColors.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // 需要单独设置每个颜色色块的长按事件
        for (int i = 0; i < mRgColors.getChildCount(); i++) {
            // Each slot gets the long-click listener directly, because the RadioGroup listener
            // only reports check changes.
            mRgColors.getChildAt(i).setOnLongClickListener(mOnLongClickListener);
        }
        // 首次进来，读取选中的颜色
        mCheckedColorBox = mRgColors.findViewById(mRgColors.getCheckedRadioButtonId());
        // 初始化
        ((RadioGroup) findViewById(R.id.custom_scene_rg_style))
                .setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * RadioGroup监听事件（颜色和颜色选择方式切换）
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // One listener serves both groups and tells them apart by group id.
            if (group.getId() == R.id.custom_scene_rg_colors) {
                // 赋值当前选中的颜色色块
                mCheckedColorBox = group.findViewById(checkedId);
                return;
            }
            if (group.getId() == R.id.custom_scene_rg_style) {
                switch (checkedId) {
                    case R.id.radio_gradient:
                        mScene.setStyle(0);
                        break;
                    case R.id.radio_jump:
                        mScene.setStyle(1);
                        break;
                    case R.id.radio_strobe:
                        mScene.setStyle(2);
                        break;
                }
            }
        }
    };

    /**
     * 颜色色块长按事件
     */
    private final View.OnLongClickListener mOnLongClickListener = v -> {
        // Only slots color_radio0 to color_radio4 can be cleared. A cleared slot is skipped by
        // save because its tag is 0.
        switch (v.getId()) {
            case R.id.color_radio0:
            case R.id.color_radio1:
            case R.id.color_radio2:
            case R.id.color_radio3:
            case R.id.color_radio4:
                // 清除当前选中的颜色
                v.setBackground(new ColorDrawable());
                // 当前颜色值为0，表示没有选中颜色
                v.setTag(0);
                break;
            default:
                break;
        }
        // 返回true表示不再执行点击事件
        return true;
    };

    /**
     * 监听事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mode_add_tv_cancel:
                    finish();
                    break;
                case R.id.mode_add_tv_ok:
                    save();
                    break;
                default:
                    break;
            }
        }
    };

    private void save() {
        SparseArray<Object> colorArr = new SparseArray<>();
        // 遍历获取全部选中的颜色数值
        for (int i = 0; i < mRgColors.getChildCount(); i++) {
            // A slot that was never colored has a null tag and a cleared one has 0, and both are
            // skipped. Keys are child indexes, so colors in slots 0 and 3 give keys 0 and 3,
            // keeping slot positions.
            Integer color = (Integer) mRgColors.getChildAt(i).getTag();
            if (color != null && color != 0) {
                // For example, slot 2 holding 0xFFFF0000 logs "2[#ffff0000]".
                Log.e(TAG, "save() - 颜色" + String.format("%d[#%08x]", i, color));
                colorArr.put(i, color);
            }
        }
        // 判断是否有选择过颜色
        if (colorArr.size() == 0) {
            // 没有选择过颜色
            ToastNoRepeatUtil.show(this, R.string.mode_no_color_selected);
            return;
        }
        // 创建输入Dialog
        InputDialog dialog = new InputDialog(this);
        dialog.setCustomTitle(R.string.mode_name)
                .setHintText(R.string.mode_name_limit)
                .setMessage(R.string.mode_text_custom)
                .setListener(new InputDialog.Listener() {

                    @Override
                    public void ok(InputDialog dialog, final String text) {
                        // An empty name shows a toast and keeps the dialog open, since dismiss
                        // only runs in the other branch.
                        if (text.length() == 0) {
                            ToastNoRepeatUtil.show(ModeAddActivity.this, R.string.name_can_not_be_null);
                        } else {
                            dialog.dismiss();
                            // 保存到数据库
                            insertDatabase(colorArr, text);
                            // 发送广播通知添加完毕
                            LocalBroadcastManager.getInstance(ModeAddActivity.this)
                                    .sendBroadcast(new Intent(Actions.ACTION_UPDATE_MODE_LIST));
                            finish();
                        }
                    }

                    @Override
                    public void cancel(InputDialog dialog) {
                    }

                })
                .show();
    }

    private void insertDatabase(SparseArray<Object> colorArr, String text) {
        // The style group has already set mScene's style; the remaining fields are filled in here
        // just before the insert.
        mScene.setName(text);
        mScene.setBright(currentBrightness);
        mScene.setColor(currentColor);
        // Every scene saved here gets scene_id 15 and speedProgress 100, because this screen has
        // no speed control.
        mScene.setScene_id(15);
        mScene.setSpeedProgress(100);
        mScene.setColorArray(colorArr);
        // 保存到数据库
        SceneDB sceneDB = new SceneDB(this);
        sceneDB.insert(mScene);
        sceneDB.close();
    }

}
