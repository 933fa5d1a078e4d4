/*
 * Bottom popup that lists the music returned by MediaUtil, highlights the current track and
 * reports taps. The adapter loads the list once when the popup is constructed, and the count label
 * is filled from it at the same time. Tapping a row makes it current, passes it to the listener's
 * onClick and dismisses the popup. A release above the list panel also dismisses it.
 * mCurrentMusicId is shared between the window and the adapter, whose getView compares each row's
 * _id against it.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.entity.Music;
import com.telvitor.light_zhuoye.util.DimensUtil;
import com.telvitor.light_zhuoye.util.MediaUtil;

import java.util.List;

public class MusicListPopupWindow extends PopupWindow {

    private Context mContext;

    private MusicListAdapter mMusicListAdapter;
    /**
     * Starts at -1, so no row is highlighted unless a Music carries that _id.
     */
    private int mCurrentMusicId = -1;
    private TextView mTvMusicCount;
    private OnMusicOptionListener mListener;

    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id) {
                    // Position indexes the adapter's list loaded at construction. The track is
                    // made current before the listener runs and the popup closes.
                    Music clickedMusic = mMusicListAdapter.getItem(position);
                    setCurrentMusic(clickedMusic._id);
                    if (mListener != null) {
                        mListener.onClick(clickedMusic);
                    }
                    dismiss();
                }
            };

    public MusicListPopupWindow(Context context) {
        super(context);
        mContext = context;
        // The adapter must exist before initView, which reads its count for the label and binds it
        // to the list.
        mMusicListAdapter = new MusicListAdapter();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the root's layout parameters are ignored, and the size
        // comes from setWidth and setHeight in initView instead.
        View contentView = inflater.inflate(R.layout.popup_window_music_list, null);
        initView(contentView);
        setContentView(contentView);
    }

    public void setListener(OnMusicOptionListener listener) {
        mListener = listener;
    }

    public void setCurrentMusic(int id) {
        mCurrentMusicId = id;
        // Redraws the visible rows so that getView recolors both the previous and the new current
        // track.
        mMusicListAdapter.notifyDataSetChanged();
    }

    private void refreshMusicCountLabel() {
        // The count comes from the adapter's list, and the only caller shown is initView, so the
        // label is set once during construction.
        String musicCountLabel = mContext.getString(R.string.music_count, mMusicListAdapter.getCount());
        mTvMusicCount.setText(musicCountLabel);
    }

    private void initView(View contentView) {
        mTvMusicCount = contentView.findViewById(R.id.tv_local_music_number);
        refreshMusicCountLabel();

        ListView lvMusicList = contentView.findViewById(R.id.lv_music_list);
        lvMusicList.setAdapter(mMusicListAdapter);
        lvMusicList.setOnItemClickListener(mOnItemClickListener);

        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.anim_bottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x80000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The top of popu_layout, in content-view coordinates, is the edge of the list
                // panel. For example, with the panel top at 300px, a release at y = 120 dismisses
                // the popup and one at y = 450 does not.
                int height = v.findViewById(R.id.popu_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        MusicListPopupWindow.this.dismiss();
                    }
                }
                // Returning true consumes the touches the content view receives, so it keeps
                // getting the ACTION_UP that decides the dismissal.
                return true;
            }
        });
    }

    private class MusicListAdapter extends BaseAdapter {

        /**
         * Fetched once when the adapter is created during construction; nothing in this class
         * fetches it again.
         */
        List<Music> musicList = MediaUtil.getInstance(mContext).getMusic();

        @Override
        public int getCount() {
            return musicList.size();
        }

        @Override
        public Music getItem(int position) {
            return musicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the Music _id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            // Rows are plain TextViews built in code and reused through convertView. Each is
            // screen-wide and 48dp tall with 12dp of left padding, so only a new view needs this
            // setup.
            if (convertView == null) {
                v = new TextView(mContext);
                int screenWidth = DimensUtil.getScreenWidth(mContext);
                int itemHeight = DimensUtil.dp2Px(mContext, 48.0f);
                v.setLayoutParams(new AbsListView.LayoutParams(screenWidth, itemHeight));
                v.setGravity(Gravity.CENTER_VERTICAL);
                int padding = DimensUtil.dp2Px(mContext, 12.0f);
                v.setPadding(padding, 0, 0, 0);
            } else {
                v = (TextView) convertView;
            }
            Music musicInfo = getItem(position);
            v.setText(musicInfo.title);
            // Both branches set a color because a recycled view may still carry the other one. The
            // current track shows bright blue and every other row black.
            if (musicInfo._id == mCurrentMusicId) {
                v.setTextColor(mContext.getResources().getColor(R.color.colorBrightBlue));
            } else {
                v.setTextColor(mContext.getResources().getColor(R.color.textBlack));
            }
            return v;
        }
    }

    /**
     * Receives the tapped Music, which is then also the current track, just before the popup
     * dismisses.
     */
    public interface OnMusicOptionListener {
        void onClick(Music music);
    }
}
