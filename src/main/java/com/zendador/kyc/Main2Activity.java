/*
 * Runs one face-verification round and returns its outcome through the activity result. onCreate
 * shows a progress dialog and readies the liveness SDK, then camera and storage permissions are
 * requested in turn before beginDetect posts the name, id number and options from the "msg" JSON
 * to get a biz token. The token drives SDK pre-detection and detection through the PreCallback and
 * DetectCallback methods. The detection data is then posted to the verify endpoint along with the
 * sign kept from the token reply. Success sets RESULT_OK with the server text under "result";
 * handled failures go through returnSbData.
 */
package com.zendador.kyc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zendador.kyc.utils.HttpRequestCallBack;
import com.zendador.kyc.utils.HttpRequestManager;
import pelnetia.MResource;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends Activity implements DetectCallback, PreCallback {
    private static final String TAG = "Main2Activity";

    //平台撂下的变量
    private MegLiveManager megLiveManager;
    /**
     * Server base address from the msg JSON; beginDetect sets it and verify reuses it to build its
     * own endpoint.
     */
    private String baseUrl = "";
    /**
     * Sign from the biz-token reply; getBizToken's success path must set it before verify sends
     * it.
     */
    private String sign = "";
    /*0-活体认证 1-强制可见光活体*/
    private int buttonType = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;
    /**
     * Failure result code; KYC compares against it to pick the error callback. It differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int SHIBAI = -99;



    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "activity_main2"));
        mProgressDialog = new ProgressDialog(this);
        // Shown before any work starts and not cancelable, so it stays up through the permission
        // prompts and network calls; progressDialogDismiss is the only place that closes it.
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        init();
    }

    private void init() {
        megLiveManager = MegLiveManager.getInstance();
        megLiveManager.setManifestPack(this, "com.zendador.yth");
        requestCameraPerm();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCameraPerm() {
        // Below API 23, permissions are granted at install, so detection starts at once. On newer
        // versions, camera is checked first and storage only after camera is granted; when a
        // prompt is needed, onRequestPermissionsResult continues the chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //验证是否许可权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                requestWriteExternalPerm();
            }
        } else {
            beginDetect(buttonType);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestWriteExternalPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //验证是否许可权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //申请权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
            } else {
                beginDetect(buttonType);
            }
        } else {
            beginDetect(buttonType);
        }
    }

    private void beginDetect(int buttonType) {
        try {
            Intent intent = getIntent();
            String msg = intent.getStringExtra("msg");
            Log.i(TAG, "msg:" + msg);
            JSONObject msgJson = new JSONObject(msg);
            baseUrl = msgJson.optString("url");
            String grqch = msgJson.optString("grqch");
            String zjhm = msgJson.optString("zjhm");
            String options = "{}";
            //如果传入了options
            if (msgJson.has("options")) {
                options = msgJson.getString("options");
                Log.i(TAG, "options:" + options);
            }
            // optString yields an empty string for a missing key, so a missing url, grqch or zjhm
            // fails the trimmed-length test just as a blank one does.
            if (baseUrl == null || grqch == null || zjhm == null || baseUrl.trim().length() < 1 || grqch.trim().length() < 1 || zjhm.trim().length() < 1) {
                returnSbData("URL，姓名,身份证不能为空");
                return;
            }

            // Example: a url of "base" posts to "base/appfaceication/getBizToken", and options
            // stays "{}" when the JSON has no options key.
            getBizToken(grqch, zjhm, options, baseUrl + "/appfaceication/getBizToken");

        } catch (JSONException e) {
            // A msg that does not parse as a JSON object ends the activity through the failure
            // path, carrying the parser's message.
            returnSbData("statusCode=" + e.getMessage());
        }

    }

    //Bitmap转byte[]
    private static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * 获取biztoken
     */
    private void getBizToken(String name, String zjhm, String options, String url) {
        mProgressDialog.show();
        HttpRequestManager.getInstance().getBizTokenFormBits(this, url, name, zjhm, options, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String s) {
                String bizToken = "";
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getString throws when type is missing, and the catch below turns that into a
                    // failure result that includes the raw body. Only the exact value success
                    // continues.
                    String type = jsonObject.getString("type");
                    if (!"success".equals(type)) {
                        returnSbData(jsonObject.optString("msg"));
                        return;
                    } else {
                        JSONObject data = jsonObject.optJSONObject("data");
                        bizToken = data.optString("biz_token");
                        // Kept in a field because verify, reached much later from onDetectFinish,
                        // sends it along with the token.
                        sign = data.optString("sign");
                    }
                    Log.i(TAG, "bizToken" + bizToken);

                    // Passing this as the PreCallback routes the outcome to onPreStart and
                    // onPreFinish; "zh" is the language argument.
                    megLiveManager.preDetect(Main2Activity.this, bizToken, "zh", "https://api.megvii.com", Main2Activity.this);
                } catch (JSONException e) {
                    Log.w("onFailure", "statusCode=" + e.getMessage() + ",responseBody" + s);
                    returnSbData("statusCode=" + e.getMessage() + ",responseBody" + s);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, byte[] bytes) {
                // The body bytes are decoded with the platform default charset and echoed into the
                // failure result together with the HTTP status.
                Log.w("onFailure", "statusCode=" + statusCode + ",responseBody" + new String(bytes));
                returnSbData("statusCode=" + statusCode + ",responseBody" + new String(bytes));
            }
        });
    }

    /**
     * 检测结束
     *
     * @param bizToken  biztoken
     * @param errorCode errorCode
     */
    @Override
    public void onDetectFinish(String bizToken, int errorCode, String errorMessage, String data) {
        // 1000 is the code treated as success in both SDK callbacks. data is turned into bytes with
        // the platform's default charset before it is sent to verify.
        if (errorCode == 1000) {
            byte[] delta = data.getBytes();
            verify(bizToken, delta);
        } else {
            returnSbData("onPreFinish errorCode:" + errorCode + ",errorMessage:" + errorMessage);
        }
    }

    @Override
    public void onPreStart() {
        // the progress dialog stays up while pre-detect runs
        progressDialogShow();
    }

    @Override
    public void onPreFinish(String biztoken, int errorCode, String errorMessage) {

        progressDialogDismiss();
        Log.i(TAG, "onPreFinish errorCode:" + errorCode + ",errorMessage:" + errorMessage);
        // Detection starts only after a successful pre-detect. Passing this as the DetectCallback
        // makes onDetectFinish receive the outcome.
        if (errorCode == 1000) {
            megLiveManager.setVerticalDetectionType(0);
            megLiveManager.startDetect(Main2Activity.this);
        } else {
            returnSbData("onPreFinish errorCode:" + errorCode + ",errorMessage:" + errorMessage);
        }
    }

    /**
     * 根据delta 去验证
     *
     * @param bizToken biztoken
     * @param delta    delta
     */
    private void verify(String bizToken, byte[] delta) {
        progressDialogShow();
        String url = baseUrl + "/appfaceication/verify";
        // Relies on baseUrl and sign saved during the token step, so it only makes sense after
        // getBizToken has succeeded.
        HttpRequestManager.getInstance().verifyfromBits(this, url, sign, bizToken, delta, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.w("result", s);
                progressDialogDismiss();
                Intent intent = new Intent();
                intent.putExtra("result", s);
                // The raw response body becomes the "result" extra, which KYC passes to its
                // success callback.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, byte[] bytes) {
                // Only the body text is returned here; the status code is dropped.
                returnSbData(new String(bytes));
            }
        });
    }

    private void progressDialogDismiss() {
        // The work is posted to the UI thread, so these helpers can be called from the HTTP and
        // SDK callbacks on whatever thread those run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Common failure exit: the message goes under "result" with code SHIBAI, which KYC forwards to
     * its error callback, and then the activity finishes.
     */
    private void returnSbData(String data) {
        Log.w("认证失败",data);
        progressDialogDismiss();
        Intent intent = new Intent();
        intent.putExtra("result", data);
        setResult(SHIBAI, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requests with other codes are ignored. A denial of either permission ends the activity
        // through returnSbData, while a grant moves on to the next step.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted，开始申请文件读取权限
                requestWriteExternalPerm();
            } else {
                // Permission Denied
                returnSbData("拒绝了权限申请");
            }
        } else if (requestCode == EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted，开始活体
                beginDetect(buttonType);
            } else {
                // Permission Denied
                returnSbData("拒绝了权限申请");
            }
        }
    }

}
