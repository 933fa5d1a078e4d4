package com.telvitor.light_zhuoye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.MediaUtil;
import com.telvitor.light_zhuoye.util.ToastNoRepeatUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What Android and the lights do around the app, which Robolectric leaves to the test: BleService
 * created when MainActivity binds it, and lights with the 1000 service that connect and notify.
 */
public class Host {

    public static final UUID SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    /** An old light (B8 frames) stored at the top and a new one (DataNew frames) on the left. */
    public static final String OLD = "00:11:22:33:44:01";
    public static final String NEW = "00:11:22:33:44:02";

    /**
     * The app keeps singletons in statics, which outlive a test; each test starts from none.
     */
    public static void reset() throws Exception {
        BluetoothUtil.getInstance().release();
        clearStatic(MediaUtil.class, "mInstance");
        clearStatic(ToastNoRepeatUtil.class, "mToast");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static BleService provideBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        return service;
    }

    /**
     * A fresh app with BleService ready to bind and the two lights stored.
     */
    public static void twoStoredLights() throws Exception {
        reset();
        provideBleService();
        storeLight("Ble_Light", OLD, 0);
        storeLight("Car-Light", NEW, 2);
    }

    /**
     * The main screen with both lights connected and their slots checked.
     */
    public static MainActivity mainWithCheckedLights() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        connect(OLD);
        connect(NEW);
        main.findViewById(R.id.main_tbtn_light_top).performClick();
        main.findViewById(R.id.main_tbtn_light_left).performClick();
        return main;
    }

    public static void storeLight(String name, String mac, int location) {
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        db.insertLight(name, mac, location);
        db.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * The newest GATT the app opened to this light.
     */
    public static BluetoothGatt gatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(device(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The light accepts the connection the app opened and offers service 1000 with 1001 (write)
     * and 1003 (write, notify). Returns once BluetoothUtil's handshake (run on a timer thread) has
     * written its last command, B80200, so later writes are the test's own.
     */
    public static BluetoothGatt connect(String mac) throws InterruptedException {
        BluetoothGatt gatt = gatt(mac);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("1001"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("1003"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        for (int i = 0; i < 50 && !written(gatt).equals("B80200"); i++) {
            Thread.sleep(50);
        }
        idle();
        return gatt;
    }

    /**
     * The light sends data on 1003, each value right after the one before.
     */
    public static void notify(BluetoothGatt gatt, byte[]... values) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(uuid("1003"));
        for (byte[] value : values) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        }
        idle();
    }

    /**
     * The last bytes the app wrote to this GATT, as hex ("" when none).
     */
    public static String written(BluetoothGatt gatt) {
        return DataUtil.byteArrayToHex(shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Every frame BluetoothUtil sent to this light over this characteristic, oldest first, from
     * its log lines.
     */
    public static List<String> sent(String mac, UUID uuid) {
        List<String> frames = new ArrayList<>();
        String prefix = mac + "--" + uuid + "--send:";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothUtil")) {
            if (item.msg.startsWith(prefix)) {
                frames.add(item.msg.substring(prefix.length()));
            }
        }
        return frames;
    }

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
