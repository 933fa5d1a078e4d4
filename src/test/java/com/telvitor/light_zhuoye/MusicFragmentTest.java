/*
 * Robolectric tests of the music tab, reached from MainActivity with both stored lights connected
 * and checked. A content provider registered under the "media" authority serves three songs to
 * MediaUtil's query, and ShadowMediaPlayer is given each song's duration, so songs end and
 * playback moves on as the main looper is advanced with idleFor. The tests reach the player,
 * Visualizer and Equalizer through the MediaUtil singleton; the effects are read by reflection.
 * Waveform captures are filled with the test's level field, and the frames written to each light
 * are compared with what DataParser (old light) and DataNew (new light) build. Random mode and the
 * canned waveform are checked by repeated presses and by short real-time polling.
 */
package com.telvitor.light_zhuoye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.ui.FunctionActivity;
import com.telvitor.light_zhuoye.util.DataParser;
import com.telvitor.light_zhuoye.util.MediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * CapturingVisualizer replaces Visualizer's static capture limits for every test in this class, so
 * the Visualizer that MediaUtil creates can be configured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicFragmentTest.CapturingVisualizer.class)
public class MusicFragmentTest {

    /** _id, artist, _data, title, duration, album_id: MediaStore's rows, sorted by artist desc. */
    private static final Object[][] SONGS = {
            {1, "Zed", "/sdcard/Music/alpha.mp3", "Alpha", 185000, 11},
            {2, "Yan", "/sdcard/Music/beta.mp3", "Beta", 4000, 12},
            {3, "Xia", "/sdcard/Music/gamma.mp3", "Gamma", 2000, 13}};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both GATTs are set by openMusicTab to the newest GATT opened to each light.
     */
    private BluetoothGatt oldGatt;
    private BluetoothGatt newGatt;
    /**
     * The controller is kept so that a test can drive FunctionActivity through pause, stop and
     * destroy.
     */
    private ActivityController<FunctionActivity> function;
    /** The level every sample of the next waveform capture has. */
    private int level = 128;

