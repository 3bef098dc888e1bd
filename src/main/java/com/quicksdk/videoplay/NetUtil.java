/*
 * Sends every short-video request through one private send method, which opens a connection to
 * Constant.BOX_HOST plus a path. A null body means a GET with parameters in the query string, and
 * a form body means a urlencoded POST. The reply is read in full, logged, parsed as JSON and
 * checked before any callback. Typed calls get a VideoData or CommitData object and untyped ones
 * the raw string. Like and unlike pass no callback, so their outcome is only logged.
 */
package com.quicksdk.videoplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrora.and.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Short-video calls against Constant.BOX_HOST. Each runs on its own thread; callbacks arrive on the
 * main thread. A reply whose "status" is not true goes to onFailed with its message.
 */
public class NetUtil {
    private static final String TAG = "gamebox_video";
    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void getVideo(Context context, String authToken, VideoCallBack callBack) {
        // The token is URL-encoded into the query, and a null one is sent as an empty value.
        send("api/video/list?authToken=" + enc(authToken), null, VideoData.class, callBack);
    }

    public static void getCommit(Context context, String productId, String videoId, VideoCallBack callBack) {
        send("api/video/comments?productId=" + enc(productId) + "&videoId=" + enc(videoId), null, CommitData.class, callBack);
    }

    public static void postCommit(Context context, int videoId, String authToken, String productCode, String productId, String content, VideoCallBack callBack) {
        // videoId is an int here but a String in postLike and unLike; form encodes every value.
        send("api/video/comment", form("videoId", String.valueOf(videoId), "authToken", authToken, "productCode", productCode,
                "productId", productId, "content", content), null, callBack);
    }

    public static void postLike(Context context, String productId, String videoId, String authToken, String productCode) {
        send("api/video/like", form("productId", productId, "videoId", videoId, "authToken", authToken, "productCode", productCode), null, null);
    }

    public static void unLike(Context context, String productId, String videoId, String authToken, String productCode) {
        send("api/video/unlike", form("productId", productId, "videoId", videoId, "authToken", authToken, "productCode", productCode), null, null);
    }

    // type null: the raw reply is handed over as a String
    private static void send(final String path, final String body, final Class<?> type, final VideoCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(Constant.BOX_HOST + path).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Only POST calls have a body; without one the connection keeps
                    // HttpURLConnection's default GET.
                    if (body != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    // Any status other than 200 is a failure, reported with the path and code, and
                    // the body is not read.
                    if (code != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        fail(callBack, path + " http " + code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // The reply is buffered in memory so it can be logged and parsed twice, once
                    // for status and once into the target type.
                    while ((n = in.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    in.close();
                    conn.disconnect();
                    String reply = bos.toString("UTF-8");
                    Log.d(TAG, path + " -> " + reply);
                    JSONObject json = JSON.parseObject(reply);
                    // getBooleanValue gives false when status is missing, so a reply without it
                    // counts as a failure.
                    if (!json.getBooleanValue("status")) {
                        fail(callBack, json.getString("message"));
                        return;
                    }
                    // Parsing into the type happens on the worker thread; only the callback itself
                    // is posted to the main thread.
                    final Object result = type == null ? reply : JSON.parseObject(reply, type);
                    if (callBack != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(result);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Network, parse and I/O failures all end here and reach onFailed as the
                    // exception's text.
                    Log.e(TAG, path + " failed", e);
                    fail(callBack, e.toString());
                }
            }
        }).start();
    }

    private static void fail(final VideoCallBack callBack, final String msg) {
        Log.e(TAG, "failed: " + msg);
        // Calls made without a callback, such as like and unlike, stop after logging.
        if (callBack == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailed(msg);
            }
        });
    }

    /**
     * Takes alternating keys and values, joins pairs with '&' and encodes only the values: ("a","x
     * y","b","1") gives a=x+y&b=1. It needs an even number of arguments.
     */
    private static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(kv[i]).append('=').append(enc(kv[i + 1]));
        }
        return sb.toString();
    }

    private static String enc(String value) {
        try {
            // null is sent as an empty string, and a value that fails to encode is also sent as
            // empty.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
