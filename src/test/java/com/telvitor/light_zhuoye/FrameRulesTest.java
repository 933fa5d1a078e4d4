/*
 * Pins the bytes of music frames for old and new lights, the mapping from a scene's speed progress
 * to its speed, and the mm:ss text used for song times, each checked against fixed strings.
 */
package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;

import com.ble.api.DataUtil;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.entity.SceneEntity;
import com.telvitor.light_zhuoye.util.DataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frame rules the music, record and mode jobs rest on: clamps, colour cycle, speed steps.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    /**
     * Frames are compared as hex text from DataUtil, so a failing case shows the whole frame.
     */
    private static String hex(byte[] data) {
        return DataUtil.byteArrayToHex(data);
    }

    @Test
    public void musicFramesClampLevelsAndTakeWhiteAtIndexThree() {
        // Old frames: pwm 0C..0F, brightness 04..09.
        assertEquals("B801FF00000C04", hex(DataParser.getMusicData(0, 1, 0)));
        // The first case is below both ranges and lands on the floor, 0C and 04; this one is above
        // both and lands on the ceiling, 0F and 09.
        assertEquals("B801FF00000F09", hex(DataParser.getMusicData(0, 40, 44)));
        // New frames: brightness 12..15, white at colour index 3.
        assertEquals("0B0501FA00000C", hex(DataNew.INSTANCE.getMusicData(0, 3, 7)));
        // At colour index 3 the new frame is one byte shorter than at the other indexes.
        assertEquals("0B0406010F00", hex(DataNew.INSTANCE.getMusicData(3, 40, 44)));
        assertEquals("0B050100C8FA0D", hex(DataNew.INSTANCE.getMusicData(5, 13, 17)));
    }

    @Test
    public void sceneSpeedStepsAndSongTimeLabels() {
        SceneEntity scene = new SceneEntity();
        // Pairs of progress and expected speed: progress 0 and 10 give 1, 11 gives 2, and 95 and
        // 100 give 10.
        int[][] progressToSpeed = {{0, 1}, {10, 1}, {11, 2}, {95, 10}, {100, 10}};
        for (int[] pair : progressToSpeed) {
            scene.setSpeedProgress(pair[0]);
            assertEquals("progress " + pair[0], pair[1], scene.getSpeed());
        }
        assertEquals("00:00", DataParser.millisecondsToMmss(-1));
        // 3661999 ms is 3661 s, shown as 61 minutes and 1 second: minutes do not roll over into
        // hours and the leftover 999 ms is dropped; a negative time shows 00:00.
        assertEquals("61:01", DataParser.millisecondsToMmss(3661999));
    }
}
