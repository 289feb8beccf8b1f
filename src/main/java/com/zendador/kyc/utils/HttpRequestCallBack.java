package com.zendador.kyc.utils;

/**
 * Both methods run on the main thread of the Context given to HttpRequestManager.
 */
public interface HttpRequestCallBack {

    /** 2xx answer, with its body */
    void onSuccess(String s);

    /** any other status (0 when no answer came), with the body */
    void onFailure(int statusCode, byte[] bytes);
}
