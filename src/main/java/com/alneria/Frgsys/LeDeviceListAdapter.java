/*
 * Backs a list view of scanned BLE devices: addDevice keeps each device once, in arrival order,
 * and each row is a TextView with the name, or Unknown device, above the address.
 */
package com.alneria.Frgsys;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The BLE devices seen by a scan, each once, shown by name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {
	private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private final Activity mActivity;

	public LeDeviceListAdapter(Activity activity) {
		mActivity = activity;
	}

	public void addDevice(BluetoothDevice device) {
		// contains uses BluetoothDevice equality, which compares addresses, so repeated scan
		// results for one device add nothing. The list is not refreshed here; the caller must call
		// notifyDataSetChanged.
		if (!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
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
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A recycled row is reused only when it is a TextView; otherwise a new one is made.
		TextView text = view instanceof TextView ? (TextView) view : new TextView(mActivity);
		BluetoothDevice device = mLeDevices.get(i);
		String name = device.getName();
		text.setText((name == null || name.isEmpty() ? "Unknown device" : name) + "\n" + device.getAddress());
		return text;
	}
}
