/*
 * Plays the device's local songs through MediaUtil and drives the player screen. One click
 * listener handles the mode, previous, next, play and list buttons. initMusicList loads the song
 * list and its popup lazily, once the storage permission is held. playMusic is the single path
 * that starts a song, sends the music-start broadcast and refreshes the labels and artwork. A
 * main-thread Runnable redraws the elapsed and total time every 500 ms, and a local broadcast
 * receiver pauses playback when recording starts; mCurrentIndex, mPlayMode and mMusicList are
 * shared by the click handlers, the completion listener and getNextIndex.
 */
package com.telvitor.light_zhuoye.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.entity.Music;
import com.telvitor.light_zhuoye.util.DataParser;
import com.telvitor.light_zhuoye.util.MediaUtil;
import com.telvitor.light_zhuoye.util.PermissionUtil;
import com.telvitor.light_zhuoye.util.ViewUtil;
import com.telvitor.light_zhuoye.view.MusicListPopupWindow;

import java.util.List;

/**
 * 音乐：本地歌曲播放，MediaUtil 把波形转成灯的音乐指令
 */
public class MusicFragment extends BaseFragment {

    private ImageView mIvAlbum;
    private TextView mTvTitle;
    private TextView mTvArtist;
    private TextView mTvCurrentTime;
    private TextView mTvTotalTime;
    private Button mBtnMode;
    private Button mBtnPrev;
    private Button mBtnPlay;
    private Button mBtnNext;
    private Button mBtnList;

    /**
     * Obtained from MediaUtil.getInstance in onCreateView and released in onDestroy; every
     * playback call in this fragment goes through it.
     */
    private MediaUtil mMediaUtil;
    /**
     * Created in initMusicList together with mMusicList, so playMusic can use it whenever the list
     * has been loaded.
     */
    private MusicListPopupWindow mPopupWindow;
    /**
     * null until the storage permission is held and the songs are read.
     */
    private List<Music> mMusicList;
    /**
     * -1 means no song has been played yet; getNextIndex and the play button treat it as "before
     * the first song".
     */
    private int mCurrentIndex = -1;
    /**
     * Cycled by the mode button: looping, then random, then single, then looping again.
     */
    private int mPlayMode = Music.PLAY_LOOPING;

