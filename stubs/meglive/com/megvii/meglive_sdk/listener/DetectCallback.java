// Stand-in for the MegLive SDK (not served by any registry): the detection callback.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {

    void onDetectFinish(String bizToken, int errorCode, String errorMessage, String data);
}
