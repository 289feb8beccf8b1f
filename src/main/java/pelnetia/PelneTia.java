/*
 * Exposes the Cordova action "dkq", which either starts FindBtActivity or reads an ID card and
 * returns its fields as JSON. The read takes the address that MyAapter stores in the "BindDevice"
 * preferences. It connects the shared client, reads, and disconnects in a finally block. Results
 * go back as a JSON string through success or error.
 */
package pelnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.telvetor.BtReaderClient;
import com.telvetor.IClientCallBack;
import com.telvetor.InvsIdCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelneTia extends CordovaPlugin implements IClientCallBack {

	/**
	 * Built once in initialize and reused for every read, with a connect and disconnect around
	 * each one.
	 */
	private BtReaderClient mClient = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		mClient = new BtReaderClient(this.cordova.getActivity());
		mClient.setCallBack(this);
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("dkq")) {
			String message = args.getString(0);

			Log.i("test", message);

			// "set" opens the device picker, anything else reads a card
			if ("set".equals(message)) {
				Context context = this.cordova.getContext();
				Intent intent = new Intent(context, FindBtActivity.class);
				context.startActivity(intent);
			} else {
				readCardToJson(message, callbackContext);
			}

			// Returning true tells Cordova the action was handled; for "set", no callback result
			// is sent.
			return true;
		}
		return false;
	}

	@Override
	public void onBtState(boolean isConnect) {

	}

	private String getAddr() {
		SharedPreferences preferences = cordova.getActivity()
				.getSharedPreferences("BindDevice", Context.MODE_PRIVATE);
		// Gives an empty string when no device has been chosen yet.
		return preferences.getString("Address", "");
	}

	private void readCardToJson(String message, CallbackContext callbackContext) {
		
		JSONObject json = new JSONObject();
		
		try {
			String address = getAddr();
			mClient.connectBt(address);
			InvsIdCard card = mClient.readCard();

			JSONObject card_msg = new JSONObject();

			// Text fields are copied as they are; org.json's put with a null value leaves that key
			// out.
			card_msg.put("name", card.name);
			card_msg.put("sex", card.sex);
			card_msg.put("wgr", card.wgr);
			card_msg.put("nation", card.nation);
			card_msg.put("birth", card.birth);
			card_msg.put("address", card.address);
			card_msg.put("idNo", card.idNo);
			card_msg.put("police", card.police);
			card_msg.put("start", card.start);
			card_msg.put("end", card.end);
			card_msg.put("sam", card.sam);
			card_msg.put("txzNo", card.txzNo);
			card_msg.put("txzCnt", card.txzCnt);
			card_msg.put("type", card.type);

			// Byte fields are Base64-encoded without line breaks and added only when present, so a
			// card with no fingerprint data has no "finger" key.
			if (card.id != null) {
				String id = Base64.encodeToString(card.id, Base64.NO_WRAP);
				card_msg.put("id", id);
			}

			if (card.content != null) {
				String content = Base64.encodeToString(card.content,
						Base64.NO_WRAP);
				card_msg.put("content", content);
			}

			if (card.wlt != null) {
				String wlt = Base64.encodeToString(card.wlt, Base64.NO_WRAP);
				card_msg.put("wlt", wlt);
			}

			if (card.finger != null) {
				String finger = Base64
						.encodeToString(card.finger, Base64.NO_WRAP);
				card_msg.put("finger", finger);
			}
			
			// A success gives {"data":{...card fields...},"result":"success"}.
			json.put("data", card_msg);
			json.put("result", "success");

			callbackContext.success(json.toString());
		} catch (Exception e) {

			try {
				// A failure gives result "fail" with the exception message; msg is left out when
				// that message is null.
				json.put("result", "fail");
				json.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();

			callbackContext.error(json.toString());
		} finally {
			// Runs after both success and error, so every read ends with the link closed before
			// the next connect.
			mClient.disconnectBt();
		}
	}
}
