/*
 * Stand-in for RxVolley (the library is not served): jsonPost really POSTs the JSON body on a
 * worker thread and calls back on the main thread. The system property "rxvolley.server"
 * (e.g. http://127.0.0.1:8080) points every request at that address in place of the URL's
 * scheme and host; unset, the URL is used as it is.
 */
package com.kymjs.rxvolley;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RxVolley {
    public static final String SERVER_PROPERTY = "rxvolley.server";

    private static Handler worker;

    private static synchronized Handler worker() {
        if (worker == null || !worker.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("RxVolley");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }

    public static void jsonPost(final String url, final HttpParams params, final HttpCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        worker().post(new Runnable() {
            @Override
            public void run() {
                String body = null;
                int status = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(target(url)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.getJsonParams().getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : readAll(in);
                    connection.disconnect();
                } catch (IOException e) {
                    deliver(main, callback, null, new VolleyError(status, e.toString(), null));
                    return;
                }
                if (status < 400) {
                    deliver(main, callback, body, null);
                } else {
                    deliver(main, callback, null, new VolleyError(status, "HTTP " + status, body));
                }
            }
        });
    }

    private static void deliver(Handler main, final HttpCallback callback, final String body, final VolleyError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(body);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Unlike RxVolley, which posts to the URL as given, this stub reads the rxvolley.server system
     * property. It replaces everything before the URL's path with the property's value: a URL
     * whose path starts with /log keeps /log after the value, and a URL without a path becomes the
     * value alone.
     */
    private static String target(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