    /**
     * Bound to the main looper so the time Runnable updates the labels on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 每 500 ms 刷新播放时间
     */
    private Runnable mUpdateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // While idle the player is not read and the labels keep their last text; the Runnable
            // still reschedules itself, and only onDestroyView stops it.
            if (mMediaUtil.getState() != MediaUtil.STATE_IDLE) {
                MediaPlayer mediaPlayer = mMediaUtil.getMediaPlayer();
                mTvCurrentTime.setText(DataParser.millisecondsToMmss(mediaPlayer.getCurrentPosition()));
                mTvTotalTime.setText(DataParser.millisecondsToMmss(mediaPlayer.getDuration()));
            }
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMediaUtil = MediaUtil.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        initView(view);
        // 注册录音开始监听
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, getIntentFilter());
        // Starts the time loop; onDestroyView removes it, so the labels stop being touched once
        // the view is gone.
        mHandler.post(mUpdateTimeRunnable);
        return view;
    }

    private void initView(View view) {
        mIvAlbum = view.findViewById(R.id.music_iv_album);
        mTvTitle = view.findViewById(R.id.music_tv_title);
        mTvArtist = view.findViewById(R.id.music_tv_artist);
        mTvCurrentTime = view.findViewById(R.id.music_tv_current_time);
        mTvTotalTime = view.findViewById(R.id.music_tv_total_time);
        mBtnMode = view.findViewById(R.id.music_btn_mode);
        mBtnPrev = view.findViewById(R.id.music_btn_prev);
        mBtnPlay = view.findViewById(R.id.music_btn_play);
        mBtnNext = view.findViewById(R.id.music_btn_next);
        mBtnList = view.findViewById(R.id.music_btn_list);
        showPlayMode();
        ViewUtil.clickEffectByAlphaWithSrc(onClickListener, mBtnMode, mBtnPrev, mBtnPlay, mBtnNext, mBtnList);
    }

    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // 录音开始
        filter.addAction(Actions.ACTION_RECORD_START);
        return filter;
    }

    /**
     * 录音开始时暂停音乐
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Besides pausing, the play button's label is reset so it matches the paused player.
            mMediaUtil.pause();
            mBtnPlay.setText(R.string.music_play);
        }
    };

    /**
     * Reads the songs and builds the list popup once the storage permission is held; otherwise
     * shows the permission dialog and returns false.
     */
    private boolean initMusicList() {
        // Returns early once loaded, so the songs are read and the popup built at most once per
        // fragment.
        if (mMusicList != null) {
            return true;
        }
        // Without the permission only a request is started; the button's action is dropped and the
        // user has to press again after granting.
        if (!PermissionUtil.INSTANCE.isHoldReadExternalStoragePermission(getActivity())) {
            PermissionUtil.INSTANCE.requestReadExternalStoragePermission(getActivity());
            return false;
        }
        mMusicList = mMediaUtil.getMusic();
        mPopupWindow = new MusicListPopupWindow(getActivity());
        // The popup hands back a Music object; indexOf turns it into the list position playMusic
        // needs.
        mPopupWindow.setListener(music -> playMusic(mMusicList.indexOf(music)));
        return true;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.music_btn_mode:
                    if (mPlayMode == Music.PLAY_LOOPING) {
                        mPlayMode = Music.PLAY_RANDOM;
                    } else if (mPlayMode == Music.PLAY_RANDOM) {
                        mPlayMode = Music.PLAY_SINGLE;
                    } else {
                        mPlayMode = Music.PLAY_LOOPING;
                    }
                    showPlayMode();
                    break;
                case R.id.music_btn_prev:
                    // Prev and next do nothing on an empty list, since getNextIndex and playMusic
                    // need at least one song.
                    if (initMusicList() && !mMusicList.isEmpty()) {
                        playMusic(getNextIndex(-1));
                    }
                    break;
                case R.id.music_btn_next:
                    if (initMusicList() && !mMusicList.isEmpty()) {
                        playMusic(getNextIndex(1));
                    }
                    break;
                case R.id.music_btn_play:
                    // Playing pauses and paused resumes; any other state starts the current song,
                    // or the first one if none has played yet.
                    if (mMediaUtil.getState() == MediaUtil.STATE_PLAYING) {
                        mMediaUtil.pause();
                        mBtnPlay.setText(R.string.music_play);
                    } else if (mMediaUtil.getState() == MediaUtil.STATE_PAUSED) {
                        mMediaUtil.playContinue();
                        mBtnPlay.setText(R.string.music_pause);
                    } else if (initMusicList() && !mMusicList.isEmpty()) {
                        playMusic(mCurrentIndex < 0 ? 0 : mCurrentIndex);
                    }
                    break;
                case R.id.music_btn_list:
                    // The list popup opens even for an empty list, unlike prev, next and play.
                    if (initMusicList()) {
                        mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 播放结束：单曲模式重播当前歌曲，其它模式按模式取下一首
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
        // In random mode getNextIndex(1) also picks a random index, since it checks the mode
        // itself.
        if (mPlayMode == Music.PLAY_SINGLE) {
            playMusic(mCurrentIndex);
        } else {
            playMusic(getNextIndex(1));
        }
    };

    /**
     * step 1 is next, -1 is previous; random mode picks any index, single mode moves like looping.
     * Before any song, next is the first and previous the last.
     */
    private int getNextIndex(int step) {
        // Example with 5 songs: from index 4, step 1 gives (4+1+5)%5 = 0; from index 0, step -1
        // gives (0-1+5)%5 = 4. Adding size keeps the sum non-negative, because Java's % keeps the
        // sign of the left side. Before any song (index -1), step 1 gives (-1+1+5)%5 = 0, and step
        // -1 starts from 0 and gives 4.
        int size = mMusicList.size();
        if (mPlayMode == Music.PLAY_RANDOM) {
            return DataParser.random(size);
        }
        int current = (mCurrentIndex < 0 && step < 0) ? 0 : mCurrentIndex;
        return (current + step + size) % size;
    }

    /**
     * The list must not be empty. The start broadcast goes out only when MediaUtil accepted the
     * song.
     */
    private void playMusic(int index) {
        // The index is stored before play is tried, so a song MediaUtil refuses still becomes the
        // current one and next or prev move on from it.
        mCurrentIndex = index;
        Music music = mMusicList.get(index);
        mMediaUtil.initLightList(getActivity());
        if (mMediaUtil.play(music, 0, onCompletionListener)) {
            mBtnPlay.setText(R.string.music_pause);
            // 发送音乐开始广播
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent(Actions.ACTION_MUSIC_START));
        }
        // The popup highlight, labels and artwork are updated even when play returned false; only
        // the button text and the broadcast depend on success.
        mPopupWindow.setCurrentMusic(music._id);
        mTvTitle.setText(music.title);
        mTvArtist.setText(music.artist);
        mTvCurrentTime.setText(DataParser.millisecondsToMmss(0));
        mTvTotalTime.setText(DataParser.millisecondsToMmss(music.duration));
        // getArtwork falls back to album_default itself.
        mIvAlbum.setImageBitmap(mMediaUtil.getArtwork(music._id, music.album_id, true));
    }

    private void showPlayMode() {
        switch (mPlayMode) {
            case Music.PLAY_RANDOM:
                mBtnMode.setText(R.string.music_mode_random);
                break;
            case Music.PLAY_SINGLE:
                mBtnMode.setText(R.string.music_mode_single);
                break;
            default:
                mBtnMode.setText(R.string.music_mode_looping);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the time loop together with the view; the receiver and the player stay until
        // onDestroy.
        mHandler.removeCallbacks(mUpdateTimeRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the MediaUtil player only when the fragment itself is destroyed, not when its
        // view is.
        mMediaUtil.release();
        // 注销广播
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
}
