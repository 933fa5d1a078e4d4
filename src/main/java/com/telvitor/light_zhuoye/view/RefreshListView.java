/*
 * A ListView with a pull-down header. A downward drag that starts at the top of the list, or
 * reaches it, grows the header, and releasing past the threshold calls the refresh listener.
 * mState goes from idle to pull or release while dragging, and to refreshing on a release past the
 * threshold. It returns to idle through onRefreshComplete, which whoever handles onRefresh has to
 * call to collapse the header. setHeaderHeight sizes the header and picks its text from mState, so
 * the state is set before each call.
 */
package com.telvitor.light_zhuoye.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.util.DimensUtil;

/**
 * 下拉刷新列表。列表只有一个头部（下拉提示），所以适配器位置比点击位置小 1。
 */
public class RefreshListView extends ListView {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final TextView mHeader;
    private final int mHeaderHeight;
    private int mState = STATE_IDLE;
    /**
     * -1 means there is no pull anchor: no touch is in progress, or it began while the first row
     * was scrolled out of view.
     */
    private float mDownY = -1;
    private OnRefreshListener mOnRefreshListener;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp is both the pull needed to reach the release state and the header height while
        // refreshing; while dragging, the header can stretch to twice that.
        mHeaderHeight = DimensUtil.dp2Px(context, 48);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        setHeaderHeight(0);
        // A list row of height 0 would be measured freely, so the indicator sits in a wrapper.
        LinearLayout header = new LinearLayout(context);
        header.addView(mHeader);
        // Not selectable, so a tap on the indicator never reaches the item click listener.
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * 刷新结束，收起头部
     */
    public void onRefreshComplete() {
        mState = STATE_IDLE;
        setHeaderHeight(0);
    }

    /**
     * Replaces the layout params with a full-width row of the given height inside the wrapper.
     */
    private void setHeaderHeight(int height) {
        mHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        switch (mState) {
            case STATE_RELEASE:
                mHeader.setText(R.string.refresh_release);
                break;
            case STATE_REFRESHING:
                mHeader.setText(R.string.refresh_refreshing);
                break;
            default:
                mHeader.setText(R.string.refresh_pull);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch anchors a pull only while the top row, the header, is visible.
                mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // While refreshing, moves go straight to the list, so it scrolls and the header
                // keeps its height.
                if (mState == STATE_REFRESHING) {
                    break;
                }
                // A drag that began further down anchors at the point where the list reaches its
                // top.
                if (mDownY < 0 && getFirstVisiblePosition() == 0) {
                    mDownY = ev.getY();
                }
                // The header grows by half the finger's travel. At density 3 the threshold is 144
                // px: a 200 px drag gives pull 100 (pull state), 300 px gives 150 (release state),
                // and beyond 576 px the height is capped at 288. Moving back above the anchor
                // gives 0, which leaves the header at its last height until the finger lifts.
                int pull = mDownY < 0 ? 0 : (int) (ev.getY() - mDownY) / 2;
                if (pull > 0) {
                    mState = pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL;
                    setHeaderHeight(Math.min(pull, mHeaderHeight * 2));
                    // Consuming the move keeps the list from scrolling while the header grows.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                if (mState == STATE_PULL || mState == STATE_RELEASE) {
                    // A release that ends a pull reaches the list as a cancel, so it is never a tap.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Past the threshold the header stays at 48 dp with the refreshing text until
                // onRefreshComplete; a short pull collapses at once.
                if (mState == STATE_RELEASE) {
                    mState = STATE_REFRESHING;
                    setHeaderHeight(mHeaderHeight);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else if (mState == STATE_PULL) {
                    onRefreshComplete();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
