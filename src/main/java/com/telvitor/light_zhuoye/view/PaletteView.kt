/*
 * Draws a circular color panel from a scaled image, with a movable thumb and a white center dot,
 * and turns touches into colors read from that image's pixels. onMeasure records the view size,
 * and the first onDraw after attach runs initBitmaps, which scales the panel and thumb images to
 * fit and then calls onInitialized. Touches go through onTouchEvent, which uses getArea to decide
 * whether a press starts a pick. pickColor then moves the thumb and reports colors through
 * onColorChanged, and each finger lift reports onUp with the last stored color. Detaching recycles
 * the panel bitmap and clears the init flag, so the next draw loads it again.
 */
package com.telvitor.light_zhuoye.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.telvitor.light_zhuoye.util.DimensUtil
import com.telvitor.light_zhuoye.R
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A palette view, allow user to choice color by touch.
 */
class PaletteView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    companion object {
        private const val TAG = "PaletteView"

        /**
         * Stroke colors for the two outer-oval paints, given as signed ARGB ints.
         */
        const val OUTER_OVAL_BG_COLOR = -13487566

        const val OUTER_OVAL_FRONT_COLOR = -13027015

        /**
         * Fraction of the outer radius treated as the free color area; pickColor also places the
         * thumb on a circle of this fraction of half the panel width.
         */
        private const val RADIUS_SCALE = 0.96

