/*
 * Listener that calls the activity's access$5600 whenever its animation ends, with no counter or
 * branching, so every end does the same.
 */
package com.megvii.meglive_sdk.detect.color;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class FmpColorfulActivity$6
        extends AnimatorListenerAdapter {
    final FmpColorfulActivity activity;

    FmpColorfulActivity$6(
            FmpColorfulActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(
            Animator animator) {
        super.onAnimationEnd(animator);
        FmpColorfulActivity.access$5600(this.activity);
    }
}
