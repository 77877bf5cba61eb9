/*
 * Backs the device list view with the BLE devices that a scan reports. addDevice appends a device
 * unless one with the same MAC is already listed, and clear empties the list so a new scan starts
 * from nothing. getView shows each device as its name over its MAC, and reuses row views through a
 * ViewHolder kept in the view's tag.
 */
package com.cydavia.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;

/**
 * Holds the BLE devices found by a scan, in discovery order and one row per address.
 */
public class LeDeviceListAdapter extends BaseAdapter {

    /**
     * List positions are discovery order, so position i in getDevice, getItem and getView is the
     * i-th distinct MAC added.
     */
    private ArrayList<BleDevice> mLeDevices;
    private LayoutInflater mInflator;

    public LeDeviceListAdapter(Activity a) {
        super();
        mLeDevices = new ArrayList<BleDevice>();
        mInflator = a.getLayoutInflater();
    }

    public void addDevice(BleDevice device) {
        // Each scan result is a new BleDevice, so duplicates are found by address.
        for (BleDevice d : mLeDevices) {
            // A linear search, so each add costs one comparison per listed device. The first entry
            // seen for an address is kept, and later results for it are dropped even if they now
            // carry a name.
            if (d.getMac().equals(device.getMac())) return;
        }
        mLeDevices.add(device);
    }

    public BleDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the list index, so after clear and a new scan the same id can refer to a
        // different device.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // The platform two-line item: the name goes in text1 and the address in text2.
            view = mInflator.inflate(android.R.layout.simple_list_item_2, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView) view.findViewById(android.R.id.text1);
            viewHolder.deviceAddress = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(viewHolder);
        } else {
            // A recycled row already holds its two TextViews in the tag, so no findViewById runs
            // for it.
            viewHolder = (ViewHolder) view.getTag();
        }
        BleDevice device = mLeDevices.get(i);
        final String deviceName = device.getName();
        // A null or empty name shows the fixed text "unknown_device", so every row has a first
        // line.
        if (deviceName != null && deviceName.length() > 0)
            viewHolder.deviceName.setText(deviceName);
        else
            viewHolder.deviceName.setText("unknown_device");
        viewHolder.deviceAddress.setText(device.getMac());
        return view;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }
}
