/*
 * onCreate builds the list from the bonded devices, then adds each device that an ACTION_FOUND
 * broadcast delivers while discovery runs. addDevice keeps one row per address, compared ignoring
 * case. The receiver is registered and discovery started only when a default adapter exists, and
 * onDestroy undoes both under that same check.
 */
package pelnetia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.telvetor.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader picker: lists the bonded readers and those that discovery finds; checking a row binds that
 * reader (MyAapter stores it under "BindDevice").
 */
public class FindBtActivity extends Activity {

	private final List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();
	private MyAapter mAdapter;
	private BluetoothAdapter mBtAdapter;

	/**
	 * mAdapter is set in onCreate before this receiver is registered, so it is never null here.
	 */
	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at runtime through MResource.
		setContentView(MResource.getIdByName(this, "layout", "activity_find_bt"));
		ListView listView = findViewById(MResource.getIdByName(this, "id", "lv_devices"));
		mAdapter = new MyAapter(this, mDevices, false);
		listView.setAdapter(mAdapter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the list stays empty and the receiver is never registered,
		// which is why onDestroy checks mBtAdapter before unregistering.
		if (mBtAdapter == null) {
			return;
		}
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter.startDiscovery();
	}

	/**
	 * A bonded reader that discovery finds again, even with its address in lowercase, is skipped
	 * here, so each address appears once.
	 */
	private void addDevice(BluetoothDevice device) {
		for (DeviceInfo info : mDevices) {
			if (info.address.equalsIgnoreCase(device.getAddress())) {
				return;
			}
		}
		mDevices.add(new DeviceInfo(device.getName(), device.getAddress()));
	}

	@Override
	protected void onDestroy() {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mFoundReceiver);
		}
		super.onDestroy();
	}
}
