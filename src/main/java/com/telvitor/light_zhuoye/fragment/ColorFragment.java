/*
 * Color screen with a color wheel, a brightness seek bar and four swatches of recently used
 * colors, all persisted through SharedPreferenceUtil. Each color change builds an old-format frame
 * and a new-format frame from the current color and brightness and hands both to
 * BaseFragment.sendData, which routes them by light type. Lifting the finger off the wheel moves
 * the chosen color to the front of the swatch list and redraws the swatches. The wheel, swatch and
 * seek bar listeners all read and write the same colorLast, colorR/G/B and colorBrightness fields.
 */
package com.telvitor.light_zhuoye.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.constants.BleProtocolConstant;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.SharedPreferenceUtil;
import com.telvitor.light_zhuoye.util.ViewUtil;
import com.telvitor.light_zhuoye.view.CircularImage;
import com.telvitor.light_zhuoye.view.ColorPickerView;

@Deprecated
public class ColorFragment extends BaseFragment {
    private final String TAG = "ColorFragment";
    private Context context;
    private BluetoothUtil mBluetoothUtil;
    private SharedPreferenceUtil sp;
    private CircularImage mCircularImageLastColor1;
    private CircularImage mCircularImageLastColor2;
    private CircularImage mCircularImageLastColor3;
    private CircularImage mCircularImageLastColor4;
    private SeekBar mSeekBarBrightness;
    private TextView mTvBrightnessPercent;
    private ColorPickerView mColorPicker;

    /**
     * Full ARGB int of the current color. The seek bar listener uses it to build new-format
     * frames, and touchUp uses it to update the swatches.
     */
    private int colorLast = 0;
    /**
     * The channels default to white, and they stay white when no color has been stored, because
     * initView only overwrites them for a nonzero stored value.
     */
    private int colorR = 255;
    private int colorG = 255;
    private int colorB = 255;
    /**
     * Brightness as a seek bar progress value. It is divided by 7 before being sent, so 100 goes
     * out as 14 and 70 as 10.
     */
    private int colorBrightness = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        mBluetoothUtil = BluetoothUtil.getInstance();
        sp = new SharedPreferenceUtil(getActivity());
        // Loaded before inflating so that the first wheel change already uses the stored
        // brightness rather than the default of 100.
        colorBrightness = sp.getColorBrightness();
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mSeekBarBrightness = view.findViewById(R.id.color_seek_bar_brightness);
        mTvBrightnessPercent = view.findViewById(R.id.color_brightness_percent);
        mCircularImageLastColor1 = view.findViewById(R.id.color_circular_last_1);
        mCircularImageLastColor2 = view.findViewById(R.id.color_circular_last_2);
        mCircularImageLastColor3 = view.findViewById(R.id.color_circular_last_3);
        mCircularImageLastColor4 = view.findViewById(R.id.color_circular_last_4);
        mColorPicker = view.findViewById(R.id.color_color_picker);
        mColorPicker.reset();