        /** 应急灯  */
        const val BTN_EMERGENCY = 1000
        /** 长亮  */
        const val BTN_SOLID_ON = 1001
        /** 呼吸灯  */
        const val BTN_BREATHE = 1002
        /** 定时器  */
        private const val BTN_TIMER = 1003
        /** 相机   */
        private const val BTN_CAMERA = 1004
        /** 亮度加  */
        private const val BTN_UP = 1005
        /** 亮度减  */
        private const val BTN_DOWN = 1006
        /** 音乐  */
        private const val BTN_SWITCH = 1007
    }

    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var mListener: Listener? = null

    /**
     * Thumb position relative to the view center, in pixels; onDraw draws it after translating the
     * origin to the center.
     */
    private var mX: Int = 0
    private var mY: Int = 0
    /**
     * Area that getArea returned at ACTION_DOWN, or -1 when the press began outside both ring and
     * center dot; up and cancel reset it to -1.
     */
    private var mDownArea: Int = -1

    private var mBmBackground: Bitmap? = null
    private var mBmEmergencyLight: Bitmap? = null
    private var mBmSolidOn: Bitmap? = null
    private var mBmThumb: Bitmap? = null

    /**
     * Half of the fitted size w from initBitmaps; mRadiusInner is a third of it.
     */
    private var mRadiusOuter: Int = 0
    private var mRadiusInner: Int = 0     // 中间点所在圆圈的半径
    private var mRadiusChannelPoint: Int = 0
    private var mColorOvalWidth: Float = 0F
    private var mColorOvalColor: Int = Color.GREEN

    private val mOuterOvalPaint: Paint
    private val mOuterOvalPaint2: Paint

    private val mColorOvalPaint: Paint
    private val mThumbPaint: Paint
    private val mTestPaint: Paint

    /**
     * Ratio of the fitted size w to the panel image's pixel width, applied to both the panel and
     * the thumb images.
     */
    private var mScale: Float

    private var isBitmapInit: Boolean = false    // 图片是否初始化

    init {
        mOuterOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = OUTER_OVAL_BG_COLOR
        }
        mOuterOvalPaint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = OUTER_OVAL_FRONT_COLOR
        }
        mColorOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        mThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = DimensUtil.dp2Px(context, 1.5F).toFloat()
        }
        mTestPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        mScale = 1F
        mRadiusChannelPoint = DimensUtil.dp2Px(context, 10F)
    }

    /**
     * The stored color is what onUp later reports, while onDraw still paints the center dot white.
     */
    fun setCenterColor(color: Int) {
        this.mColorOvalColor = color
        invalidate()
    }

    /**
     * onColorChanged fires from pickColor with fromTouch true for each non-black picked pixel.
     * onInitialized fires once per bitmap load. onUp fires on every finger lift.
     */
    interface Listener {
        fun onColorChanged(paletteView: PaletteView, color: Int, fromTouch: Boolean)

        fun onInitialized()

        fun onUp(paletteView: PaletteView, color: Int)
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Bitmaps load here because mWidth and mHeight are only known after measuring; later draws
        // return early from initBitmaps.
        initBitmaps()

        // Moves the origin to the view center, so the bitmaps and the thumb offset mX, mY are
        // drawn relative to it.
        canvas.translate(mWidth / 2f, mHeight / 2f)

        mBmBackground?.let {
            canvas.drawBitmap(it, -it.width / 2f, -it.height / 2f, null)
        }
        mBmThumb?.let {
            canvas.drawBitmap(it, mX - it.width / 2f, mY - it.height / 2f, null) // 绿色拾色球
        }
        // The dot's radius, half of mRadiusInner, is the same boundary isInCenter uses for
        // touches.
        mColorOvalPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(0f, 0f, (mRadiusInner * 0.5f), mColorOvalPaint)    // 白色中心小圆

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The area is computed for every action but only compared with -1.
        val area = getArea(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mDownArea = area
                if (mDownArea != -1) {
                    pickColor(event)
                } else {
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // A lift outside both ring and center leaves the thumb where the last move put it,
                // yet onUp still fires.
                if (area != -1) {
                    pickColor(event)
                }
                mDownArea = -1
                invalidate()
                mListener?.onUp(this, mColorOvalColor)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves pick whatever the down area was, so a drag that starts outside and enters
                // the ring still changes the color.
                pickColor(event) // 变色
            }
            MotionEvent.ACTION_CANCEL -> {
                Log.e(TAG, "action_cancel")
                mDownArea = -1
                invalidate()
            }
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true
    }

    // 返回触摸点所在的按钮区域，不在色环或中心内返回-1
    private fun getArea(event: MotionEvent): Int {
        // Angles come from getDegrees in whole degrees, clockwise on screen from the positive x
        // axis. For example, a touch straight below the center gives 90, and 100 maps to BTN_UP,
        // 120 to BTN_SWITCH and 140 to BTN_DOWN. Comparisons are strict, so exactly 30, 90, 150,
        // 210, 270 or 330 matches no branch and yields -1.
        val inRingArea = isInRingArea(event.x, event.y)
        val angle = getDegrees(mWidth / 2f, mHeight / 2f, event.x, event.y)
        if (inRingArea || isInCenter(event.x, event.y)) {
            when {
                (angle > 330) || (angle < 30) ->
                    return BTN_TIMER
                (angle > 30) && (angle < 90) ->
                    return BTN_CAMERA
                (angle > 90) && (angle < 150) ->
                    if (angle < 110) return BTN_UP
                    else if (angle > 130) return BTN_DOWN
                    else return BTN_SWITCH
                (angle > 150) && (angle < 210) ->
                    return BTN_EMERGENCY
                (angle > 210) && (angle < 270) ->
                    return BTN_SOLID_ON
                (angle > 270) && (angle < 330) ->
                    return BTN_BREATHE
            }
        }
        return -1
    }

    private fun pickColor(event: MotionEvent) {
        var x0: Int
        var y0: Int
        // Inside 0.96 of the outer radius the thumb follows the finger; outside it, the thumb is
        // placed on that circle along the same ray.
        if (isInColorArea(event.x, event.y)) {  // 在色环中
            x0 = (event.x - mWidth / 2F).toInt()            // cursor
            y0 = (event.y - mHeight / 2F).toInt()
        } else {
            // 不在色环内，求出射线与圆环的交点坐标
            val degrees = getDegrees(mWidth / 2F, mHeight / 2F, event.x, event.y)
            // mBmBackground is only set by initBitmaps on the first onDraw, so this relies on a
            // draw having happened.
            val bitmap = mBmBackground!!
            // For a 400 px wide panel, the radius is 400 * 0.96 / 2 = 192, so a touch at 90
            // degrees puts the thumb at (0, 192).
            val radius = bitmap.width * RADIUS_SCALE / 2
            x0 = (radius * cos(degrees * Math.PI / 180)).toInt()
            y0 = (radius * sin(degrees * Math.PI / 180)).toInt()
        }

        Log.e(TAG, "${mBmBackground!!.width}x${mBmBackground!!.height} x=$x0, y=$y0")

        mX = x0
        mY = y0

        // Converts the center-relative point to bitmap pixel coordinates for getPixel; the thumb
        // position was stored before this shift.
        x0 += mBmBackground!!.width / 2
        y0 += mBmBackground!!.height / 2

        // An off-bitmap point returns without invalidate, so the new mX, mY only shows at the next
        // redraw.
        if (x0 < 0 || x0 >= mBmBackground!!.width || y0 < 0 || y0 >= mBmBackground!!.height)
            return

        // 取点上的颜色
        val pixel = if (isInCenter(event.x, event.y)) {
            Color.WHITE
        } else if (isInRingArea(event.x, event.y)) {
            mBmBackground!!.getPixel(x0, y0)
        } else {
            Color.BLACK
        }

        // 计算完成，显示内容
        if (pixel != Color.BLACK) {
            mColorOvalColor = pixel
            mListener?.onColorChanged(this, pixel, true)
        }
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mBmBackground?.recycle()
        mBmEmergencyLight?.recycle()
        mBmSolidOn?.recycle()
        // Clearing the flag makes the next onDraw after reattach decode fresh bitmaps instead of
        // drawing recycled ones.
        isBitmapInit = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Uses the raw spec sizes, not the measured size from super, so with AT_MOST or
        // UNSPECIFIED specs these can differ from the final view size.
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        Log.d(TAG, "onMeasure() - $widthSize x $heightSize hashCode=${this.hashCode()}")
        // A size change after the bitmaps load does not rescale them, since initBitmaps only runs
        // again after a detach.
        if (widthSize != mWidth || heightSize != mHeight) {
            mWidth = widthSize
            mHeight = heightSize
        }
    }

    private fun initBitmaps() {

        // Runs on the first draw after each attach, so it uses the sizes from onMeasure at that
        // time.
        if (isBitmapInit) return

        isBitmapInit = true

        // For a 1000x800 view: maxWidth is 700 and w is 700, so gap is 476, the outer strokes are
        // 91 and 49, and mColorOvalWidth is 23.8.
        val maxWidth = (mWidth * 0.7f).toInt()
        val w = Math.min(maxWidth, mHeight)
        val gap = (w * 0.68).toInt()
        mOuterOvalPaint.strokeWidth = w * 0.13f
        mOuterOvalPaint2.strokeWidth = w * 0.07f

        // 背景大图片
        val options = BitmapFactory.Options()
        // A bounds-only decode reads the image size without allocating pixels, so mScale can make
        // the scaled panel w pixels wide.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(context.resources, R.mipmap.color_panel_bg, options)
        Log.e(TAG, "initBitmaps() - bg_circle ${options.outWidth}x${options.outHeight}")

        mScale = w / options.outWidth.toFloat()
        // With w = 700, mRadiusOuter is 350 and mRadiusInner 116, so the center dot has radius 58
        // and the ring starts at 120.
        mRadiusOuter = w / 2
        mRadiusInner = (mRadiusOuter / 3f).toInt()
        mColorOvalWidth = gap * 0.05f
        mColorOvalPaint.strokeWidth = mColorOvalWidth

        mBmBackground = scaleBitmap(R.mipmap.color_panel_bg, mScale)
        mBmThumb = scaleBitmap(R.mipmap.color_panel_thumb, mScale)

        // Fires once per load, after both the panel and thumb bitmaps are set.
        mListener?.onInitialized()

    }

    /**
     * 这样创建出来的位图太占内存，已弃用
     */
    @Deprecated("这样创建出来的位图太占内存，已弃用")
    private fun createColorWheelBitmap(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val colorCount = 12
        val colorAngleStep = 360 / 12
        val colors = IntArray(colorCount + 1)
        val hsv = floatArrayOf(0F, 1F, 1F)
        for (i in colors.indices) {
            // Hues step down by 30: i=0 gives 360, i=1 gives 330 and i=11 gives 30. Slot 12 is
            // then overwritten with colors[0], so the sweep closes on the same color.
            hsv[0] = (360 - i * colorAngleStep % 360).toFloat()
            colors[i] = Color.HSVToColor(hsv)
        }
        colors[colorCount] = colors[0]

        val sweepGradient = SweepGradient(width / 2f, height / 2f, colors, null)
        // Fades from opaque white at the center to transparent at the edge and is drawn over the
        // sweep, so colors grow more saturated outward.
        val radialGradient = RadialGradient(
                width / 2f,
                height / 2f,
                Math.min(width, height) / 2f,
                0xFFFFFFFF.toInt(),
                0,
                Shader.TileMode.CLAMP
        )
        val composeShader = ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = composeShader
        }
        val canvas = Canvas(bitmap)
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint)

        return bitmap
    }

    /**
     * Computes the HSV color from the angle and the distance of the point to the view center.
     */
    private fun getColorAtPoint(eventX: Float, eventY: Float): Int {
        val cx = mWidth / 2.0
        val cy = mHeight / 2.0
        val x = eventX - cx
        val y = eventY - cy
        val d = sqrt(x * x + y * y)
        val hsv = floatArrayOf(0F, 0F, 1F)
        // A point right of the center gives atan2 180 and hue 360; a point left of it gives atan2
        // 0 and hue 180.
        val angle = atan2(y, -x) / Math.PI * 180
        hsv[0] = angle.toFloat() + 180
        // Saturation grows linearly with distance, clamped to 0..1, and reaches 1 at 0.9 of
        // mRadiusInner; value stays 1.
        hsv[1] = max(0F, min(1F, (d / (mRadiusInner * 0.9)).toFloat()))
        return Color.HSVToColor(hsv)
    }

    /**
     * Get the [x,y] in this PaletteView, by the specific color's HSV(h).
     */
    fun getColorPosition(color: Int): IntArray {
        val hsv = floatArrayOf(0F, 0F, 1F)
        Color.colorToHSV(color, hsv)
        // Negating the hue places larger hues counterclockwise on screen, and saturation scales
        // the distance up to mRadiusInner. Pure red (hue 0, saturation 1) maps to (cx +
        // mRadiusInner, cy) in view coordinates.
        val radian = Math.toRadians(-hsv[0].toDouble()).toFloat()
        val cx = mWidth / 2.0
        val cy = mHeight / 2.0
        val distance = hsv[1] * mRadiusInner
        val x = (cx + cos(radian.toDouble()) * distance).toFloat().toInt()
        val y = (cy + sin(radian.toDouble()) * distance).toFloat().toInt()
        return intArrayOf(x, y)
    }

    private fun isInColorArea(x: Float, y: Float): Boolean {
        val distance = abs(Math.sqrt((x - mWidth / 2.0).pow(2.0) + (y - mHeight / 2.0).pow(2.0)))
        // Strictly inside counts, so a point at exactly 0.96 of the outer radius is snapped onto
        // the circle.
        return distance < mRadiusOuter * RADIUS_SCALE
    }

    private fun isInCenter(x: Float, y: Float): Boolean {
        val distance = abs(Math.sqrt((x - mWidth / 2.0).pow(2.0) + (y - mHeight / 2.0).pow(2.0)))
        return distance <= mRadiusInner * 0.5
    }

    private fun isInRingArea(x: Float, y: Float): Boolean {
        val distance = Math.sqrt(((x - mWidth / 2f) * (x - mWidth / 2f) + (y - mHeight / 2f) * (y - mHeight / 2f)).toDouble()).toInt()
        // The distance is truncated to int and both ends are inclusive: with mRadiusInner 116 and
        // mRadiusOuter 350, distances 120 through 350 count.
        return distance in (mRadiusInner * 1.04).toInt()..mRadiusOuter
    }

    /**
     * 获取两点之间连线的角度
     */
    private fun getDegrees(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val x = x2 - x1
        val y = y2 - y1
        // 求出斜边长度 及cos(a)的值
        val hypotenuse = sqrt(x * x + y * y)
        // At the exact center the hypotenuse is 0, so cosA and the result are NaN; every angle
        // comparison in getArea then fails, giving -1.
        val cosA = x / hypotenuse

        // 求除弧度
        var a = acos(cosA.toDouble()).toFloat()
        // 将弧度转换为角度
        // 当y小于0时 用圆周的2π减去 所求的弧度
        if (y < 0) a = (2.0f * Math.PI - a).toFloat()
        // Truncates to whole degrees, so 359.7 becomes 359.
        a = (180.0f * a / Math.PI).toInt().toFloat()

        return a
    }

    // opts用来得到图片的原始尺寸，以便进行缩放处理
    // degrees=0 不需要旋转
    private fun scaleBitmap(resId: Int, scale: Float, rotateDegrees: Float = 0.0f): Bitmap? {

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeResource(resources, resId, opts)
        var bitmap = BitmapFactory.decodeResource(resources, resId)
        // The size comes from the bounds-only decode. With filtering off, scaled pixels are not
        // blended with their neighbors, so getPixel returns colors taken from the source image.
        bitmap = Bitmap.createScaledBitmap(bitmap, (opts.outWidth * scale).toInt(), (opts.outHeight * scale).toInt(), false)
        // Only positive angles rotate; the default 0 and negative values leave the scaled bitmap
        // as is.
        if (rotateDegrees > 0f) bitmap = rotateBitmap(bitmap, rotateDegrees)

        return bitmap

    }

    private fun rotateBitmap(origin: Bitmap?, degrees: Float): Bitmap? {
        if (origin == null) {
            return null
        }
        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.setRotate(degrees)
        // The new bitmap is sized to the bounds of the rotated image.
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        if (newBM == origin) {
            return origin
        }
        return newBM
    }

    fun reset() {
    }

}
