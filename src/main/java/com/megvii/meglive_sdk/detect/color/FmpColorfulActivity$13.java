/*
 * Listener that reacts each time an animation attached to an FmpColorfulActivity ends: it first
 * calls access$5700, then increments the activity's aH and passes d.a(2) to access$3700 on the
 * first end, or d.a(1) plus access$6000 on the second.
 */
package com.megvii.meglive_sdk.detect.color;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.megvii.meglive_sdk.f.d;

final class FmpColorfulActivity$13
        extends AnimatorListenerAdapter {
    final FmpColorfulActivity activity;

    FmpColorfulActivity$13(
            FmpColorfulActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(
            Animator animator) {
        super.onAnimationEnd(animator);
        FmpColorfulActivity.access$5700(this.activity);
        // Counts finished runs; the first and second end trigger different steps
        activity.aH++;
        if (activity.aH == 1) {
            FmpColorfulActivity.access$3700(this.activity, d.a(2));
            return;
        }
        // From the third end on, neither branch matches, so only access$5700 and the increment
        // run.
        if (activity.aH == 2) {
            FmpColorfulActivity.access$3700(this.activity, d.a(1));
            FmpColorfulActivity.access$6000(this.activity);
        }
    }
}