    @Before
    public void setUp() throws Exception {
        Host.twoStoredLights();
        Robolectric.setupContentProvider(Songs.class, "media");
        // Each MediaInfo gives a duration and a preparation delay of 0. With Beta at 4000 ms and
        // Gamma at 2000 ms, both end within a few seconds of looper time.
        for (Object[] song : SONGS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) song[2]),
                    new ShadowMediaPlayer.MediaInfo((Integer) song[4], 0));
        }
    }

    @After
    public void tearDown() {
        // stops the canned-waveform timer thread
        MediaUtil.getInstance(app).release();
    }

    /**
     * Rows follow SONGS order, so row 1 is Beta. Only album 12 (Beta) has an input stream
     * registered, so Beta shows the 5-pixel-wide PNG and Gamma falls back to album_default.
     */
    @Test
    public void chosenSongPlaysWithControlsAndCheckedLightsGetMusicFrames() throws Exception {
        Activity tab = openMusicTab(true);
        // Beta has album art, Gamma none
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/12"), new ByteArrayInputStream(png(5, 3)));
        click(tab, R.id.music_btn_list);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Local music (3)", text(popup.getContentView(), R.id.tv_local_music_number));
        ListView list = popup.getContentView().findViewById(R.id.lv_music_list);
        // Position and id are both 1, the Beta row; the row view is built fresh from the adapter
        // to stand in for a tap.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.idle();
        assertPlaying("beta");
        assertEquals("Beta", text(tab, R.id.music_tv_title));
        assertEquals("Yan", text(tab, R.id.music_tv_artist));
        assertEquals("Pause", text(tab, R.id.music_btn_play));
        assertEquals(5, albumArt(tab).getWidth());
        int blue = app.getColor(R.color.colorBrightBlue);
        // The current song's row is colorBrightBlue and the other rows are textBlack; each row is
        // rebuilt on every call, so the colors reflect the adapter's state now.
        assertEquals(blue, row(list, 1).getCurrentTextColor());
        assertEquals(app.getColor(R.color.textBlack), row(list, 0).getCurrentTextColor());

        click(tab, R.id.music_btn_play);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(tab, R.id.music_btn_play));
        click(tab, R.id.music_btn_play);
        assertPlaying("beta");
        assertEquals("Pause", text(tab, R.id.music_btn_play));

        click(tab, R.id.music_btn_next);
        assertPlaying("gamma");
        assertEquals(blue, row(list, 2).getCurrentTextColor());
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.mipmap.album_default).getWidth(),
                albumArt(tab).getWidth());
        click(tab, R.id.music_btn_prev);
        assertPlaying("beta");

        // Every sample is set to 140 before capturing. Each light's last write must equal what its
        // own encoder builds for the same arguments, so both protocols are checked without fixed
        // hex.
        level = 140;
        visualizer().triggerDataCapture();
        assertEquals(DataUtil.byteArrayToHex(DataParser.getMusicData(0, 12, 16)), Host.written(oldGatt));
        assertEquals(DataUtil.byteArrayToHex(DataNew.INSTANCE.getMusicData(0, 12, 16)), Host.written(newGatt));
    }

    @Test
    public void playModeCyclesAndDecidesWhatFollowsASong() throws Exception {
        Activity tab = openMusicTab(true);
        assertEquals("Loop", text(tab, R.id.music_btn_mode));
        // first press of previous: the last song
        click(tab, R.id.music_btn_prev);
        assertPlaying("gamma");
        // Gamma's 2000 ms shows as 00:02.
        assertEquals("00:02", text(tab, R.id.music_tv_total_time));
        // looping: after the last song comes the first
        idleFor(2100);
        assertPlaying("alpha");
        // After 2600 ms into Alpha the current time reads 00:02, not 00:03; Alpha's 185000 ms
        // shows as 03:05.
        idleFor(2600);
        assertEquals("00:02", text(tab, R.id.music_tv_current_time));
        assertEquals("03:05", text(tab, R.id.music_tv_total_time));

        // The mode button cycles through Loop, Random and Single, then back to Loop.
        click(tab, R.id.music_btn_mode);
        assertEquals("Random", text(tab, R.id.music_btn_mode));
        click(tab, R.id.music_btn_mode);
        assertEquals("Single", text(tab, R.id.music_btn_mode));
        // single: previous/next still move, a song's end plays it again
        click(tab, R.id.music_btn_prev);
        assertPlaying("gamma");
        idleFor(2100);
        assertPlaying("gamma");
        // A position under 2000 ms shows that Gamma restarted rather than stayed at its end.
        assertTrue(player().getCurrentPosition() < 2000);
        click(tab, R.id.music_btn_mode);
        assertEquals("Loop", text(tab, R.id.music_btn_mode));

        click(tab, R.id.music_btn_mode);
        // random: any song, the same one again included
        Set<String> played = new HashSet<>();
        boolean repeated = false;
        String last = text(tab, R.id.music_tv_title);
        // last is updated on every press, so repeated records a song directly following itself at
        // least once in 40 presses.
        for (int i = 0; i < 40; i++) {
            click(tab, R.id.music_btn_next);
            String title = text(tab, R.id.music_tv_title);
            repeated |= title.equals(last);
            played.add(last = title);
        }
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma")), played);
        assertTrue(repeated);
    }

    @Test
    public void withoutStoragePermissionTheDialogShowsAndNothingPlays() throws Exception {
        // Without READ_EXTERNAL_STORAGE, play must show the permission dialog and create no
        // player, so player() is null.
        Activity tab = openMusicTab(false);
        click(tab, R.id.music_btn_play);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_read_external_storage_permission),
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertNull(player());
        dialog.dismiss();
        // After the dismiss and the grant, the same button plays the first song.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(tab, R.id.music_btn_play);
        assertPlaying("alpha");
    }

    @Test
    public void songStartIsBroadcastRecordingPausesItTabEndReleasesPlayer() throws Exception {
        Activity tab = openMusicTab(true);
        // The counter is a one-element array so that the anonymous receiver can change it.
        int[] starts = {0};
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                starts[0]++;
            }
        }, new IntentFilter(Actions.ACTION_MUSIC_START));
        click(tab, R.id.music_btn_play);
        assertPlaying("alpha");
        assertEquals(1, starts[0]);

        // A recording start sent on the app's local broadcasts must pause the music and set the
        // button back to Play.
        broadcasts.sendBroadcast(new Intent(Actions.ACTION_RECORD_START));
        Host.idle();
        assertFalse(player().isPlaying());
        assertEquals(MediaUtil.STATE_PAUSED, MediaUtil.getInstance(app).getState());
        assertEquals("Play", text(tab, R.id.music_btn_play));

        // Ending FunctionActivity's lifecycle must release MediaUtil's player, leaving it null.
        function.pause().stop().destroy();
        assertNull(player());
    }

    @Test
    public void fiftyQuietCapturesFeedTheCannedWaveform() throws Exception {
        Activity tab = openMusicTab(true);
        click(tab, R.id.music_btn_play);
        assertPlaying("alpha");
        // a change under 2 is quiet: nothing is sent
        level = 129;
        // Forty-nine captures, one short of the fiftieth that starts the canned waveform.
        for (int i = 0; i < 49; i++) {
            visualizer().triggerDataCapture();
        }
        // Real time passes so that any write from a background thread would show; the old light
        // still holding B80200 proves nothing was sent.
        Thread.sleep(200);
        assertEquals("B80200", Host.written(oldGatt));
        // the 50th starts little_apple_waveform: first value 124, 4 below silence (128)
        visualizer().triggerDataCapture();
        String old = DataUtil.byteArrayToHex(DataParser.getMusicData(0, 4, 8));
        String news = DataUtil.byteArrayToHex(DataNew.INSTANCE.getMusicData(0, 4, 8));
        // The canned waveform is written from a timer thread rather than the looper, so this waits
        // up to about a second of real time for the new light's frame.
        for (int i = 0; i < 200 && !news.equals(Host.written(newGatt)); i++) {
            Thread.sleep(5);
        }
        assertEquals(old, Host.written(oldGatt));
        assertEquals(news, Host.written(newGatt));
    }

    @Test
    public void nextWhilePreparingAndPlayerErrorsMoveOn() throws Exception {
        // gamma fails each time it starts
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 10);
        // The error is scheduled 1 ms into Gamma, so Gamma fails each time it starts.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/gamma.mp3"), broken);
        Activity tab = openMusicTab(true);
        // next while alpha still prepares: beta plays
        tab.findViewById(R.id.music_btn_play).performClick();
        // In EMULATE mode, a call made in the wrong player state is reported as an error, as on a
        // device, so pressing next during preparation is exercised.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        click(tab, R.id.music_btn_next);
        assertPlaying("beta");
        // the server dies: beta again on a new player, the old effects released
        MediaPlayer died = player();
        // The effects are read before the error, so the test still holds the old instances after
        // MediaUtil replaces them.
        Visualizer visualizer = (Visualizer) field("mVisualizer");
        Equalizer equalizer = (Equalizer) field("mEqualizer");
        shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.idle();
        assertTrue(died != player());
        assertPlaying("beta");
        // A released audio effect throws IllegalStateException on use, which shows that both were
        // released.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
        assertThrows(IllegalStateException.class, equalizer::getEnabled);
        // beta ends, gamma is tried twice, then alpha follows
        idleFor(5000);
        assertPlaying("alpha");
    }

    /**
     * MainActivity with both lights connected and checked; its music tile opens FunctionActivity.
     */
    private Activity openMusicTab(boolean storagePermission) throws Exception {
        // The permission must be granted before MainActivity and FunctionActivity are built, since
        // the tests rely on it from the first click.
        if (storagePermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        MainActivity main = Host.mainWithCheckedLights();
        oldGatt = Host.gatt(Host.OLD);
        newGatt = Host.gatt(Host.NEW);
        main.findViewById(R.id.main_lay_music).performClick();
        Host.idle();
        // The music tile's started intent is replayed into a new FunctionActivity, because
        // Robolectric does not launch it.
        function = Robolectric.buildActivity(FunctionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.idle();
        return function.get();
    }

    private void click(Activity tab, int id) {
        tab.findViewById(id).performClick();
        Host.idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Accepts an Activity or a View, such as a popup's content or a dialog's decor view.
     */
    private static String text(Object parent, int id) {
        TextView v = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((android.view.View) parent).findViewById(id);
        return v.getText().toString();
    }

    /**
     * Passing a null convertView makes the adapter build a new row, which reflects the current
     * song at the time of the call.
     */
    private static TextView row(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private static Bitmap albumArt(Activity tab) {
        return ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.music_iv_album)).getDrawable()).getBitmap();
    }

    /**
     * Null before anything has played and after MediaUtil releases its player.
     */
    private MediaPlayer player() {
        return MediaUtil.getInstance(app).getMediaPlayer();
    }

    private void assertPlaying(String name) {
        assertTrue(name + " not playing", player().isPlaying());
        // The data source identifies the song, because titles alone would not show which file the
        // player holds.
        assertEquals(name, DataSource.toDataSource("/sdcard/Music/" + name + ".mp3"), shadowOf(player()).getDataSource());
    }

    /**
     * MediaUtil's Visualizer, fed with waveforms of the current level.
     */
    private ShadowVisualizer visualizer() throws Exception {
        // A new source is set on each call, and it reads level when a capture happens, so a change
        // to level before triggerDataCapture takes effect.
        ShadowVisualizer shadow = Shadow.extract(field("mVisualizer"));
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) level);
                return Visualizer.SUCCESS;
            }
        });
        return shadow;
    }

    /**
     * Reads the named private field of the MediaUtil singleton as it is at the time of the call.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = MediaUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MediaUtil.getInstance(app));
    }

    /** A w x h PNG. */
    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not change the pixels; only the size
        // matters to the test.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * MediaStore's audio table: the songs, in the columns MediaUtil.getMusic asks for.
     */
    public static class Songs extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every row is added in SONGS order, whatever selection or sort order was asked for.
            // MatrixCursor rejects a row whose length differs from the projection, so the query
            // must ask for exactly these six columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] song : SONGS) {
                cursor.addRow(song);
            }
            return cursor;
        }

        /**
         * The other provider operations are never used by these tests and do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Robolectric leaves Visualizer's static capture limits native (null, 0); a device gives these.
     */
    @Implements(Visualizer.class)
    public static class CapturingVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Returned as {minimum, maximum} capture size.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }
}
