// Stand-in for the MegLive SDK (not served by any registry). No network and no camera: pre-detect
// accepts any non-empty biz token with 1000, and startDetect opens the colour-flash screen, which
// reports its liveness data to the DetectCallback.
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.content.Intent;

import com.megvii.meglive_sdk.detect.color.FmpColorfulActivity;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public class MegLiveManager {
    private static final MegLiveManager instance = new MegLiveManager();

    private Context context;
    private String packageName;
    private String bizToken;
    private DetectCallback detectCallback;

    public static MegLiveManager getInstance() {
        return instance;
    }

    public void setManifestPack(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        this.context = context;
        this.bizToken = bizToken;
        callback.onPreStart();
        if (bizToken == null || bizToken.isEmpty()) {
            callback.onPreFinish(bizToken, -1, "no biz token");
        } else {
            callback.onPreFinish(bizToken, 1000, "");
        }
    }

    public void setVerticalDetectionType(int type) {
        // no camera in the stand-in, so no detection orientation to set
    }

    public void startDetect(DetectCallback callback) {
        detectCallback = callback;
        context.startActivity(new Intent(context, FmpColorfulActivity.class).setPackage(packageName));
    }

    /** Called by the flash screen when its colour steps are done. */
    public void finishDetect(String data) {
        detectCallback.onDetectFinish(bizToken, 1000, "", data);
    }
}
