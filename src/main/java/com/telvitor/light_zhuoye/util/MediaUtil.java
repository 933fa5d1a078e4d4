/*
 * Plays audio files from the device media store through one shared MediaPlayer and turns the
 * playback waveform into light commands sent over Bluetooth to the lights loaded from the
 * database. play hands a track to playByPath, which builds or resets the player and prepares it
 * asynchronously; onPrepared then seeks and starts it, and onError rebuilds the player once for
 * the same track. While the state is playing, each Visualizer waveform capture is averaged, and a
 * change of at least 2 from the last sent level is encoded in two formats and sent, after which
 * sending is blocked for 125 ms by a one-shot timer. When the level stays flat for 50 captures on
 * a counting track, a timer replays levels from a raw resource every 100 ms until a real change or
 * a new track stops it. initLightList must run before captures arrive, since sending walks the
 * list and Bluetooth helper it sets.
 */
package com.telvitor.light_zhuoye.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.ble.api.DataUtil;
import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.ble.DataNew;
import com.telvitor.light_zhuoye.db.LightDB;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.entity.Music;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaUtil implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		Visualizer.OnDataCaptureListener {
	
	private static final String TAG = "MediaUtil";
	
	/**
	 * Values of mState; only STATE_PLAYING lets waveform captures and the dummy timer send light
	 * data.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;

	private static MediaUtil mInstance;
	private Context mContext;
	
	private MediaPlayer mMediaPlayer;
	private Visualizer mVisualizer;
	private Equalizer mEqualizer;
	private int mState = STATE_IDLE;
	
	private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
	private List<LightEntity> mLightList;

	private Music mCurrentMusic;
	private int mStartPosition;
	private MediaPlayer.OnCompletionListener mCompletionListener;
	/**
	 * Set after the first error for the current track so onError retries only once; play clears
	 * it.
	 */
	private boolean mRetried;
	
	/**
	 * Last sent waveform level; 128 is the midpoint of the 0..255 range the samples are mapped to.
	 */
	private int mCurWave = 128;
	/**
	 * Same, for levels read by the dummy timer; play does not reset it.
	 */
	private int mDummyCurWave = 128;
	/**
	 * Consecutive captures whose level moved by less than 2; reaching 50 starts the dummy timer.
	 */
	private int mCounter;
	private boolean mIsNeedCount = true;
	
	private static final int SEND_INTERVAL = 125;
	/**
	 * Cleared when data is sent and set again by the send timer, so at most one send happens per
	 * SEND_INTERVAL ms.
	 */
	private boolean mSendAble = true;
	private Timer mSendTimer;
	
	private Timer mDummyTimer;
	private BufferedReader mDummyReader;
	
	/**
	 * Passed to both encoders; it cycles 0 to 6 and carries over between tracks.
	 */
	private int mColorIndex;
	private BluetoothUtil mBluetoothUtil;
	
	private MediaUtil(Context context) {
		mContext = context;
	}
	
	/**
	 * Loads every light once; lights added later are not sent to until this runs again.
	 */
	public void initLightList(Context context){
		LightDB lightDB = new LightDB(context);
		mLightList = lightDB.selectAllLight();
		lightDB.close();
		mBluetoothUtil = BluetoothUtil.getInstance();
	}
	
	/**
	 * The context from the first call is kept and later contexts are ignored.
	 */
	public static MediaUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MediaUtil(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Type 1 lights get newData and every other light gets oldData, each on its own address.
	 */
	private void sendData(byte[] oldData, byte[] newData) {
		for (LightEntity lightEntity : mLightList) {
			if(lightEntity.getType() == 1){
				sendData(lightEntity.getMac(), newData);
			}else{
				sendData(lightEntity.getMac(), oldData);
			}
			
		}
	}
	
	/**
	 * Addresses that BluetoothUtil does not report as checked are skipped without a log.
	 */
	private void sendData(String address, byte[] data) {
		if (mBluetoothUtil.isChecked(address)) {
			Log.e(TAG, "sendData() - " + DataUtil.byteArrayToHex(data));
			mBluetoothUtil.send(address, data, BluetoothUtil.UUID_1000_1001);
		}
	}
	
	/**
	 * A negative album id skips the album thumbnail and reads art for the song; otherwise the
	 * thumbnail is decoded, falling back to the file lookup and then the bundled default when
	 * opening fails.
	 */
	public Bitmap getArtwork(long song_id, long album_id, boolean allowDefault) {
	    if (album_id < 0) {
	        // This is something that is not in the database, so get the album art directly
	        // from the file.
	        if (song_id >= 0) {
	            Bitmap bm = getArtworkFromFile(song_id, -1);
	            if (bm != null) {
	                return bm;
	            }
	        }
	        if (allowDefault) {
	            return getDefaultArtwork(mContext);
	        }
	        return getDefaultArtwork(mContext);
	    }
	    ContentResolver res = mContext.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(ARTWORK_URI, album_id);
	    if (uri != null) {
	        InputStream in = null;
	        try {
	            in = res.openInputStream(uri);
	            return BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
	        } catch (Exception ex) {
	            // The album art thumbnail could not be read, so fall back to the file.
	            Bitmap bm = getArtworkFromFile(song_id, album_id);
	            if (bm != null) {
	                if (bm.getConfig() == null) {
	                    bm = bm.copy(Bitmap.Config.RGB_565, false);
	                    if (bm == null && allowDefault) {
	                        return getDefaultArtwork(mContext);
	                    }
	                }
	            } else if (allowDefault) {
	                bm = getDefaultArtwork(mContext);
	            }
	            return bm;
	        } finally {
	            try {
	                if (in != null) {
	                    in.close();
	                }
	            } catch (IOException ex) {
	            }
	        }
	    }
	    return getDefaultArtwork(mContext);
	}
	
	/**
	 * Uses the per-song albumart URI when the album id is negative, else the album URI; an
	 * IOException yields the default artwork rather than an exception.
	 */
	private Bitmap getArtworkFromFile(long songid, long albumid) {
	    Bitmap bm = null;
	    if (albumid < 0 && songid < 0) {
	        throw new IllegalArgumentException("Must specify an album or a song id");
	    }
	    try {
	        if (albumid < 0) {
	            Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
	            ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
	            if (pfd != null) {
	                FileDescriptor fd = pfd.getFileDescriptor();
	                bm = BitmapFactory.decodeFileDescriptor(fd);
	                pfd.close();
	            }
	        } else {
	            Uri uri = ContentUris.withAppendedId(ARTWORK_URI, albumid);
	            ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
	            if (pfd != null) {
	                FileDescriptor fd = pfd.getFileDescriptor();
	                bm = BitmapFactory.decodeFileDescriptor(fd);
	                pfd.close();
	            }
	        }
	    } catch (IOException ex) {
	        
	    }
	    if (bm != null) {
	        return bm;
	    }
	    return getDefaultArtwork(mContext);
	}
	
	/**
	 * RGB_565 uses 2 bytes per pixel.
	 */
	private Bitmap getDefaultArtwork(Context context) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    return BitmapFactory.decodeResource(context.getResources(), 
	    		R.mipmap.album_default, opts);
	}
	
	public Music getCurrentMusic() {
		return mCurrentMusic;
	}
	
	/**
	 * Queries all external audio sorted by artist descending; the column indexes read below follow
	 * the projection order, so both must change together.
	 */
	public List<Music> getMusic() {
		List<Music> musicList = new ArrayList<Music>();
		
		Uri uri = MediaStore.Audio.Media.getContentUri("external");
		Cursor cursor = mContext.getContentResolver().query(uri, 
				new String[] {
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ALBUM_ID,
				}, null, null, MediaStore.Audio.Media.ARTIST + " desc");
		
		while (cursor.moveToNext()) {
			Music music = new Music();
			music._id = cursor.getInt(0);
			music.artist = cursor.getString(1);
			music.data = cursor.getString(2);
			music.title = cursor.getString(3);
			music.duration = cursor.getInt(4);
			music.album_id = cursor.getInt(5);
			musicList.add(music);
		}
		
		cursor.close();
		return musicList;
	}
	
	/**
	 * The Visualizer and Equalizer are bound to this player's audio session, so they are rebuilt
	 * whenever the player is. If either fails, neither is enabled and no captures arrive.
	 */
	private void initMediaPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setWakeMode(mContext.getApplicationContext(), 
					PowerManager.PARTIAL_WAKE_LOCK);
			
			try {
				mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
				int[] captureSizeRange = Visualizer.getCaptureSizeRange();
				mVisualizer.setCaptureSize(captureSizeRange[1]);
				// Callbacks come at half the maximum capture rate, with both waveform and FFT data
				// requested.
				mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, 
						true, true);
				
				mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mVisualizer != null && mEqualizer != null) {
				mVisualizer.setEnabled(true);
				mEqualizer.setEnabled(true);
			}
		}
	}
	
	/**
	 * Stores track, start position and listener so onError can replay them. Returns true once
	 * asynchronous preparation is requested, not once sound starts.
	 */
	public boolean play(Music music, int position, MediaPlayer.OnCompletionListener listener) {
		if (music == null) {
			return false;
		}
		
		mCurrentMusic = music;
		mStartPosition = position;
		mCompletionListener = listener;
		mRetried = false;
		mCurWave = 128;
		mCounter = 0;
		
		// Only a never-played track counts flat captures; a dummy value not listed keeps the
		// previous setting.
		switch (music.dummy) {
		case Music.DUMMY_NOT_YET_PLAYED:
			mIsNeedCount = true;
			break;
			
		case Music.DUMMY_CANNOT_OBTAIN_AUDIO_DATA:
			mIsNeedCount = false;
			break;
			
		case Music.DUMMY_CAN_OBTAIN_AUDIO_DATA:
			mIsNeedCount = false;
			break;
		}
		
		if (playByPath(music.data)) {
			// Set after playByPath, which may have just created the player.
			mMediaPlayer.setOnCompletionListener(listener);
			return true;
		}
		
		return false;
	}
	
	private boolean playByPath(String path) {
		if (mMediaPlayer == null) {
			initMediaPlayer();
		} else {
			// setDataSource needs an idle player, so the player is reset first, also one that is
			// still preparing the previous track while mState is idle.
			reset();
		}
		
		try {
			// Any replay from the raw resource stops before the new source is set.
			stopDummyTimer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Starts without preparing; the state becomes playing only if start does not throw.
	 */
	public void playContinue() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
				mState = STATE_PLAYING;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.pause();
				mState = STATE_PAUSED;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stop runs only while playing; reset returns the player to idle.
	 */
	public void reset() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			
			mMediaPlayer.reset();
			mState = STATE_IDLE;
		}
	}
	
	/**
	 * The next play builds a new player and new effects through initMediaPlayer.
	 */
	public void release() {
		releaseMediaPlayer();
		releaseVisualizer();
		releaseEqualizer();
		stopDummyTimer();
	}
	
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			
			mMediaPlayer.release();
			mMediaPlayer = null;
			mState = STATE_IDLE;
		}
	}
	
	private void releaseEqualizer() {
		if (mEqualizer != null) {
			mEqualizer.release();
			mEqualizer = null;
		}
	}
	
	private void releaseVisualizer() {
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_SERVER_DIED");
			break;

		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNKNOWN");
			break;
		}
		
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_IO");
			break;

		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_MALFORMED");
			break;

		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNSUPPORTED");
			break;

		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			Log.e(TAG, "MediaPlayer.MEDIA_ERROR_TIMED_OUT");
			break;

		default:
			Log.e(TAG, "onError() - extra = " + extra);
			break;
		}
		
		// Rebuilds the player once for the same track, which restarts from mStartPosition in
		// onPrepared. Returning true marks the error as handled, so no completion callback
		// follows; a second error returns false, so the completion listener moves on.
		if (mRetried) {
			return false;
		}
		mRetried = true;
		// release() nulls the player, so playByPath builds a new one and the completion listener
		// must be attached to it.
		mp.reset();
		release();
		playByPath(mCurrentMusic.data);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			// Seeks to the position given to play, also on the retry from onError.
			mp.seekTo(mStartPosition);
			mp.start();
			mState = STATE_PLAYING;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	
	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
		
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
		// E.g. for a 1024-byte capture, bytes 0, 18, ... 1008 are read, 57 samples, and index ends
		// at 57 for the average.
		int step = 18;
		
		if (mSendAble && mState == STATE_PLAYING) {
			int index = 0;
			int sumDecibel = 0;
			
			for (int i = 0; i < waveform.length; i += step, index++) {
				// Java bytes are signed; adding 256 to negatives restores the unsigned 0..255
				// value.
				int sample = (waveform[i] < 0) ? (waveform[i] + 256) : waveform[i];
				sumDecibel += sample;
			}
			
			int curDecibel = sumDecibel / index;
			int deltaDecibel = curDecibel - mCurWave;
			
			// mCurWave is not updated on a flat capture, so slow drift is measured against the
			// last sent level.
			if (Math.abs(deltaDecibel) < 2) {
				if (mIsNeedCount) {
					if (++mCounter == 50) {
						startDummyTimer();
					}
				}
				return;
			}
			
			// A real change ends counting for this track and stops any replay.
			mCounter = 0;
			mIsNeedCount = false;
			stopDummyTimer();
			
			mSendAble = false;
			startSendTimer(SEND_INTERVAL);
			// E.g. level 140 after 128 passes (index, 12, 16) to both encoders.
			byte[] oldData = DataParser.getMusicData(mColorIndex, Math.abs(deltaDecibel), 
					Math.abs(deltaDecibel) + 4);
			byte[] newData = DataNew.INSTANCE.getMusicData(mColorIndex, Math.abs(deltaDecibel), 
					Math.abs(deltaDecibel) + 4);
			sendData(oldData, newData);
			
			mColorIndex = (mColorIndex == 6) ? 0 : (mColorIndex + 1);
			mCurWave = curDecibel;
		}
	}
	
	/**
	 * Only one throttle timer exists at a time. After the delay it disposes of itself on the timer
	 * thread and then reopens sending, so a capture that follows can schedule the next one.
	 */
	private void startSendTimer(int delay) {
		if (mSendTimer == null) {
			mSendTimer = new Timer();
			mSendTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					stopSendTimer();
					mSendAble = true;
				}
			}, delay);
		}
	}
	
	private void stopSendTimer() {
		if (mSendTimer != null) {
			mSendTimer.cancel();
			mSendTimer = null;
		}
	}
	
	/**
	 * Opens the raw resource as GBK and reads four characters every 100 ms from the start; the
	 * reader is kept so stopDummyTimer can close it. Reading advances only while sending is open
	 * and playing, so throttled ticks skip no values.
	 */
	private void startDummyTimer() {
		if (mDummyTimer == null) {
			InputStream is = mContext.getResources().openRawResource(R.raw.little_apple_waveform);
			InputStreamReader isr = null;
			try {
				isr = new InputStreamReader(is, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final BufferedReader reader = mDummyReader = new BufferedReader(isr);
			
			mDummyTimer = new Timer();
			mDummyTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (mSendAble && mState == STATE_PLAYING) {
						try {
							char[] buffer = new char[4];
							if (reader.read(buffer) != -1) {
								// At end of stream nothing more is sent, but the timer keeps
								// ticking.
								String value = new String(buffer).trim();
								int curDecibel = Integer.parseInt(value);
								int deltaDecibel = curDecibel - mDummyCurWave;
								
								if (Math.abs(deltaDecibel) < 2) {
									return;
								}
								
								mSendAble = false;
								startSendTimer(SEND_INTERVAL);
								byte[] oldData = DataParser.getMusicData(mColorIndex, Math.abs(deltaDecibel), 
										Math.abs(deltaDecibel) + 4);
								byte[] newData = DataNew.INSTANCE.getMusicData(mColorIndex, Math.abs(deltaDecibel), 
										Math.abs(deltaDecibel) + 4);
								sendData(oldData, newData);
								
								mColorIndex = (mColorIndex == 6) ? 0 : (mColorIndex + 1);
								mDummyCurWave = curDecibel;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 100);
		}
	}
	
	/**
	 * A second call does nothing because the timer is already null.
	 */
	private void stopDummyTimer() {
		if (mDummyTimer != null) {
			mDummyTimer.cancel();
			mDummyTimer = null;
			try {
				mDummyReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
