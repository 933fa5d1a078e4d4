/*
 * Lets the user build a custom dynamic scene. The user checks a slot in a ten-slot color grid,
 * then picks a palette color, which fills that slot. A seek bar sets the brightness and a radio
 * group sets the style. Tapping OK collects the non-empty slots and asks for a name, then stores a
 * SceneEntity in SceneDB, broadcasts ACTION_UPDATE_MODE_LIST and closes. Listeners write into
 * currentColor, currentBrightness, mScene.style and the adapter's slot list. save reads these
 * values.
 */
package com.telvitor.light_zhuoye.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvitor.light_zhuoye.R
import com.telvitor.light_zhuoye.constants.Actions
import com.telvitor.light_zhuoye.db.SceneDB
import com.telvitor.light_zhuoye.dialog.InputDialog
import com.telvitor.light_zhuoye.entity.SceneEntity
import com.telvitor.light_zhuoye.util.ToastNoRepeatUtil
import com.telvitor.light_zhuoye.view.PaletteView

class ModeAddActivity2 : BaseActivity() {
    private val TAG = ModeAddActivity2::class.java.simpleName
    /**
     * Assigned in initView. doColor writes through it.
     */
    private lateinit var mColorAdapter: ColorAdapter
    /**
     * 当前颜色
     */
    private var currentColor: Int = 0

