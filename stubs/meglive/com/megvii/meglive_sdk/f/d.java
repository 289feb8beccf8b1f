// Stand-in for the MegLive SDK (not served by any registry): the colours the flash screen shows.
package com.megvii.meglive_sdk.f;

import android.graphics.Color;

public class d {
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.BLUE};

    public static int a(int step) {
        return COLORS[step % COLORS.length];
    }
}
