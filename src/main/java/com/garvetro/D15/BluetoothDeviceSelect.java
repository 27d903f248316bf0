/*
 * Lets the player pick a Bluetooth device. The list starts with the paired devices and grows as
 * discovery's ACTION_FOUND broadcasts reach the receiver. Each row shows a device's name and
 * address, and mAddresses holds the addresses in the same order, so a clicked position maps
 * straight to an address. Discovery is cancelled when a row is picked and again on destroy, where
 * the receiver is also unregistered.
 */
package com.garvetro.D15;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that discovery finds, by name and address. Picking one
 * returns RESULT_OK with its address in EXTRA_DEVICE_ADDRESS; back returns RESULT_CANCELED.
 */
public class BluetoothDeviceSelect extends Activity implements AdapterView.OnItemClickListener
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mAdapter;
	private ArrayAdapter<String> mDeviceNames;
	/**
	 * Parallel to mDeviceNames: index i of each list describes the same device.
	 */
	private final List<String> mAddresses = new ArrayList<String>();

	// Adds each device that discovery finds
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			addDevice((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(mDeviceNames);
		list.setOnItemClickListener(this);
		setContentView(list);

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mAdapter.getBondedDevices())
			addDevice(device);

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device)
	{
		// Discovery may find a device again, or one already paired
		if (mAddresses.contains(device.getAddress()))
			return;
		// Both lists grow together, which keeps their positions aligned.
		mAddresses.add(device.getAddress());
		mDeviceNames.add(device.getName() + "\n" + device.getAddress());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mAdapter.cancelDiscovery();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mAdapter.cancelDiscovery();
		// Matches the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mReceiver);
	}
}
