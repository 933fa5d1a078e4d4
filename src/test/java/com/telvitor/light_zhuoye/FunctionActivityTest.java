/*
 * Robolectric tests that drive FunctionActivity from the main screen's tiles and check what
 * reaches the old and new lights' GATT connections. Each test builds MainActivity through Host,
 * clicks a tile and starts FunctionActivity from the intent that click produced. It then lays the
 * window out and works the colour, mode and record tabs with clicks and synthetic touches.
 * Host.idle runs pending main-looper work after each step, and writes that come later from other
 * threads are polled for in short sleeps.
 */
package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioRecord;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.db.SceneDB;
import com.telvitor.light_zhuoye.dialog.InputDialog;
import com.telvitor.light_zhuoye.entity.SceneEntity;
import com.telvitor.light_zhuoye.ui.FunctionActivity;
import com.telvitor.light_zhuoye.ui.ModeAddActivity2;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.SharedPreferenceUtil;
import com.telvitor.light_zhuoye.view.PaletteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest {

    /**
     * ARGB colours the palette wheel is expected to give at the angles touchPalette uses; SPRING
     * is 00FF7F.
     */
    private static final int RED = 0xFFFF0000;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int SPRING = 0xFF00FF7F;
    private static final int BLUE = 0xFF0000FF;

    /**
     * Set by open() and read by build() and assertSent, so every test calls open() first.
     */
    private MainActivity main;
    private BluetoothGatt oldGatt;
    private BluetoothGatt newGatt;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the stored lights Host sets up.
        Host.twoStoredLights();
    }

    @Test
    public void tilesOpenTheirTabAndRadioButtonsSwitchTabs() throws Exception {
        FunctionActivity activity = open(R.id.main_lay_color);
        RadioGroup group = activity.findViewById(R.id.function_rgroup_top);
        assertEquals(R.id.function_rbtn_color, group.getCheckedRadioButtonId());
        assertTrue(activity.findViewById(R.id.color_color_picker).isShown());
        // tab() opens a further FunctionActivity from the same main screen just to read which
        // radio button that tile checks.
        assertEquals(R.id.function_rbtn_record, tab(R.id.main_lay_record).getCheckedRadioButtonId());
        assertEquals(R.id.function_rbtn_mode, tab(R.id.main_lay_mode).getCheckedRadioButtonId());

        activity.findViewById(R.id.function_rbtn_mode).performClick();
        // Host.idle runs pending main-looper work before the visibility checks.
        Host.idle();
        assertTrue(activity.findViewById(R.id.mode_grid_view_mode).isShown());
        assertFalse(activity.findViewById(R.id.color_color_picker).isShown());
        activity.findViewById(R.id.function_rbtn_record).performClick();
        Host.idle();
        assertTrue(activity.findViewById(R.id.record_tbtn_on_off).isShown());
        assertFalse(activity.findViewById(R.id.mode_grid_view_mode).isShown());
        activity.findViewById(R.id.function_rbtn_color).performClick();
        Host.idle();
        assertTrue(activity.findViewById(R.id.color_color_picker).isShown());
        assertFalse(activity.findViewById(R.id.record_tbtn_on_off).isShown());
    }

    @Test
    public void modeTabSendsScenesStoresBarsAndDeletesCustomScenes() throws Exception {
        // A custom scene is stored before the tab opens: three colours plus key 10 holding -1 (all
        // bits set), style 1 and speed progress 100.
        SceneEntity party = new SceneEntity("Party");
        SparseArray<Object> colors = new SparseArray<>();
        colors.put(0, RED);
        colors.put(1, 0xFF00FF00);
        colors.put(2, BLUE);
        colors.put(10, -1);
        party.setColorArray(colors);
        party.setStyle(1);
        party.setSpeedProgress(100);
        SceneDB db = new SceneDB(RuntimeEnvironment.getApplication());
        db.insert(party);
        db.close();
        FunctionActivity activity = open(R.id.main_lay_mode);
        GridView grid = activity.findViewById(R.id.mode_grid_view_mode);
        // The three fixed scenes, then the custom one, then an unnamed last item.
        assertEquals(Arrays.asList("White", "Flash", "Breath", "Party", ""), names(grid));
        View brightnessBar = activity.findViewById(R.id.mode_lay_brightness);
        View speedBar = activity.findViewById(R.id.mode_lay_speed);

        // White shows only the brightness bar; Flash and Breath show only the speed bar.
        tap(grid, 0);
        assertTrue(brightnessBar.isShown());
        assertFalse(speedBar.isShown());
        assertSent("B806010000", "0B0406010000");
        layout(activity);
        drag(activity.findViewById(R.id.mode_seek_bar_brightness));
        assertSent("B806010E00", "0B0406010E00");
        // Dragging to the right end stores brightness 100 in the first fixed scene in the
        // database.
        assertEquals(100, fixedScenes().get(0).getBright());

        tap(grid, 1);
        assertTrue(speedBar.isShown());
        assertFalse(brightnessBar.isShown());
        assertSent("B807070201", "0B03080201");
        tap(grid, 2);
        assertSent("B807070001", "0B03080001");
        layout(activity);
        drag(activity.findViewById(R.id.mode_seek_bar_speed));
        assertSent("B80707000A", "0B0308000A");
        assertEquals(100, fixedScenes().get(2).getSpeedProgress());

        // The custom scene's packets go out 50 ms apart, after the tap has returned.
        List<String> sent = Host.sent(Host.NEW, BluetoothUtil.UUID_1000_1001);
        // sent was copied before this click, so the equality right after it shows nothing reaches
        // the new light during the click itself.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        assertEquals(sent, Host.sent(Host.NEW, BluetoothUtil.UUID_1000_1001));
        Host.idle();
        assertEquals("B80704010AFF000000FF000000FFFFFFFF", Host.written(oldGatt));
        sent.addAll(Arrays.asList("0B140704010AFF00000000FF00000000FF000000", "00FF"));
        // Polls up to 50 × 20 ms, about one second, for the two packets to arrive.
        for (int i = 0; i < 50 && !sent.equals(Host.sent(Host.NEW, BluetoothUtil.UUID_1000_1001)); i++) {
            Thread.sleep(20);
        }
        assertEquals(sent, Host.sent(Host.NEW, BluetoothUtil.UUID_1000_1001));

        // A long click shows the delete buttons; the fixed White item keeps its button GONE, and
        // deleting the custom item removes it from both the grid and the database.
        grid.getChildAt(3).performLongClick();
        layout(activity);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.item_scene_btn_delete).getVisibility());
        grid.getChildAt(3).findViewById(R.id.item_scene_btn_delete).performClick();
        layout(activity);
        assertEquals(Arrays.asList("White", "Flash", "Breath", ""), names(grid));
        db = new SceneDB(RuntimeEnvironment.getApplication());
        assertTrue(db.selectCustomScene().isEmpty());
        db.close();
    }

    @Test
    public void addItemStoresANamedCustomSceneAndTheGridShowsIt() throws Exception {
        FunctionActivity activity = open(R.id.main_lay_mode);
        GridView grid = activity.findViewById(R.id.mode_grid_view_mode);
        // With no custom scene stored, position 3 is the unnamed last item, and tapping it starts
        // ModeAddActivity2.
        tap(grid, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModeAddActivity2.class.getName(), intent.getComponent().getClassName());
        ModeAddActivity2 add = Robolectric.buildActivity(ModeAddActivity2.class, intent).setup().get();
        layout(add);
        add.findViewById(R.id.mode_add_tv_ok).performClick();
        // Pressing OK before any colour is picked shows the no-colour toast.
        assertEquals(add.getString(R.string.mode_no_color_selected), ShadowToast.getTextOfLatestToast());

        PaletteView palette = add.findViewById(R.id.mode_add_color_picker);
        RecyclerView slots = add.findViewById(R.id.modeColorGridView);
        // The expected result of these picks and slot clicks is RED in slot 0 and SPRING in slot
        // 2, and the stored array holds only those two keys.
        touchPalette(palette, 15);
        slot(slots, 2).performClick();
        touchPalette(palette, 165);
        slot(slots, 1).performClick();
        touchPalette(palette, 75);
        slot(slots, 1).performLongClick();
        layout(add);
        assertEquals(RED, ((GradientDrawable) slot(slots, 0).getBackground()).getColor().getDefaultColor());
        assertEquals(SPRING, ((GradientDrawable) slot(slots, 2).getBackground()).getColor().getDefaultColor());
        add.findViewById(R.id.radio_jump).performClick();
        add.findViewById(R.id.mode_add_tv_ok).performClick();

        // An empty name is refused with a toast and the dialog stays open; a non-empty name closes
        // it and finishes ModeAddActivity2.
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edt_input);
        name.setText("");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(add.getString(R.string.name_can_not_be_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name.setText("Party");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(add.isFinishing());

        SceneDB db = new SceneDB(activity);
        List<SceneEntity> custom = db.selectCustomScene();
        db.close();
        assertEquals(1, custom.size());
        SceneEntity scene = custom.get(0);
        assertEquals("Party", scene.getName());
        assertEquals(15, scene.getScene_id());
        assertEquals(1, scene.getStyle());
        // SparseArray prints as {key=value, ...}, and the colours concatenate as signed decimal
        // ints.
        assertEquals("{0=" + RED + ", 2=" + SPRING + "}", scene.getColorArray().toString());
        // Idling and a new layout let the mode grid show the stored scene once the add screen has
        // finished.
        Host.idle();
        layout(activity);
        assertEquals(Arrays.asList("White", "Flash", "Breath", "Party", ""), names(grid));
    }

    @Test
    public void colourTabSendsPaletteAndBrightnessAndKeepsFourRecentColours() throws Exception {
        FunctionActivity activity = open(R.id.main_lay_color);
        PaletteView palette = activity.findViewById(R.id.color_color_picker);
        SharedPreferenceUtil sp = new SharedPreferenceUtil(activity);
        // A palette touch sends the colour with the current brightness to both lights and stores
        // the colour in SharedPreferenceUtil.
        touchPalette(palette, 15);
        assertSent("B801FF00000E0A", "0B0501FF00000E");
        assertEquals(RED, sp.getColorValue());

        // The recent row holds four colours, newest first, and a repeat moves to the front: after
        // red, yellow, spring, blue and yellow again it reads YELLOW, BLUE, SPRING, RED.
        touchPalette(palette, 75);
        touchPalette(palette, 165);
        touchPalette(palette, 255);
        touchPalette(palette, 75);
        assertSent("B801FFFF000E0A", "0B0501FFFF000E");
        assertEquals(Arrays.toString(new int[]{YELLOW, BLUE, SPRING, RED}), swatches(activity));

        SeekBar bar = activity.findViewById(R.id.color_seek_bar_brightness);
        // Pressing left of the bar sends brightness 0 at once, but the stored brightness stays 100
        // until the finger lifts.
        touch(bar, MotionEvent.ACTION_DOWN, -100, bar.getHeight() / 2f);
        assertSent("B801FFFF00000A", "0B0501FFFF0000");
        assertEquals(100, sp.getColorBrightness());
        touch(bar, MotionEvent.ACTION_UP, -100, bar.getHeight() / 2f);
        assertEquals(0, sp.getColorBrightness());

        // Clicking the fourth swatch sends its colour, RED, and stores it as the current colour;
        // touching red twice more leaves a single RED at the front.
        activity.findViewById(R.id.color_circular_last_4).performClick();
        assertSent("B801FF0000000A", "0B0501FF000000");
        assertEquals(RED, sp.getColorValue());
        touchPalette(palette, 15);
        touchPalette(palette, 15);
        assertEquals(Arrays.toString(new int[]{RED, YELLOW, BLUE, SPRING}), swatches(activity));

        // Opened again, the tab sends the stored colour with the brightness to both lights.
        drag((SeekBar) build(R.id.main_lay_color).findViewById(R.id.color_seek_bar_brightness));
        assertSent("B801FF00000E0A", "0B0501FF00000E");
    }

    /**
     * The Microphone shadow below lets AudioRecord start and fills every read with the same sample
     * byte.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void recordTabTurnsMicrophoneLevelsIntoMusicFrames() throws Exception {
        FunctionActivity activity = open(R.id.main_lay_record);
        ToggleButton toggle = activity.findViewById(R.id.record_tbtn_on_off);
        // Without RECORD_AUDIO the toggle ends up off and the permission dialog appears.
        toggle.performClick();
        Host.idle();
        assertFalse(toggle.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_request_record_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Turned off at once, before the recording thread has begun: nothing is recorded.
        toggle.performClick();
        toggle.performClick();
        // The 300 ms wait gives a recording thread time to send something, had one started.
        Thread.sleep(300);
        assertFalse(Host.written(newGatt).startsWith("0B05"));
        toggle.performClick();
        assertTrue(toggle.isChecked());
        // Polls up to 100 × 20 ms, about two seconds, for the new light's first music frame.
        for (int i = 0; i < 100 && !Host.written(newGatt).startsWith("0B05"); i++) {
            Thread.sleep(20);
        }
        // The new light's frame equals DataNew.getMusicData(0, 3, 7) as pinned in FrameRulesTest.
        assertEquals("B801FF00000C09", Host.written(oldGatt));
        assertEquals("0B0501FA00000C", Host.written(newGatt));

        // The recording thread hands the chunk to the view just after it sends.
        View visualizer = activity.findViewById(R.id.record_visualizerView);
        ShadowCanvas drawn = null;
        // Redraws into a fresh canvas until lines are recorded, up to 50 tries 20 ms apart, the
        // first one at once.
        for (int i = 0; i < 50 && (drawn == null || drawn.getLinePaintHistoryCount() == 0); i++) {
            Thread.sleep(i == 0 ? 0 : 20);
            Canvas canvas = new Canvas(Bitmap.createBitmap(visualizer.getWidth(), visualizer.getHeight(), Bitmap.Config.ARGB_8888));
            visualizer.draw(canvas);
            drawn = shadowOf(canvas);
        }
        // 511 lines for the chunk. The first starts at a quarter of the height, which is where
        // VisualizerView puts sample 64, the value the Microphone's bytes become after
        // RecordFragment's shift.
        assertEquals(511, drawn.getLinePaintHistoryCount());
        assertEquals(visualizer.getHeight() / 4f, drawn.getDrawnLine(0).startY, 0.01f);

        // A music-start broadcast turns recording off.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Actions.ACTION_MUSIC_START));
        Host.idle();
        assertFalse(toggle.isChecked());
    }

    /**
     * Robolectric's ShadowAudioRecord gives 22050 bytes as the minimum buffer for 44100 Hz 16-bit
     * stereo (it leaves out the channel count), which AudioRecord then refuses as not a whole
     * number of 4-byte frames. This microphone counts the channels, and every sample it records has
     * the high byte 0xC0: 64 after RecordFragment's shift, level 06.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // For 44100 Hz stereo: 2 × 2 × 11025 = 44100 bytes, a whole number of 4-byte frames.
            return 2 * channelCount * (sampleRate / 4);
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            Arrays.fill(data, offset, offset + size, (byte) 0xC0);
            try {
                // Each read takes about 20 ms, which paces the recording thread; an interrupt
                // during the wait reports 0 bytes read.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
            return size;
        }
    }

    /**
     * Starts the main screen, connects both lights, checks their slots and opens FunctionActivity
     * from the tile.
     */
    private FunctionActivity open(int tile) throws Exception {
        // Keeps main and both gatts in fields for build() and assertSent.
        main = Host.mainWithCheckedLights();
        oldGatt = Host.gatt(Host.OLD);
        newGatt = Host.gatt(Host.NEW);
        return (FunctionActivity) build(tile);
    }

    private Activity build(int tile) {
        main.findViewById(tile).performClick();
        // Under Robolectric the tile's click only records the intent; the test builds
        // FunctionActivity from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        FunctionActivity activity = Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    private RadioGroup tab(int tile) {
        return build(tile).findViewById(R.id.function_rgroup_top);
    }

    /**
     * Lays the window out at screen size and draws it once (PaletteView builds its wheel on its
     * first draw).
     */
    private static void layout(Activity activity) {
        // Idles first so posted work has run before the measure.
        Host.idle();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        decor.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    private static void tap(GridView grid, int position) {
        // Clicks through the adapter view, which needs the child at that position to be laid out,
        // then idles.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Host.idle();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Reads only the children currently laid out, so the grid has to be laid out and show
        // every item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_scene_tv_name)).getText().toString());
        }
        return names;
    }

    private static List<SceneEntity> fixedScenes() {
        // Opens and closes its own SceneDB, so each call reads what is stored at that moment.
        SceneDB db = new SceneDB(RuntimeEnvironment.getApplication());
        List<SceneEntity> scenes = db.selectFixedScene();
        db.close();
        return scenes;
    }

    /**
     * Drags the seek bar from its middle past its right end (100) and lets go.
     */
    private static void drag(SeekBar bar) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 100, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() + 100, y);
    }

    private static String swatches(Activity activity) {
        int[] ids = {R.id.color_circular_last_1, R.id.color_circular_last_2,
                R.id.color_circular_last_3, R.id.color_circular_last_4};
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each swatch must hold a ColorDrawable, or the cast fails.
            shown[i] = ((ColorDrawable) ((ImageView) activity.findViewById(ids[i])).getDrawable()).getColor();
        }
        return Arrays.toString(shown);
    }

    /**
     * Touches the palette's colour ring at the given angle (0 right, 90 down) and lifts. The
     * placeholder wheel (mipmap color_panel_bg) has twelve 30-degree sectors clockwise from 3
     * o'clock: 15 degrees is red, 75 yellow, 165 00FF7F, 255 blue.
     */
    private static void touchPalette(PaletteView palette, int degrees) {
        // For a 1000 × 800 view the radius is min(700, 800) / 2 × 0.7 = 245 px from the centre.
        // Screen y grows downward, so 90 degrees points straight down.
        float radius = Math.min(palette.getWidth() * 0.7f, palette.getHeight()) / 2 * 0.7f;
        float x = palette.getWidth() / 2f + radius * (float) Math.cos(Math.toRadians(degrees));
        float y = palette.getHeight() / 2f + radius * (float) Math.sin(Math.toRadians(degrees));
        touch(palette, MotionEvent.ACTION_DOWN, x, y);
        touch(palette, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and up share time 0; each event is recycled after dispatch and the looper idled.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Host.idle();
    }

    private static View slot(RecyclerView slots, int position) {
        // findViewHolderForAdapterPosition returns null for a slot that is not laid out, so layout
        // has to run first.
        return slots.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.boxModeColor);
    }

    private void assertSent(String old, String news) {
        // Compares Host.written for each gatt with the expected hex, old light first.
        assertEquals(old, Host.written(oldGatt));
        assertEquals(news, Host.written(newGatt));
    }
}
