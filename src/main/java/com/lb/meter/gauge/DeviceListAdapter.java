/*
 * Supplies a ListView with one two-line row per Bluetooth device, showing the name above the
 * address. Callers fill the list through addDevice and empty it through clear. Positions map
 * straight to indexes in that list, so getDevice, getItem and getView all read the same entry.
 * Each row view is reused through a holder kept in its tag.
 */
package com.lb.meter.gauge;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> mDevices;
    private LayoutInflater mInflater;
    private Activity activity;

    public DeviceListAdapter(Activity a) {
        super();
        activity = a;
        mDevices = new ArrayList<BluetoothDevice>();
        mInflater = a.getLayoutInflater();
    }

    /**
     * Ignores a device already in the list, as judged by equals, so repeated scan results for one
     * device give one row; nothing here calls notifyDataSetChanged.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public void clear() {
        mDevices.clear();
    }

    public BluetoothDevice getDevice(int position) {
        return mDevices.get(position);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it shifts when clear empties the list and devices are
        // added again.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // 通用ListView优化方法，使用convertView.setTag()和converView.getTag()，节省View的findViewById的次数，毕竟这个函数挺耗时的。1.需要声明一个类，2需要LayoutInflater
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_2,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.addressText = (TextView) view.findViewById(android.R.id.text2);
            // 方便ViewHolder复用
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        BluetoothDevice device = mDevices.get(position);
        final String deviceName = device.getName();
        // A null or empty name falls back to a fixed text, while the address line is always set
        // from the device.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.nameText.setText(deviceName);
        }
        else {
            viewHolder.nameText.setText("unknown_device");
        }
        viewHolder.addressText.setText(device.getAddress());

        return view;
    }

    class ViewHolder {
        TextView nameText;
        TextView addressText;
    }
}
