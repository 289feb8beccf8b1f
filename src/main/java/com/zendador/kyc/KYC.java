/*
 * Bridges a Cordova call to the face-verification screen. execute stores the caller's callback in
 * the CordovaUtil singleton and launches Main2Activity with the first argument as its "msg" extra.
 * onActivityResult later takes that same stored callback and reports the activity's "result" text
 * as success or error.
 */
package com.zendador.kyc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zendador.kyc.utils.CordovaUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class KYC extends CordovaPlugin {
    private static final String TAG = "Main2Activity";

    /**
     * Holds the most recent result text; each handled result code overwrites it.
     */
    public String ret = "";
    private CallbackContext mCallbackContext;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "action:" + action);
        if ("doKycFun".equals(action)) {

            // Stored before launching because onActivityResult receives no callback of its own; a
            // later call replaces the earlier one.
            CordovaUtil.getInstance().setCallbackContext(callbackContext);
            //解析传参
            try {
                String msg = args.getString(0);
                Intent i = new Intent().setClass(cordova.getActivity(), Main2Activity.class);
                i.putExtra("msg", msg);
                i.setPackage(cordova.getActivity().getApplicationContext().getPackageName());
                cordova.startActivityForResult(this, i, 0);
                cordova.setActivityResultCallback(this);
                return true;
            } catch (Exception e) {

                Log.e(TAG, e.getMessage(), e);
                callbackContext.error(e.getMessage());
                return false;
            }
        }
        // Any action other than doKycFun, including a null one, ends here with an error and false.
        callbackContext.error("调用方法出错");
        return false;
    }

    /**
     * 当接收 activity 返回的值
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "resultCode:" + resultCode);
        // Only two codes are answered: the activity's failure code SHIBAI, with a fixed message
        // when no Intent comes back, and RESULT_OK. Any other code, such as a cancel, sends
        // nothing to the callback.
        if (resultCode == Main2Activity.SHIBAI) {
            if(data != null){
                ret = data.getExtras().getString("result");
            }else{
                ret = "认证失败";
            }
            CordovaUtil.getInstance().getCallbackContext().error(ret);
        } else if (resultCode == Activity.RESULT_OK) {
            ret = data.getExtras().getString("result");
            CordovaUtil.getInstance().getCallbackContext().success(ret);
            Log.i(TAG, "ret:" + ret);
        }
    }
}