        // A stored value of 0 is taken to mean that no color has been saved, so the wheel keeps
        // its reset state and the fields keep their white defaults.
        final int color = sp.getColorValue();
        if (color != 0) {
            mColorPicker.setPointerBgColor(color);
            colorLast = color;
            colorR = Color.red(color);
            colorG = Color.green(color);
            colorB = Color.blue(color);
        }
        mColorPicker.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {
            @Override
            public void doColor(int color) {
                colorLast = color;
                colorR = Color.red(color);
                colorG = Color.green(color);
                colorB = Color.blue(color);
                // Old-format frame layout: protocol head, toning command, red, green, blue,
                // brightness divided by 7, then a fixed trailing byte 0x0a.
                byte[] old = new byte[]{BleProtocolConstant.DATA_HEAD, BleProtocolConstant.CMD1_TONING, (byte) colorR,
                        (byte) colorG, (byte) colorB, (byte) (colorBrightness / 7), 0x0a};
                byte[] news = DataNew.INSTANCE.mkColorData(color, colorBrightness / 7);
                // Sent on every wheel change, but the swatch list is only updated in touchUp, so
                // dragging across many colors adds just one swatch.
                sendData(old, news);
                sp.setColorValue(color);
            }

            @Override
            public void touchUp() {
                setLastColor(colorLast);
            }
        });
        // The progress is set before the listener is attached, and the listener also ignores
        // changes that are not from the user, so restoring the value sends nothing.
        mSeekBarBrightness.setProgress(sp.getColorBrightness());
        mTvBrightnessPercent.setText(sp.getColorBrightness() + "%");
        mSeekBarBrightness.setOnSeekBarChangeListener(onSeekBarChangeListener);

        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mCircularImageLastColor1,
                mCircularImageLastColor2, mCircularImageLastColor3, mCircularImageLastColor4);

        initColor();
    }

    /**
     * Redraws all four swatches from the stored values, so it has to run after any change to the
     * last-color preferences.
     */
    private void initColor() {
        Log.i(TAG, "COLOR1:" + sp.getLastColor1() + ", color2:" + sp.getLastColor2() + ", color3:" + sp.getLastColor3() + ", color4:" + sp.getLastColor4());
        mCircularImageLastColor1.setImageDrawable(new ColorDrawable(sp.getLastColor1()));
        mCircularImageLastColor2.setImageDrawable(new ColorDrawable(sp.getLastColor2()));
        mCircularImageLastColor3.setImageDrawable(new ColorDrawable(sp.getLastColor3()));
        mCircularImageLastColor4.setImageDrawable(new ColorDrawable(sp.getLastColor4()));
    }

    /**
     * A tapped swatch re-sends its color. It does not reorder the swatches, because updateColor
     * never calls setLastColor.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.color_circular_last_1:
                    updateColor(sp.getLastColor1());
                    break;
                case R.id.color_circular_last_2:
                    updateColor(sp.getLastColor2());
                    break;
                case R.id.color_circular_last_3:
                    updateColor(sp.getLastColor3());
                    break;
                case R.id.color_circular_last_4:
                    updateColor(sp.getLastColor4());
                    break;
            }
        }
    };

    /**
     * Same send path as the wheel listener. The wheel is reset and re-pointed first so that its
     * pointer matches the color being sent.
     */
    private void updateColor(int color){
        mColorPicker.reset();
        mColorPicker.setPointerBgColor(color);

        colorLast = color;
        colorR = Color.red(color);
        colorG = Color.green(color);
        colorB = Color.blue(color);
        byte[] old = new byte[]{BleProtocolConstant.DATA_HEAD, BleProtocolConstant.CMD1_TONING, (byte) colorR,
                (byte) colorG, (byte) colorB, (byte) (colorBrightness / 7), 0x0a};
        byte[] news = DataNew.INSTANCE.mkColorData(color, colorBrightness / 7);
        sendData(old, news);
        sp.setColorValue(color);
    }

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The live brightness is used only for these frames. colorBrightness keeps the old
                // value until the drag ends, so a wheel change during a drag would send the older
                // brightness.
                int brightnessVal = mSeekBarBrightness.getProgress();
                final byte[] old = new byte[]{BleProtocolConstant.DATA_HEAD, BleProtocolConstant.CMD1_TONING, (byte) colorR,
                        (byte) colorG, (byte) colorB, (byte) (brightnessVal / 7), 0x0a};
                final byte[] news = DataNew.INSTANCE.mkColorData(colorLast, brightnessVal / 7);
                sendData(old, news);
                mTvBrightnessPercent.setText(progress + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Brightness is only stored and made the shared value once the touch is released.
            colorBrightness = seekBar.getProgress();
            sp.setColorBrightness(colorBrightness);
        }
    };

    /**
     * Most-recent-first list of four swatches. A color that is already present moves to slot 1 and
     * the slots ahead of it shift down by one, so C in [A,B,C,D] gives [C,A,B,D]. A new color E is
     * pushed in and the last slot is dropped, giving [E,A,B,C].
     */
    private void setLastColor(int color) {
        if (sp.getLastColor1() == color || sp.getLastColor2() == color
                || sp.getLastColor3() == color || sp.getLastColor4() == color) {
            // A color that is already first needs no reordering and no redraw.
            if (sp.getLastColor1() == color) {
                return;
            }

            if (sp.getLastColor2() == color) {
                sp.setLastColor2(sp.getLastColor1());
                sp.setLastColor1(color);
            }

            if (sp.getLastColor3() == color) {
                sp.setLastColor3(sp.getLastColor2());
                sp.setLastColor2(sp.getLastColor1());
                sp.setLastColor1(color);
            }

            if (sp.getLastColor4() == color) {
                sp.setLastColor4(sp.getLastColor3());
                sp.setLastColor3(sp.getLastColor2());
                sp.setLastColor2(sp.getLastColor1());
                sp.setLastColor1(color);
            }
        } else {
            sp.setLastColor4(sp.getLastColor3());
            sp.setLastColor3(sp.getLastColor2());
            sp.setLastColor2(sp.getLastColor1());
            sp.setLastColor1(color);
        }

        // The swatches are redrawn through runOnUiThread, since their drawables can only be
        // changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initColor();
            }
        });
    }
}