    /**
     * 当前亮度
     */
    private var currentBrightness = 100
    /**
     * 场景
     */
    private val mScene = SceneEntity()
    private var mTvBrightnessPercent:TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_add2)
        initView()
    }
    // 显示颜色
    private fun doColor(color: Int) {
        // Keeps the color and paints it into whichever grid slot is currently checked.
        currentColor = color
        mColorAdapter.updateColor(color)
    }
    private fun initView() {
        val colorPickerView = findViewById<PaletteView>(R.id.mode_add_color_picker)
        val seekBarBrightness = findViewById<SeekBar>(R.id.mode_add_seek_bar_brightness)
        mTvBrightnessPercent = findViewById<TextView>(R.id.mode_add_tv_brightness_percent)
        // The progress and label are set together, so the text matches currentBrightness before
        // the user touches the bar.
        seekBarBrightness.progress = 100
        mTvBrightnessPercent!!.text = "100%"
        findViewById<View>(R.id.mode_add_tv_cancel).setOnClickListener(onClickListener)
        findViewById<View>(R.id.mode_add_tv_ok).setOnClickListener(onClickListener)
        colorPickerView.setListener(object : PaletteView.Listener {
            override fun onColorChanged(paletteView: PaletteView, color: Int, fromTouch: Boolean) {
                // Reacts to every color change, whether or not it came from touch.
                doColor(color)
            }

            override fun onInitialized() {

            }

            override fun onUp(paletteView: PaletteView, color: Int) {

            }
        })
        seekBarBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                currentBrightness = progress
                mTvBrightnessPercent!!.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        val customSceneRgStyle = findViewById<RadioGroup>(R.id.custom_scene_rg_style)
        customSceneRgStyle.setOnCheckedChangeListener(mOnCheckedChangeListener)
        mColorAdapter = ColorAdapter()
        // Five columns for ten slots gives two rows.
        findViewById<RecyclerView>(R.id.modeColorGridView).layoutManager = GridLayoutManager(this@ModeAddActivity2, 5)
        findViewById<RecyclerView>(R.id.modeColorGridView).adapter = mColorAdapter
    }
    /**
     * 长按颜色按钮 - 长按时 背景色 透明
     */
    private val mOnLongClickListener = View.OnLongClickListener { v ->
        when (v.id) {
            R.id.color_radio0, R.id.color_radio1, R.id.color_radio2, R.id.color_radio3, R.id.color_radio4 -> {
                v.background = ColorDrawable()
                v.tag = 0
            }
            else -> {
            }
        }
        true
    }
    /**
     * 切换模式
     */
    private val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        when (group.id) {
            // Maps the radio buttons to styles 0, 1 and 2. If none fires, style keeps the
            // SceneEntity default.
            R.id.custom_scene_rg_style -> when (checkedId) {
                R.id.radio_gradient -> mScene.style = 0
                R.id.radio_jump -> mScene.style = 1
                R.id.radio_strobe -> mScene.style = 2
                else->{}
            }
            else->{}
        }
    }
    private val onClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.mode_add_tv_cancel -> finish()
            R.id.mode_add_tv_ok -> save()
        }
    }
    /**
     * Reads the slots when OK is tapped. That snapshot is what insertDatabase stores.
     */
    private fun save() {
        val colorArr = mColorAdapter.colorArray
        // If every slot is empty (color 0), it shows a toast and never opens the name dialog.
        if (colorArr.size() == 0) {
            ToastNoRepeatUtil.show(this@ModeAddActivity2, R.string.mode_no_color_selected)
            return
        }
        InputDialog(this@ModeAddActivity2)
            .setCustomTitle(R.string.mode_name)
            .setHintText(R.string.mode_name_limit)
            .setMessage(R.string.mode_text_custom)
            .setListener(object : InputDialog.Listener {
                override fun ok(dialog: InputDialog, text: String) {
                    // An empty name shows a toast and leaves the dialog open.
                    if (text.isEmpty()) {
                        ToastNoRepeatUtil.show(this@ModeAddActivity2, R.string.name_can_not_be_null)
                    } else {
                        dialog.dismiss()
                        // The row is inserted before the broadcast, so a receiver that reloads the
                        // mode list can see the new scene.
                        insertDatabase(colorArr, text)
                        LocalBroadcastManager.getInstance(this@ModeAddActivity2)
                            .sendBroadcast(Intent(Actions.ACTION_UPDATE_MODE_LIST))
                        finish()
                    }
                }

                override fun cancel(dialog: InputDialog) {

                }
            })
            .show()
    }
    private fun insertDatabase(colorArr: SparseArray<Any>, text: String) {
        mScene.name = text
        mScene.bright = currentBrightness
        mScene.color = currentColor
        // Every custom scene gets scene_id 15 and speedProgress 100.
        mScene.scene_id = 15
        mScene.speedProgress = 100
        mScene.colorArray = colorArr
        // The database helper is opened for this one insert and closed right after.
        val sceneDB = SceneDB(this)
        sceneDB.insert(mScene)
        sceneDB.close()
    }
    private class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val boxModeColor: CheckBox = view.findViewById(R.id.boxModeColor)
    }

    /**
     * Holds ten color slots, all empty (0) at first. checkedPos marks the slot that updateColor
     * writes to, and it starts at slot 0.
     */
    private inner class ColorAdapter : RecyclerView.Adapter<MyHolder>() {
        val colorList = ArrayList<ColorItem>()
        var checkedPos = 0
        init {
            for (i in 0..9) {
                colorList.add(ColorItem())
            }
        }
        /**
         * Builds a new SparseArray on each read, keyed by slot index, so gaps are kept. For
         * example, if slots 0 and 3 are set, the keys are 0 and 3. DataNew.mkDynamicMode walks the
         * array by position, so the frame's color count equals the number of non-empty slots.
         */
        val colorArray: SparseArray<Any>
            get() {
                val colors = SparseArray<Any>()
                var i = 0
                val size = colorList.size
                while (i < size) {
                    val color = colorList[i].color
                    // A color of exactly 0 counts as an empty slot and is left out.
                    if (color != 0) {
                        Log.e(TAG, String.format("getColorArray() - 颜色%s", String.format("%d[#%08x]", i, color)))
                        colors.put(i, color)
                    }
                    ++i
                }
                return colors
            }
        // 为选中位置设置颜色
        fun updateColor(color: Int) {
            val cl = colorList[checkedPos]
            cl.color = color
            // Rebinds every slot so the swatch redraws with the new color.
            notifyDataSetChanged()
        }
        override fun getItemCount(): Int {
            return colorList.size // 10个颜色
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mode_color_grid, null)
            return MyHolder(view)
        }
        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            val cl = colorList[position]
            // mutate gives this swatch its own drawable state. Without it, setColor could change
            // every swatch that shares the resource.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.circle_color, null)!!.mutate() as GradientDrawable
            drawable.setColor(cl.color)
            holder.boxModeColor.background = drawable
            // Only the checkedPos slot shows as checked.
            holder.boxModeColor.isChecked = position == checkedPos
            // 点击选中
            holder.boxModeColor.setOnClickListener {
                // The captured position stays valid because the list is never reordered.
                checkedPos = position
                notifyDataSetChanged()
            }
            // 长按取消
            holder.boxModeColor.setOnLongClickListener {
                // Clearing a slot to 0 removes it from colorArray and from the saved scene.
                cl.color = 0
                notifyDataSetChanged()
                true
            }
        }
    }
    /**
     * A color of 0 means the slot is empty.
     */
    private class ColorItem(var color: Int = 0) {}
}
