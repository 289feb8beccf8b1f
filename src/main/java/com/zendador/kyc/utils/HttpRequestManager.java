/*
 * The two public calls flatten their arguments into name/value pairs and hand them to post. post
 * URL-encodes the form on the calling thread, sends it from a new thread, then posts the status
 * and body back through a Handler bound to the main looper. Any 2xx answer goes to onSuccess as
 * text; every other status goes to onFailure, including 0 when no status was read. The class has
 * no mutable fields, so calls share no state, and the singleton only gives a single access point.
 */
package com.zendador.kyc.utils;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Form POSTs to the verification server. Each request runs on its own thread; the answer is handed
 * to the callback on the context's main thread.
 */
public class HttpRequestManager {
    private static final HttpRequestManager instance = new HttpRequestManager();

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public void getBizTokenFormBits(Context context, String url, String name, String zjhm, String options,
                                    HttpRequestCallBack callBack) {
        // The fields go out in the order name, zjhm, options.
        post(context, url, callBack, "name", name, "zjhm", zjhm, "options", options);
    }

    public void verifyfromBits(Context context, String url, String sign, String bizToken, byte[] delta,
                               HttpRequestCallBack callBack) {
        // delta is decoded as UTF-8 text for meglive_data; it must not be null, because the String
        // constructor throws on a null array.
        post(context, url, callBack, "sign", sign, "biz_token", bizToken,
                "meglive_data", new String(delta, StandardCharsets.UTF_8));
    }

    /**
     * fields is a flat list of pairs, a name at each even index and its value at the next index;
     * an odd count throws ArrayIndexOutOfBoundsException at fields[i + 1].
     */
    private void post(Context context, final String url, final HttpRequestCallBack callBack, String... fields) {
        final StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                // Only the values are encoded: "a", "b c", "d", "e" gives a=b+c&d=e.
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            // Only UnsupportedEncodingException can land here, and every Java platform supports
            // UTF-8.
            throw new IllegalStateException(e);
        }
        // The Handler is built on the main looper before the thread starts, so the callback runs
        // on the main thread whichever thread called post.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // status stays 0 when opening or writing fails before getResponseCode; that is the
                // 0 the failure callback receives.
                int status = 0;
                byte[] body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    status = connection.getResponseCode();
                    // For statuses of 400 and up, HttpURLConnection.getInputStream throws, and the
                    // body is on the error stream instead.
                    body = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (IOException e) {
                    // The exception text becomes the body, so onFailure gets a readable reason
                    // with its code of 0.
                    body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                final int code = status;
                final byte[] answer = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division picks the class of status: 204 / 100 is 2 and counts as
                        // success, while 0, 302 and 404 all fail.
                        if (code / 100 == 2) {
                            callBack.onSuccess(new String(answer, StandardCharsets.UTF_8));
                        } else {
                            callBack.onFailure(code, answer);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * getErrorStream can return null, which gives an empty array here rather than an exception.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // Reading stops at end of stream (-1), and the stream is closed only after a normal
            // end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
