package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.widget.ToggleButton;

import com.telvitor.light_zhuoye.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OLD = "00:11:22:33:44:01";
    private static final String NEW = "00:11:22:33:44:02";

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provideBleService();
        Host.storeLight("Ble_Light", OLD, 0);
        Host.storeLight("Car-Light", NEW, 2);
    }

    @Test
    public void onOffGoesToCheckedLightsInTheirProtocol() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        BluetoothGatt oldGatt = Host.connect(OLD);
        BluetoothGatt newGatt = Host.connect(NEW);
        ((ToggleButton) activity.findViewById(R.id.main_tbtn_light_top)).setChecked(true);
        ((ToggleButton) activity.findViewById(R.id.main_tbtn_light_left)).setChecked(true);
        assertTrue(BluetoothUtil.getInstance().isChecked(OLD));
        activity.findViewById(R.id.main_tbtn_light_off).performClick();
        Host.idle();
        assertEquals("B80300", Host.written(oldGatt));
        assertEquals("0B020300", Host.written(newGatt));
    }
}
