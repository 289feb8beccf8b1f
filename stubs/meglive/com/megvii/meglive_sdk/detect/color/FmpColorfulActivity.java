// Stand-in for the MegLive SDK's colour-flash liveness screen (not served by any registry). It fades
// in (listener FmpColorfulActivity$6), then flashes its colours (listener FmpColorfulActivity$13,
// which counts the flashes in aH), records each flashed colour as the liveness data and reports it
// through MegLiveManager.
package com.megvii.meglive_sdk.detect.color;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.megvii.meglive_sdk.f.d;
import com.megvii.meglive_sdk.manager.MegLiveManager;

public class FmpColorfulActivity extends Activity {
    int aH;
    private View screen;
    private int color;
    private final StringBuilder data = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new View(this);
        setContentView(screen);
        setColor(d.a(0));
        ObjectAnimator opening = ObjectAnimator.ofFloat(screen, View.ALPHA, 0f, 1f).setDuration(300);
        opening.addListener(new FmpColorfulActivity$6(this));
        opening.start();
    }

    private void setColor(int color) {
        this.color = color;
        screen.setBackgroundColor(color);
    }

    private void flash() {
        ObjectAnimator flash = ObjectAnimator.ofFloat(screen, View.ALPHA, 1f, 0.2f, 1f).setDuration(300);
        flash.addListener(new FmpColorfulActivity$13(this));
        flash.start();
    }

    /** opening done: the first flash */
    static void access$5600(FmpColorfulActivity activity) {
        activity.flash();
    }

    /** a flash ended: its colour goes into the liveness data */
    static void access$5700(FmpColorfulActivity activity) {
        activity.data.append(String.format("%08x;", activity.color));
    }

    /** next colour, flashed */
    static void access$3700(FmpColorfulActivity activity, int color) {
        activity.setColor(color);
        activity.flash();
    }

    /** all steps done: report and close */
    static void access$6000(FmpColorfulActivity activity) {
        MegLiveManager.getInstance().finishDetect(activity.data.toString());
        activity.finish();
    }
}
