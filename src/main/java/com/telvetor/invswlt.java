/*
 * Declares native entry points whose bodies live in a library loaded once when the class
 * initializes. If loading fails, only a debug message is logged, so later calls to these methods
 * throw UnsatisfiedLinkError.
 */
package com.telvetor;

import android.util.Log;

public class invswlt {
    static {
        try {
            System.loadLibrary("");
        } catch (UnsatisfiedLinkError e) {
            Log.d("invs", "invs wlt library not found!");
        }
    }

    public static native byte[] Wlt2Bmp(final byte[] wlt);

    public static native void sm3(final byte[] hashval, int len, byte[] sm3hash);

    public static native void sm4enc(final byte[] key, byte[] data, int len, byte[] endata);

    public static native void sm4dec(final byte[] key, byte[] data, int len, byte[] endata);

}
