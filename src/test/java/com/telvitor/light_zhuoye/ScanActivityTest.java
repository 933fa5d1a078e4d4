/*
 * Drives the Bluetooth scan screen end to end under Robolectric: each test opens the main screen,
 * taps its Bluetooth button and builds the scan screen from the intent that tap starts. Fake
 * lights are queued on the shadow LE scanner before a scan starts, and awaitScan blocks until the
 * screen's timer thread has started a scan, then runs what it posted to the main thread. The tests
 * then read or tap list rows, answer permission, enable and place dialogs, and check the stored
 * lights through LightDB and the main screen's light buttons. scanController is kept so tearDown
 * can stop the screen's scan timer.
 */
package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ble.ble.scan.LeScanner;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.dialog.LocationSelectDialog;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.ui.ScanActivity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.view.RefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The scan screen, opened from the main screen's Bluetooth button; Robolectric's LE scanner and
 * Bluetooth shadows play the lights.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Addresses of the fake lights; each one maps to a single shadow device through Host.device,
     * so the same address always means the same device.
     */
    private static final String CAR = "00:11:22:33:55:01";
    private static final String OLD = "00:11:22:33:55:02";
    private static final String STORED = "00:11:22:33:55:03";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by openScan and reused by a test that restarts the screen's lifecycle; tearDown stops it
     * so the timer thread does not outlive the test.
     */
    private ActivityController<ScanActivity> scanController;
    /**
     * Strictly increasing timestamp given to each queued ScanResult, so no two results share a
     * time.
     */
    private long stamp;

    @Before
    public void setUp() throws Exception {
        // Host is reset before the BLE service is provided, so every test starts from the same
        // host state.
        Host.reset();
        Host.provideBleService();
    }

    /**
     * Stops the screen's scan timer, which would otherwise go on scanning into the next test.
     */
    @After
    public void tearDown() {
        if (scanController != null) {
            scanController.pause().stop();
        }
    }

    /**
     * Expects only CAR and OLD to be listed: CAR is advertised twice but shows one row, and STORED
     * is left out although it advertises. Also left out are a hyphenated name with byte 6 of 0x05,
     * seven bytes of data, no scan record, and the name "Phone" with byte 6 of 0x06.
     */
    @Test
    public void scanListsOnlyNamedLightsOnceWithTheirSignal() throws Exception {
        grantLocation();
        Host.storeLight("Car-Light", STORED, 0);
        advertise(CAR, "Car-Light", -60, null);
        advertise(CAR, "Car-Light", -60, null);
        advertise(OLD, "Ble_Light", -88, maker(0x06));
        advertise("00:11:22:33:55:04", "Ble-Light", -50, maker(0x05));
        advertise("00:11:22:33:55:05", "Ble_Light", -50, new byte[]{1, 2, 3, 4, 5, 6, 6});
        advertise("00:11:22:33:55:06", "Ble_Light", -50, null);
        advertise("00:11:22:33:55:07", "Phone", -50, maker(0x06));
        advertise(STORED, "Car-Light", -50, null);
        // Opened only after every light is queued, because the shadow scanner hands its results
        // over when a scan starts.
        RefreshListView list = openScan(openMain()).findViewById(R.id.scan_lv_scan);
        awaitScan(null);
        Map<String, View> rows = rows(list);
        assertEquals(new HashSet<>(Arrays.asList(CAR, OLD)), rows.keySet());
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
        // Signal strength chooses the icon: -60 dBm gives the fifth icon and -88 dBm the first.
        assertEquals(R.mipmap.add_device_rssi_5, icon(rows.get(CAR)));
        assertEquals(R.mipmap.add_device_rssi_1, icon(rows.get(OLD)));
    }

    @Test
    public void pullDownClearsTheListAndScansAgain() throws Exception {
        grantLocation();
        advertise(CAR, "Car-Light", -60, null);
        ScanActivity scan = openScan(openMain());
        RefreshListView list = scan.findViewById(R.id.scan_lv_scan);
        ScanCallback first = awaitScan(null);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, rows(list).size());
        // Position 0 of the adapter is the pull-to-refresh header, and its first child is the text
        // that shows the refresh state.
        TextView indicator = (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);

        // A short pull from the first row springs back and is no tap on that row.
        pull(list, 60);
        // Half a second of main-looper time lets the spring-back animation finish before the
        // header height is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(shadowOf(Host.device(CAR)).getBluetoothGatts().isEmpty());
        // A header height of 0 means the indicator has collapsed again.
        assertEquals(0, indicator.getLayoutParams().height);

        // Queued before the long pull, so the scan started by the refresh also reports OLD.
        advertise(OLD, "Ble_Light", -70, maker(0x06));
        pull(list, 400);
        // The rows are cleared as soon as the pull is released, before the new scan reports
        // anything.
        assertEquals(0, rows(list).size());
        assertEquals(scan.getString(R.string.refresh_refreshing), indicator.getText().toString());
        assertTrue(indicator.getLayoutParams().height > 0);
        // Passing the first callback makes the wait hold out for a newly started scan.
        awaitScan(first);
        assertEquals(new HashSet<>(Arrays.asList(CAR, OLD)), rows(list).keySet());
        assertEquals(0, indicator.getLayoutParams().height);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusalCloses() throws Exception {
        grantLocation();
        MainActivity main = openMain();
        // Bluetooth is switched off only after the main screen is open, so only the scan screen
        // sees it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity scan = openScan(main);
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The test expects the enable request to use request code 233.
        assertEquals(233, request.requestCode);
        // Cancelling the enable request must finish the screen.
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void locationPermissionGoesThroughTheDispatcher() throws Exception {
        // Location is not granted here, so opening the screen asks for it.
        ScanActivity scan = openScan(openMain());
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Denied with no rationale to show: never ask again, the dialog leads to the app settings.
        int denied = PackageManager.PERMISSION_DENIED;
        // No rationale flag is set yet, so a double denial counts as "never ask again" and leads
        // to the settings dialog.
        scan.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{denied, denied});
        Host.idle();
        AlertDialog neverAsk = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.scan_tips_no_location_permission), message(neverAsk));
        click(neverAsk, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());

        // Shown again with a rationale: the rationale dialog comes first, its button asks again.
        for (String permission : LOCATION) {
            // Set on the package manager shadow for both location permissions.
            shadowOf(scan.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Stopping and starting the screen again makes it check the permission anew, now with the
        // rationale flag set.
        scanController.pause().stop().start().resume();
        Host.idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(neverAsk, rationale);
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        // A new request object shows the rationale's button asked for the permissions again.
        assertNotSame(asked, shadowOf(scan).getLastRequestedPermission());

        // Granted in the shadow application first, so the screen's own permission check passes
        // after the result comes in.
        grantLocation();
        int granted = PackageManager.PERMISSION_GRANTED;
        scan.onRequestPermissionsResult(0, LOCATION, new int[]{granted, granted});
        // A started scan is the proof that the granted result reached the scan code.
        awaitScan(null);
    }

    @Test
    public void tappedLightIsConnectedAndStoredAtTheChosenPlace() throws Exception {
        grantLocation();
        // Three lights are stored at places 0, 1 and 2, so the light placed later is the fourth
        // and fills the last free place.
        Host.storeLight("Ble_Light", "00:11:22:33:55:10", 0);
        Host.storeLight("Ble_Light", "00:11:22:33:55:11", 1);
        Host.storeLight("Ble_Light", "00:11:22:33:55:12", 2);
        advertise(CAR, "Car-Light", -60, null);
        advertise(OLD, "Ble_Light", -70, maker(0x06));
        MainActivity main = openMain();
        ScanActivity scan = openScan(main);
        RefreshListView list = scan.findViewById(R.id.scan_lv_scan);
        ScanCallback first = awaitScan(null);

        // Cancel lets go of a light that is not stored.
        tap(list, OLD);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
        // A connected GATT closes the progress dialog and opens the place dialog.
        Host.connect(OLD);
        assertFalse(connecting.isShowing());
        LocationSelectDialog places = (LocationSelectDialog) ShadowDialog.getLatestDialog();
        assertTrue(BluetoothUtil.getInstance().isDeviceConnected(OLD));
        // Cancel disconnects OLD, since it was never stored.
        places.findViewById(R.id.location_select_tv_cancel).performClick();
        Host.idle();
        assertFalse(places.isShowing());
        assertFalse(BluetoothUtil.getInstance().isDeviceConnected(OLD));

        tap(list, CAR);
        Host.connect(CAR);
        places = (LocationSelectDialog) ShadowDialog.getLatestDialog();
        View taken = places.findViewById(R.id.location_select_tv_location_exists);
        places.findViewById(R.id.location_select_tv_ok).performClick();
        // Pressing OK with no place chosen shows a toast and keeps the dialog open.
        assertEquals(scan.getString(R.string.scan_not_select_location), ShadowToast.getTextOfLatestToast());
        assertTrue(places.isShowing());
        RadioGroup group = places.findViewById(R.id.location_select_group);
        // Top already holds a stored light, so the "taken" note shows; right is free, so the note
        // hides.
        group.check(R.id.location_select_radio_top);
        assertEquals(View.VISIBLE, taken.getVisibility());
        group.check(R.id.location_select_radio_right);
        assertEquals(View.GONE, taken.getVisibility());
        places.findViewById(R.id.location_select_tv_ok).performClick();
        Host.idle();
        assertFalse(places.isShowing());
        LightDB db = new LightDB(scan);
        // The right place is read back as place 3; the test expects the light stored with type 1.
        LightEntity stored = db.selectLightByLocation(3);
        db.close();
        assertEquals(CAR, stored.getMac());
        assertEquals(1, stored.getType());
        // Four stored lights: the three from setup plus CAR.
        assertEquals(4, ((ListView) scan.findViewById(R.id.scan_lv_selected)).getCount());
        // Storing a light at the right place enables the main screen's right light button.
        assertTrue(main.findViewById(R.id.main_tbtn_light_right).isEnabled());

        // The stored light is connected again after it drops out.
        BluetoothGatt gatt = Host.gatt(CAR);
        // A disconnect reported for the stored light must start a new GATT connection, seen as a
        // different gatt object.
        shadowOf(Host.device(CAR)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertNotSame(gatt, Host.gatt(CAR));

        // With four stored lights a fifth is refused.
        awaitScan(first);
        gatt = Host.gatt(OLD);
        tap(list, OLD);
        assertEquals(scan.getString(R.string.scan_light_has_4), ShadowToast.getTextOfLatestToast());
        // No new dialog opens, and the unchanged gatt shows no connection was tried.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(gatt, Host.gatt(OLD));
    }

    @Test
    public void storedListConnectsDisconnectsAndMovesLights() throws Exception {
        grantLocation();
        String top = "00:11:22:33:55:20";
        String left = "00:11:22:33:55:21";
        // Place 0 is shown as top and place 2 as left, as the row assertions below check.
        Host.storeLight("Ble_Light", top, 0);
        Host.storeLight("Car-Light", left, 2);
        MainActivity main = openMain();
        ScanActivity scan = openScan(main);
        // Only the top light connects, so only its row's checkbox is checked.
        Host.connect(top);
        ListView selected = scan.findViewById(R.id.scan_lv_selected);
        View row = row(selected, 0);
        assertEquals("Ble_Light", text(row, R.id.item_selected_tv_name));
        assertEquals(scan.getString(R.string.scan_location_top), text(row, R.id.item_selected_btn_position));
        assertTrue(connected(row));
        assertEquals(scan.getString(R.string.scan_location_left), text(row(selected, 1), R.id.item_selected_btn_position));
        assertFalse(connected(row(selected, 1)));

        // The disconnect control drops the connection and unchecks the row.
        row.findViewById(R.id.item_selected_tv_disconnect).performClick();
        Host.idle();
        assertFalse(BluetoothUtil.getInstance().isDeviceConnected(top));
        assertFalse(connected(row(selected, 0)));

        BluetoothGatt gatt = Host.gatt(top);
        // This control reconnects the light, seen as a new gatt object; Host.connect then
        // completes the connection.
        row(selected, 0).findViewById(R.id.item_selected_left).performClick();
        Host.idle();
        assertNotSame(gatt, Host.gatt(top));
        Host.connect(top);
        assertTrue(connected(row(selected, 0)));

        // Moved onto the left light's place, which gives that light up.
        row(selected, 0).findViewById(R.id.item_selected_btn_position).performClick();
        Host.idle();
        LocationSelectDialog places = (LocationSelectDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = places.findViewById(R.id.location_select_group);
        group.check(R.id.location_select_radio_top);
        assertEquals(View.GONE, places.findViewById(R.id.location_select_tv_location_exists).getVisibility());
        group.check(R.id.location_select_radio_left);
        assertEquals(View.VISIBLE, places.findViewById(R.id.location_select_tv_location_exists).getVisibility());
        places.findViewById(R.id.location_select_tv_ok).performClick();
        Host.idle();
        assertEquals(1, selected.getCount());
        assertEquals(scan.getString(R.string.scan_location_left), text(row(selected, 0), R.id.item_selected_btn_position));
        // The main screen follows the move: left is enabled and top is disabled.
        assertTrue(main.findViewById(R.id.main_tbtn_light_left).isEnabled());
        assertFalse(main.findViewById(R.id.main_tbtn_light_top).isEnabled());

        // Moved onto its own place, it stays there, connected.
        row(selected, 0).findViewById(R.id.item_selected_btn_position).performClick();
        Host.idle();
        places = (LocationSelectDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) places.findViewById(R.id.location_select_group)).check(R.id.location_select_radio_left);
        places.findViewById(R.id.location_select_tv_ok).performClick();
        Host.idle();
        assertEquals(1, selected.getCount());
        assertTrue(BluetoothUtil.getInstance().isDeviceConnected(top));
    }

    private static MainActivity openMain() {
        // setup() takes the main screen through create, start and resume; the idle then runs
        // whatever those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    private ScanActivity openScan(MainActivity main) {
        // The Bluetooth button only starts the scan screen's intent; Robolectric does not launch
        // it, so the test builds the screen from that intent itself.
        main.findViewById(R.id.main_ibtn_ble).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        scanController = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        Host.idle();
        return scanController.get();
    }

    private static void grantLocation() {
        // Grants both coarse and fine location to the application, which covers every permission
        // check the tests reach.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * 8 bytes of manufacturer data with the given byte 6.
     */
    private static byte[] maker(int byte6) {
        // Example: maker(0x06) gives {1, 2, 3, 4, 5, 6, 6, 8}.
        return new byte[]{1, 2, 3, 4, 5, 6, (byte) byte6, 8};
    }

    /**
     * The light advertises (data: its first manufacturer data, or null for no scan record); the
     * scanner hands it over at every start of a scan.
     */
    private void advertise(String mac, String name, int rssi, byte[] data) {
        BluetoothDevice device = Host.device(mac);
        shadowOf(device).setName(name);
        ScanRecord record = null;
        if (data != null) {
            // Builds one advertising structure: a length byte, the manufacturer-specific type
            // 0xFF, two zero bytes read as the manufacturer id, then the data. For 8 data bytes
            // the array is 12 long and the length byte is 11, covering everything after it.
            byte[] ad = new byte[data.length + 4];
            ad[0] = (byte) (data.length + 3);
            ad[1] = (byte) 0xFF;
            System.arraycopy(data, 0, ad, 4, data.length);
            record = ScanRecord.parseFromBytes(ad);
        }
        scanner().addScanResult(new ScanResult(device, record, rssi, ++stamp));
    }

    /**
     * Waits (at most 2 s) until the scan timer's thread has started a scan other than previous and
     * handed over its results (LeScanner.startScan holds LeScanner's lock meanwhile), then runs
     * what it posted to the main thread.
     */
    private static ScanCallback awaitScan(ScanCallback previous) throws InterruptedException {
        // 100 polls of 20 ms give the 2-second limit.
        for (int i = 0; i < 100; i++) {
            ScanCallback started = null;
            // Taking LeScanner's class lock keeps the callbacks from being read while startScan is
            // still handing over results.
            synchronized (LeScanner.class) {
                Set<ScanCallback> callbacks = scanner().getScanCallbacks();
                // Any started scan counts unless its callback is the previous one.
                if (!callbacks.isEmpty() && !callbacks.contains(previous)) {
                    started = callbacks.iterator().next();
                }
            }
            if (started != null) {
                // Runs on the main looper what the scan thread posted, such as new rows.
                Host.idle();
                return started;
            }
            Thread.sleep(20);
        }
        fail("no new scan");
        return null;
    }

    /**
     * The scan list's rows as the list shows them, by address; each row's item is its light.
     */
    private static Map<String, View> rows(ListView list) {
        Map<String, View> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        // Starts after the header views, so the pull indicator is never taken as a light.
        for (int p = list.getHeaderViewsCount(); p < adapter.getCount(); p++) {
            View row = adapter.getView(p, null, list);
            // Checks that each row's shown address matches the device stored as that position's
            // item.
            assertEquals(text(row, R.id.item_scan_device_tv_address), ((BluetoothDevice) list.getItemAtPosition(p)).getAddress());
            rows.put(text(row, R.id.item_scan_device_tv_address), row);
        }
        return rows;
    }

    /**
     * Taps the scan list's row that shows this light, at its position in the list.
     */
    private static void tap(ListView list, String mac) {
        ListAdapter adapter = list.getAdapter();
        for (int p = list.getHeaderViewsCount(); p < adapter.getCount(); p++) {
            View row = adapter.getView(p, null, list);
            if (mac.equals(text(row, R.id.item_scan_device_tv_address))) {
                // The position is also passed as the row id.
                list.performItemClick(row, p, p);
                Host.idle();
                return;
            }
        }
        fail(mac + " is not listed");
    }

    private static void pull(View list, int distance) {
        // All events share the same down time and later event times, so the list reads them as one
        // gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Touches down at y 10 and moves in 50-pixel steps up to 10 plus distance. With distance
        // 60 there is one move, to 60, and release at 70; with 400, moves run from 60 to 410 and
        // release is at 410.
        for (int y = 60; y <= 10 + distance; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + distance + 20, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
    }

    private static View row(ListView list, int position) {
        // Builds a new view for the position; on the scan list the header is position 0.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        ImageView view = row.findViewById(R.id.item_scan_device_iv_rssi);
        // The shadow drawable remembers which resource it was made from, so the icon is checked by
        // resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean connected(View row) {
        // A row's checkbox shows whether its light is connected.
        return ((CheckBox) row.findViewById(R.id.item_selected_checkbox_ble)).isChecked();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles afterwards so that any work the button posted has run before the next assertion.
        dialog.getButton(button).performClick();
        Host.idle();
    }
}
