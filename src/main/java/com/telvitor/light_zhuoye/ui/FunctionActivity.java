/*
 * Hosts the music, record, mode and color fragments in one container and switches between them as
 * the top radio group changes. The start tab comes from an intent extra. Each fragment is added on
 * its first selection and afterwards only hidden or shown, so fragments are not destroyed while
 * hidden. currentSelected holds the index of the visible fragment, and changeFragment receives it
 * as the one to hide.
 */
package com.telvitor.light_zhuoye.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.fragment.ColorFragment2;
import com.telvitor.light_zhuoye.fragment.ModeFragment;
import com.telvitor.light_zhuoye.fragment.MusicFragment;
import com.telvitor.light_zhuoye.fragment.RecordFragment;
import com.telvitor.light_zhuoye.util.ViewUtil;

/**
 * 主功能界面
 */
public class FunctionActivity extends BaseActivity {

    private ImageView mIvBack;
    private RadioGroup mSelectGroup;

    /**
     * Each index must equal the Constants.FUNCTION_NUMBER_* value of its screen, since
     * currentSelected is set from those constants and indexes this array. All four fragments are
     * created along with the activity.
     */
    private Fragment[] mFragments = new Fragment[]{
            new MusicFragment(), new RecordFragment(), new ModeFragment(), new ColorFragment2()};
    private int currentSelected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        // Music is the start screen when the extra is missing.
        currentSelected = getIntent().getIntExtra(Constants.FUNCTION_NUMBER, Constants.FUNCTION_NUMBER_MUSIC);
        initView();
    }

    private void initView() {
        mIvBack = findViewById(R.id.function_iv_back);
        mSelectGroup = findViewById(R.id.function_rgroup_top);
        // 选择哪个功能
        switch (currentSelected) {
            case Constants.FUNCTION_NUMBER_MUSIC:
                // The radio group is checked before its listener is set below, so this does not
                // call changeFragment; the start fragment is added directly afterwards instead.
                mSelectGroup.check(R.id.function_rbtn_music);
                break;
            case Constants.FUNCTION_NUMBER_RECORD:
                mSelectGroup.check(R.id.function_rbtn_record);
                break;
            case Constants.FUNCTION_NUMBER_MODE:
                mSelectGroup.check(R.id.function_rbtn_mode);
                break;
            case Constants.FUNCTION_NUMBER_COLOR:
                mSelectGroup.check(R.id.function_rbtn_color);
                break;
            default:
                mSelectGroup.check(R.id.function_rbtn_music);
                break;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Guards against adding the same fragment instance twice.
        if (!mFragments[currentSelected].isAdded()) {
            transaction.add(R.id.function_lay_content, mFragments[currentSelected]);
            transaction.commit();
        }
        mSelectGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        // 监听
        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mIvBack);
    }

    /**
     * fragment切换
     */
    public void changeFragment(int from, int to) {
        // Selecting the current tab again commits nothing. On the first visit to a tab, for
        // example going from 0 to 1, the music fragment is hidden and the record fragment is
        // added; later visits only hide and show.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (from != to) {
            // to的fragment还没有被add时先add，否则直接隐藏显示
            if (!mFragments[to].isAdded()) {
                transaction.hide(mFragments[from]);
                transaction.add(R.id.function_lay_content, mFragments[to]);
                // 一定要调用
                transaction.commit();
            } else {
                transaction
                        .hide(mFragments[from])
                        .show(mFragments[to])
                        .commit();
            }
        }
    }

    /**
     * 单选框选择监听
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Only the top group uses this listener. Unknown button ids leave currentSelected
            // unchanged.
            switch (radioGroup.getId()) {
                case R.id.function_rgroup_top:
                    switch (checkedId) {
                        case R.id.function_rbtn_music:
                            // changeFragment takes the old currentSelected as the fragment to
                            // hide, so the field is updated only after the call.
                            changeFragment(currentSelected, Constants.FUNCTION_NUMBER_MUSIC);
                            currentSelected = Constants.FUNCTION_NUMBER_MUSIC;
                            break;
                        case R.id.function_rbtn_record:
                            changeFragment(currentSelected, Constants.FUNCTION_NUMBER_RECORD);
                            currentSelected = Constants.FUNCTION_NUMBER_RECORD;
                            break;
                        case R.id.function_rbtn_mode:
                            changeFragment(currentSelected, Constants.FUNCTION_NUMBER_MODE);
                            currentSelected = Constants.FUNCTION_NUMBER_MODE;
                            break;
                        case R.id.function_rbtn_color:
                            changeFragment(currentSelected, Constants.FUNCTION_NUMBER_COLOR);
                            currentSelected = Constants.FUNCTION_NUMBER_COLOR;
                            break;
                        default:
                            break;
                    }
            }
        }
    };

    /**
     * 点击监听
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.function_iv_back:
                    // The back icon closes the whole activity rather than returning to an earlier
                    // tab.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
