package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvitor.light_zhuoye.constants.Constants;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.entity.LightEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * One stored light per place, one row per light: what LocationSelectDialog's warning and the
 * main screen's slots rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LightDBTest {

    private static final String A = "00:11:22:33:66:01";
    private static final String B = "00:11:22:33:66:02";
    private static final String C = "00:11:22:33:66:03";

    @Test
    public void onePlaceHoldsOneLight() throws Exception {
        Host.reset();
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        db.insertLight("Ble_Light", A, Constants.LOCATION_TOP);
        assertTrue(db.isLocationExists(B, Constants.LOCATION_TOP));
        assertFalse(db.isLocationExists(A, Constants.LOCATION_TOP));

        // A new light put on a held place takes it over.
        db.insertLight("Car-Light", B, Constants.LOCATION_TOP);
        assertFalse(db.isLightExists(A));
        // The same light stored again is moved, not doubled.
        db.insertLight("Car-Light", B, Constants.LOCATION_LEFT);
        // Unknown places are never held.
        db.insertLight("Ble_Light", A, Constants.LOCATION_UNKNOWN);
        db.insertLight("Ble_Light", C, Constants.LOCATION_UNKNOWN);
        assertFalse(db.isLocationExists(A, Constants.LOCATION_UNKNOWN));
        db.updateLocation(A, Constants.LOCATION_UNKNOWN);
        List<LightEntity> all = db.selectAllLight();
        assertEquals(3, all.size());
        assertEquals(B, db.selectLightByLocation(Constants.LOCATION_LEFT).getMac());
        assertEquals(1, db.selectLightByLocation(Constants.LOCATION_LEFT).getType());
        db.close();
    }
}
