// Stand-in for the MegLive SDK (not served by any registry): the pre-detect callback.
package com.megvii.meglive_sdk.listener;

public interface PreCallback {

    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String errorMessage);
}
