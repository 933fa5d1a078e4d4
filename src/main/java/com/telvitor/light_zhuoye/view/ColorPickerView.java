/*
 * Inflates a color-wheel layout with a background image, a pointer background and an indicator,
 * and turns touches on the background into picked colors. The touch listener samples the pixel
 * under the finger from a bitmap taken from the background once at setup. On down, move and up
 * over a non-transparent pixel, it recolors the pointer background, reports the color through
 * doColor and centers the indicator on the touch. touchUp fires on every release. reset hides the
 * indicator and whitens the pointer, and setPointerBgColor recolors without notifying the
 * listener.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.util.Uimg;

public class ColorPickerView extends FrameLayout {

    private static final String TAG = "ColorPickerView";
    private OnColorChangeListener mOnColorChangeListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    private void setUp(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_color_picker, this, true);
        final ImageView ivIndicator = rootView.findViewById(R.id.iv_simple_light_color_picker_indicator);
        final ImageView ivPointerBg = rootView.findViewById(R.id.iv_simple_light_color_picker_pointer_bg);
        final ImageView ivBackground = rootView.findViewById(R.id.iv_simple_light_color_picker_bg);
        // Captured once at setup and reused by every touch event below.
        final Bitmap bgBitmap = Uimg.getBitmap(ivBackground);

        ivBackground.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //颜色选择器背景图长、宽
                int pictureWidth = bgBitmap.getWidth();
                int pictureHeight = bgBitmap.getHeight();

                //用户触摸的坐标
                int x = (int) event.getX();
                // Touch coordinates are relative to ivBackground and are used directly as bitmap
                // pixel indices, so the mapping holds only when the bitmap is drawn unscaled from
                // the view's top-left corner.
                int y = (int) event.getY();
                //初始化触摸点的颜色为透明，也就是在图片之外的颜色
                int touchColor = Color.TRANSPARENT;
                //当用户触摸位置在图片范围内，则取得触摸点颜色值
                if(x >= 0 && y >= 0 && x < pictureWidth && y < pictureHeight) {
                    // Bounds are checked first because getPixel throws for coordinates outside the
                    // bitmap, as happens when a drag continues past the edge (e.g. x = -5 or x =
                    // pictureWidth).
                    touchColor = bgBitmap.getPixel(x, y);
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        // A transparent result, including any touch off the image, leaves the
                        // current color and indicator unchanged.
                        if (touchColor != Color.TRANSPARENT) {
                            changePointerBgColor(ivPointerBg, touchColor);
                            changeIndicatorPosition(ivIndicator, x, y);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE :
                        if (touchColor != Color.TRANSPARENT) {
                            Log.e(TAG, "");
                            changePointerBgColor(ivPointerBg, touchColor);
                            changeIndicatorPosition(ivIndicator, x, y);
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        if (touchColor != Color.TRANSPARENT) {
                            changePointerBgColor(ivPointerBg, touchColor);
                            changeIndicatorPosition(ivIndicator, x, y);
                        }
                        // touchUp is reported on every release, even when the finger lifts over a
                        // transparent area and no color changed.
                        if (mOnColorChangeListener != null) {
                            mOnColorChangeListener.touchUp();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what keeps the MOVE and UP events
                // of the same gesture coming to this listener.
                return true;
            }
        });
    }

    /**
     * 恢复选色器到初始状态（指示器隐藏，背景色为白色）
     */
    public void reset() {
        // The views are looked up again because setUp keeps them only in local variables.
        ImageView ivIndicator = findViewById(R.id.iv_simple_light_color_picker_indicator);
        ImageView ivPointerBg = findViewById(R.id.iv_simple_light_color_picker_pointer_bg);
        ivIndicator.setVisibility(GONE);
        ivPointerBg.setBackgroundColor(Color.WHITE);
    }

    /**
     * 改变指示器位置
     * @param indicator 指示器
     * @param left 相对彩色圆盘左侧距离
     * @param top 相对彩色圆盘上部距离
     */
    private void changeIndicatorPosition(ImageView indicator, int left, int top) {
        ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
        // The margins center the indicator on the touch point; e.g. a 20px-wide indicator touched
        // at x = 100 gets leftMargin 90. The cast needs the parent to give MarginLayoutParams, and
        // that parent must share the background's origin for the position to line up.
        indicatorParams.leftMargin = left - indicator.getWidth() / 2;
        indicatorParams.topMargin = top - indicator.getHeight() / 2;
        // Changing the params object in place does not trigger a layout pass by itself, so one is
        // requested here.
        indicator.requestLayout();
        if (indicator.getVisibility() != VISIBLE) {
            indicator.setVisibility(VISIBLE);
        }
    }

    /**
     * Every sampled color passes through here, so doColor fires on each down and move as well as
     * on up, often many times per drag.
     */
    private void changePointerBgColor(ImageView pointerBg, int bgColor) {
        pointerBg.setBackgroundColor(bgColor);
        if (mOnColorChangeListener != null) {
            mOnColorChangeListener.doColor(bgColor);
        }
    }

    /**
     * Unlike changePointerBgColor, this does not call doColor, so setting a color from code is not
     * echoed back to the listener.
     */
    public void setPointerBgColor(int bgColor) {
        ImageView pointerBg = findViewById(R.id.iv_simple_light_color_picker_pointer_bg);
        pointerBg.setBackgroundColor(bgColor);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mOnColorChangeListener = listener;
    }

    /**
     * doColor receives each sampled ARGB color; touchUp marks the end of a gesture.
     */
    public interface OnColorChangeListener {

        void doColor(int color);
        void touchUp();

    }
}
