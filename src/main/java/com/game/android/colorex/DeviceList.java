/*
 * Lets the user pick the peer for a two-player game. onCreate lists the bonded devices, registers
 * a receiver for devices a scan finds and starts discovery. A tap stops the scan and finishes with
 * the chosen address. Leaving without a tap returns RESULT_CANCELED, which is set first. onDestroy
 * stops the scan and unregisters the receiver.
 */
package com.game.android.colorex;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a scan finds, each as its name and address on two lines.
 * Picking one returns its address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceList extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> devices;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are already listed from getBondedDevices, so the receiver skips them
			// to avoid listing them twice.
			if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
				devices.add(device.getName() + "\n" + device.getAddress());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(devices);
		setContentView(list);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The scan is stopped before returning because it slows the connection the caller
				// makes next.
				bluetoothAdapter.cancelDiscovery();
				// the address is the last 17 characters of the row
				String row = devices.getItem(position);
				Intent intent = new Intent();
				// For a row such as "Phone\nAA:BB:CC:DD:EE:FF", the last 17 characters are the
				// address without the name or the line break.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			devices.add(device.getName() + "\n" + device.getAddress());
		}
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
