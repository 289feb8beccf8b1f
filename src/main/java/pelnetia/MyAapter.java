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
	private int temp = -1;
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
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		
		int resId = 0;
		int textview_id = 0;
		int radioid = 0;
		
		resId = MResource.getIdByName(mcontext, "layout", "item");
		textview_id = MResource.getIdByName(mcontext, "id", "tv");
		radioid = MResource.getIdByName(mcontext, "id", "radioButton");
		
		
		try {
			// A new row is inflated on every call; the recycled view passed in is never reused.
			view = layoutInflater.inflate(resId, null);
			TextView textView = (TextView) view.findViewById(textview_id);
			DeviceInfo deviceInfo = mDeviceInfoList.get(position);
			if (null != deviceInfo) {
				textView.setText(deviceInfo.name + "\n" + deviceInfo.address);
				RadioButton button = (RadioButton) view.findViewById(radioid);
				// the button id carries the list position for the listener
				button.setId(position);
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							try {
								int bufferTemp = temp;
								// temp holds the position of the last checked button, so a rebuilt
								// row at that position is shown checked.
								temp = buttonView.getId();
								DeviceInfo deviceInfo = mDeviceInfoList
										.get(temp);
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
								if (bufferTemp != temp) {
									notifyDataSetChanged();
								}
							} catch (Exception ex) {

							}

						}
					}
				});
				
				String address = mcontext.getSharedPreferences("BindDevice", Context.MODE_PRIVATE)
						.getString("Address", "");
				
				// Rows whose address matches the stored binding, compared ignoring case, start out
				// checked, which also runs the listener and rewrites the same preferences.
				if(deviceInfo.address.equalsIgnoreCase(address) && !button.isChecked()){
					button.setChecked(true);
				}
				
				if (temp == position) {
					button.setChecked(true);
				}
			}
		} catch (Exception ex) {
			// Any failure while building the row yields null instead of a view.
			return null;
		}
		return view;
	}
}
