/*
 * Backs a list of found devices in which each row shows a device's name and address next to a
 * radio button. Checking a button saves that device's name, address and the adapter's BLE flag to
 * the "BindDevice" preferences. Then the list is redrawn so the earlier choice shows unchecked.
 * When a row is built, it starts checked if its address matches the stored one or its position is
 * the last one checked.
 */
package pelnetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvetor.DeviceInfo;

import java.util.List;

public class MyAapter extends BaseAdapter {

	private List<DeviceInfo> mDeviceInfoList;
	private LayoutInflater layoutInflater;
	private Context mcontext;
	/**
	 * Position of the last button the user checked, or -1 when none has been checked since this
	 * adapter was made.
	 */
	private int checkedPosition = -1;
	/**
	 * Written as "bleAddress" beside every saved choice.
	 */
	private boolean mBle = false;

	MyAapter(Context context, List<DeviceInfo> deviceInfoList, boolean bBle) {
		mcontext = context;
		mDeviceInfoList = deviceInfoList;
		mBle = bBle;
		layoutInflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return mDeviceInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Ids are looked up by name for every row; a missing one comes back as 0 and makes inflate
		// or findViewById throw, which ends in the catch below.
		int resId = MResource.getIdByName(mcontext, "layout", "item");
		int textview_id = MResource.getIdByName(mcontext, "id", "tv");
		int radioid = MResource.getIdByName(mcontext, "id", "radioButton");
		
		
		try {
			// The recycled view passed in is not reused; each call inflates a fresh row.
			view = layoutInflater.inflate(resId, null);
			TextView textView = view.findViewById(textview_id);
			DeviceInfo deviceInfo = mDeviceInfoList.get(position);
			if (null != deviceInfo) {
				textView.setText(deviceInfo.name + "\n" + deviceInfo.address);
				RadioButton button = view.findViewById(radioid);
				// the button id carries the list position for the listener
				button.setId(position);
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							try {
								int previousPosition = checkedPosition;
								// a rebuilt row at the last checked position is shown checked
								checkedPosition = buttonView.getId();
								DeviceInfo deviceInfo = mDeviceInfoList
										.get(checkedPosition);
								SharedPreferences.Editor preferences = mcontext
										.getSharedPreferences("BindDevice",
												Context.MODE_PRIVATE).edit();
								preferences.putString("Name",
										deviceInfo.name);
								preferences.putString("Address",
										deviceInfo.address);
								preferences.putBoolean("bleAddress", mBle);
								// commit writes synchronously, so the address is stored before
								// PelneTia reads it for the next card read.
								preferences.commit();
								// the row checked before is drawn again, unchecked
								if (previousPosition != checkedPosition) {
									notifyDataSetChanged();
								}
							} catch (Exception ex) {

							}

						}
					}
				});
				
				String address = mcontext.getSharedPreferences("BindDevice", Context.MODE_PRIVATE)
						.getString("Address", "");
				
				// Compares case-insensitively, so a stored "aa:bb" checks a row showing "AA:BB".
				// setChecked fires the listener set above, which records this position and writes
				// the same choice back.
				if(deviceInfo.address.equalsIgnoreCase(address) && !button.isChecked()){
					button.setChecked(true);
				}
				
				if (checkedPosition == position) {
					button.setChecked(true);
				}
			}
		} catch (Exception ex) {
			// Any failure while building the row returns null instead of a view.
			return null;
		}
		return view;
	}
}
