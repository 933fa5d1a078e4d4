/*
 * Robolectric tests of the main screen, driven through Host. Each test starts from the two stored
 * lights plus a third stored light, builds MainActivity, and then acts as the user or the lights
 * would. Slot clicks mark lights as checked in the BluetoothUtil singleton. Later commands are
 * checked in two ways: by the last bytes written to each shadow GATT, or by the "send:" lines
 * BluetoothUtil logs. Host.connect returns only after a light's handshake has ended, so a write
 * seen afterwards comes from the test's own action. Delayed work in the app is reached by
 * advancing the main looper with idleFor, not by waiting.
 */
package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.ui.HelpActivity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runner gives each test a fresh Application, but the app's statics survive between tests, so
 * setUp clears them through Host.twoStoredLights.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OLD = Host.OLD;
    private static final String NEW = Host.NEW;
    /**
     * Stored at location 1, which the start test shows as the bottom slot; no test clicks that
     * slot, so this light stays unchecked.
     */
    private static final String UNCHECKED = "00:11:22:33:44:03";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.twoStoredLights();
        // Stored before the activity is built, so the startup read of the database sees all three
        // rows.
        Host.storeLight("Ble_Light", UNCHECKED, 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that startup posts to the main looper, such as opening the GATT
        // connections.
        Host.idle();
    }

    private ToggleButton slot(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only places with a stored row enable their slot: top, left and bottom are stored, right is
     * not. Each stored light gets exactly one GATT at start, whether or not it is checked.
     */
    @Test
    public void startEnablesStoredSlotsAndConnectsEveryStoredLight() {
        assertTrue(slot(R.id.main_tbtn_light_top).isEnabled());
        assertTrue(slot(R.id.main_tbtn_light_left).isEnabled());
        assertTrue(slot(R.id.main_tbtn_light_bottom).isEnabled());
        assertFalse(slot(R.id.main_tbtn_light_right).isEnabled());
        for (String mac : new String[]{OLD, NEW, UNCHECKED}) {
            assertEquals(mac, 1, shadowOf(Host.device(mac)).getBluetoothGatts().size());
        }
    }

    /**
     * Clicking top and then left gives the label "top,left". Clicking top again unchecks it,
     * removing it from both the label and BluetoothUtil's checked set.
     */
    @Test
    public void checkingSlotsSetsLabelAndCheckedLights() {
        TextView label = activity.findViewById(R.id.main_tv_selected_location);
        assertEquals(activity.getString(R.string.main_not_selected), label.getText().toString());
        slot(R.id.main_tbtn_light_top).performClick();
        slot(R.id.main_tbtn_light_left).performClick();
        assertEquals(activity.getString(R.string.main_location_selected) + "top,left", label.getText().toString());
        assertTrue(BluetoothUtil.getInstance().isChecked(OLD));
        assertTrue(BluetoothUtil.getInstance().isChecked(NEW));
        assertFalse(BluetoothUtil.getInstance().isChecked(UNCHECKED));
        slot(R.id.main_tbtn_light_top).performClick();
        assertEquals(activity.getString(R.string.main_location_selected) + "left", label.getText().toString());
        assertFalse(BluetoothUtil.getInstance().isChecked(OLD));
    }

    /**
     * All three lights are connected, but only top (OLD) and left (NEW) are checked. The old light
     * gets B8-prefixed frames and the new one 0B02-prefixed frames. A second press changes the
     * final byte from 00 to 01 in both.
     */
    @Test
    public void onOffGoesToCheckedLightsInTheirProtocol() throws Exception {
        BluetoothGatt oldGatt = Host.connect(OLD);
        BluetoothGatt newGatt = Host.connect(NEW);
        BluetoothGatt uncheckedGatt = Host.connect(UNCHECKED);
        slot(R.id.main_tbtn_light_top).performClick();
        slot(R.id.main_tbtn_light_left).performClick();
        activity.findViewById(R.id.main_tbtn_light_off).performClick();
        Host.idle();
        assertEquals("B80300", Host.written(oldGatt));
        assertEquals("0B020300", Host.written(newGatt));
        activity.findViewById(R.id.main_tbtn_light_off).performClick();
        assertEquals("B80301", Host.written(oldGatt));
        assertEquals("0B020301", Host.written(newGatt));
        // The unchecked light got nothing after its handshake.
        assertEquals("B80200", Host.written(uncheckedGatt));
    }

    /**
     * A long click on an enabled slot enters edit mode. Delete buttons then appear only for stored
     * places, so right stays gone.
     */
    @Test
    public void editModeDeletesLightsAndBackAsksToExit() {
        View deleteTop = activity.findViewById(R.id.main_btn_delete_top);
        assertEquals(View.GONE, deleteTop.getVisibility());
        slot(R.id.main_tbtn_light_left).performLongClick();
        Host.idle();
        assertEquals(View.VISIBLE, deleteTop.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_btn_delete_left).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_btn_delete_right).getVisibility());

        deleteTop.performClick();
        Host.idle();
        LightDB db = new LightDB(activity);
        assertFalse(db.isLightExists(OLD));
        db.close();
        assertFalse(slot(R.id.main_tbtn_light_top).isEnabled());
        assertEquals(View.GONE, deleteTop.getVisibility());
        // Deleting a light also closes its connection, not just its row and slot.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED,
                BluetoothUtil.getInstance().getBleService().getConnectionState(OLD));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.main_btn_delete_left).getVisibility());
        // No dialog has been shown yet in this test, so null proves that the first back press only
        // left edit mode.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Outside edit mode, back asks before exiting, and the positive button finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lightHandshakeAndPasswordReply() throws Exception {
        // Clears the log so that sent() sees only the frames written from here on.
        ShadowLog.clear();
        BluetoothGatt oldGatt = Host.connect(OLD);
        BluetoothGatt newGatt = Host.connect(NEW);
        assertEquals(Arrays.asList("B80404E324A869", "B80200"), Host.sent(OLD, BluetoothUtil.UUID_1000_1003));

        Host.notify(oldGatt, new byte[]{(byte) 0xB8, 0x02, 0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A});
        // Right after the notification the last write is still the handshake, so the password
        // reply is delayed rather than sent inside the callback.
        assertEquals("B80200", Host.written(oldGatt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The reply is B80305 followed by the five bytes after B80200 in the notification: 12 34
        // 56 78 9A gives B80305123456789A.
        assertEquals("B80305123456789A", Host.written(oldGatt));
        assertEquals("B80200", Host.written(newGatt));

        // Two notifications back to back are each answered with their own password.
        ShadowLog.clear();
        // Each notification here carries six bytes after B80200, and the replies keep only the
        // first five: 010203040506 is answered with B803050102030405.
        Host.notify(oldGatt, StringUtil.hexString2Bytes("B80200010203040506"),
                StringUtil.hexString2Bytes("B802000A0B0C0D0E0F"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("B803050102030405", "B8EEE8D2306F34CE"),
                Host.sent(OLD, BluetoothUtil.UUID_1000_1003));
    }

    @Test
    public void disconnectionAndConnectTimeoutAreBroadcast() throws Exception {
        List<String> actions = new ArrayList<>();
        // The receiver records each broadcast as the action's last part plus the MAC extra, so one
        // string checks both.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().replace("com.telvitor.light_zhuoye.constant.", "")
                        + " " + intent.getStringExtra("BROADCAST_MAC"));
            }
        }, new IntentFilter() {{
            addAction("com.telvitor.light_zhuoye.constant.ACTION_GATT_DISCONNECTED");
            addAction("com.telvitor.light_zhuoye.constant.ACTION_GATT_CONNECT_TIMEOUT");
        }});
        Host.connect(OLD);
        // OLD's GATT goes from connected to disconnected, which must produce exactly one
        // DISCONNECTED broadcast and nothing else yet.
        shadowOf(Host.device(OLD)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertEquals("[ACTION_GATT_DISCONNECTED " + OLD + "]", actions.toString());
        // NEW and UNCHECKED never answered the connection opened at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The check uses contains rather than equality, so other broadcasts during the five
        // seconds do not fail the test.
        assertTrue(actions.toString(), actions.contains("ACTION_GATT_CONNECT_TIMEOUT " + NEW));
        assertTrue(actions.toString(), actions.contains("ACTION_GATT_CONNECT_TIMEOUT " + UNCHECKED));
    }

    /**
     * Robolectric records the started intent instead of launching the activity, so the test builds
     * HelpActivity from it and clicks its back text.
     */
    @Test
    public void helpButtonOpensHelpWithAWayBack() {
        activity.findViewById(R.id.main_ibtn_help).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertNotNull(help.findViewById(R.id.help_tv_back));
        help.findViewById(R.id.help_tv_back).performClick();
        assertTrue(help.isFinishing());
    }
}
