/*
 * Backs the list of Bluetooth devices found during a scan, showing each device's name, address and
 * a signal-strength icon. Scan results arrive through addData, which appends a device only once
 * but always records its latest RSSI in a map keyed by address. getView reads that map to pick one
 * of six icons through getRssiResId. clean empties the list and the map together so the two stay
 * in step.
 */
package com.telvitor.light_zhuoye.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.light_zhuoye.R;

import java.util.HashMap;
import java.util.List;

public class ScanAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: addData and clean change the caller's list in place.
     */
    private List<BluetoothDevice> mDataList;
    private Context mContext;
    private HashMap<String,Integer> mRssiMap = new HashMap<>();

    public ScanAdapter(Context context, List<BluetoothDevice> dataList){
        super();
        mDataList = dataList;
        this.mContext = context;
    }

    /**
     * Only a first sighting triggers a redraw; a repeat sighting just overwrites the stored RSSI,
     * which shows up the next time the row is drawn.
     */
    public void addData(BluetoothDevice device,int rssi) {
        if (!mDataList.contains(device)) {
            mDataList.add(device);
            notifyDataSetChanged();
        }
        mRssiMap.put(device.getAddress(),rssi);
    }

    public void clean() {
        // Guards against a null list passed to the constructor; without it clean would throw.
        if (mDataList != null) {
            mDataList.clear();
            mRssiMap.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_scan_device, null);
            holder.tv_name = convertView.findViewById(R.id.item_scan_device_tv_name);
            holder.tv_mac = convertView.findViewById(R.id.item_scan_device_tv_address);
            holder.iv_rssi = convertView.findViewById(R.id.item_scan_device_iv_rssi);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }


        // A device that reports no name is shown as "Ble_Light" instead.
        String name = mDataList.get(position).getName();
        if(name != null){
            holder.tv_name.setText(""+mDataList.get(position).getName());
        }else{
            holder.tv_name.setText("Ble_Light");
        }
        holder.tv_mac.setText(""+mDataList.get(position).getAddress());


        // Unboxing needs an RSSI entry for this address, which addData stores for every device it
        // adds.
        int rssi = mRssiMap.get(mDataList.get(position).getAddress());

        int resId = getRssiResId(rssi);
        holder.iv_rssi.setImageResource(resId);

        return convertView;
    }

    /**
     * Each band uses a strict comparison, so a boundary value falls into the weaker band: -70
     * gives rssi_4, -72 gives rssi_4, -85 gives rssi_1, and -90 or lower gives rssi_0.
     */
    private int getRssiResId(int rssi) {
            int resId;
            if (rssi > -70)      resId = R.mipmap.add_device_rssi_5;
            else if (rssi > -75) resId = R.mipmap.add_device_rssi_4;
            else if (rssi > -80) resId = R.mipmap.add_device_rssi_3;
            else if (rssi > -85) resId = R.mipmap.add_device_rssi_2;
            else if (rssi > -90) resId = R.mipmap.add_device_rssi_1;
            else                 resId = R.mipmap.add_device_rssi_0;
        return resId;
    }

    class ViewHolder{
        TextView tv_name;
        TextView tv_mac;
        ImageView iv_rssi;
    }
}
