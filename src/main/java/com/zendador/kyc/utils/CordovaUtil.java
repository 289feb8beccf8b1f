package com.zendador.kyc.utils;

import org.apache.cordova.CallbackContext;

/**
 * Holds the CallbackContext of the running doKycFun call, so that KYC.onActivityResult can answer it.
 */
public class CordovaUtil {
    private static final CordovaUtil instance = new CordovaUtil();

    /**
     * One slot for the whole process: a second doKycFun replaces the first context, and only the
     * latest call gets the answer.
     */
    private CallbackContext callbackContext;

    public static CordovaUtil getInstance() {
        return instance;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
