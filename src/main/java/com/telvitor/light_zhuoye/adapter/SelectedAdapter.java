/*
 * Lists the lights the user has chosen, each with its name, a location label and a checkbox
 * showing whether it is currently connected. Row actions go through the BluetoothUtil singleton:
 * tapping the left area connects that light, and the disconnect text disconnects it. The location
 * button opens LocationSelectDialog for that light. After a disconnect, updateData redraws the
 * list and sends the local ACTION_UPDATE_ADDED_LIST broadcast so that listeners elsewhere can
 * refresh their own view of the added lights.
 */
package com.telvitor.light_zhuoye.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.constants.Actions;
import com.telvitor.light_zhuoye.dialog.LocationSelectDialog;
import com.telvitor.light_zhuoye.entity.LightEntity;
import com.telvitor.light_zhuoye.util.BluetoothUtil;
import com.telvitor.light_zhuoye.util.LightUtil;
import com.telvitor.light_zhuoye.util.ViewUtil;

import java.util.List;

public class SelectedAdapter extends BaseAdapter {
    /**
     * Held by reference; getDataList hands out this same list, and updateData swaps it.
     */
    private List<LightEntity> mData;
    private Context context;
    private BluetoothUtil mBluetoothUtil;

    public SelectedAdapter(Context context, List<LightEntity> data){
        this.context = context;
        mData = data;
        mBluetoothUtil = BluetoothUtil.getInstance();
    }

    /**
     * Duplicates are detected by MAC string. This method does not call notifyDataSetChanged, so
     * the caller must refresh the view after adding.
     */
    public  void addLight(LightEntity lightEntity){
        //		如果重复，就不再添加
        for (LightEntity entity : mData) {
            if(entity.getMac().equals(lightEntity.getMac())){
                return;
            }
        }
        mData.add(lightEntity);
    }

    /**
     * Redraws and broadcasts on every call, even when given the list the adapter already holds, as
     * disconnectLight does.
     */
    public void updateData(List<LightEntity> list){
        mData =list;
        notifyDataSetChanged();
        //发送广播，更新已选列表
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(Actions.ACTION_UPDATE_ADDED_LIST));
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<LightEntity>  getDataList(){
        return mData;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_selected_device, parent, false);
            holder.layLeft = convertView.findViewById(R.id.item_selected_left);
            holder.layRight = convertView.findViewById(R.id.item_selected_lay_right);
            holder.tvName = convertView.findViewById(R.id.item_selected_tv_name);
            holder.checkBoxBleStatus = convertView.findViewById(R.id.item_selected_checkbox_ble);
            holder.tvDisconnect = convertView.findViewById(R.id.item_selected_tv_disconnect);
            holder.btnLocation = convertView.findViewById(R.id.item_selected_btn_position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText("" + mData.get(position).getName());
        holder.btnLocation.setText(LightUtil.getLocation(context, mData.get(position).getLocation()));
        // The checkbox reflects the connection state only at bind time and changes only when the
        // row is drawn again, for example after updateData.
        if (mBluetoothUtil.isDeviceConnected(mData.get(position).getMac())) {
            holder.checkBoxBleStatus.setChecked(true);
        } else {
            holder.checkBoxBleStatus.setChecked(false);
        }
        // A single listener serves both the location button and the disconnect text, telling them
        // apart by view id. The row is looked up by position when the click happens.
        ViewUtil.clickEffectByAlphaWithSrc(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.item_selected_btn_position) {
                    //弹出选择灯位置的对话框
                    new LocationSelectDialog(context, mData.get(position).getMac(), mData.get(position).getName()).show();
                } else if (id == R.id.item_selected_tv_disconnect) {
                    disconnectLight(mData.get(position).getMac());
                }
            }
        }, holder.tvDisconnect, holder.btnLocation);

        //点击左边布局，连接该灯
        holder.layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the item at this bind's position; rebinding a recycled view replaces this
                // listener.
                mBluetoothUtil.connect(((LightEntity) getItem(position)).getMac(),true);
            }
        });
        return convertView;
    }

    /**
     * Passing the current list back to updateData redraws the rows so the checkbox shows the new
     * state, and it also fires the update broadcast.
     */
    private void disconnectLight(String mac) {
        mBluetoothUtil.disconnect(mac);
        //更新已选列表
        updateData(mData);
    }


    class ViewHolder{
        RelativeLayout layLeft,layRight;
        TextView tvName;
        CheckBox checkBoxBleStatus;
        TextView tvDisconnect;
        Button btnLocation;
    }
}
