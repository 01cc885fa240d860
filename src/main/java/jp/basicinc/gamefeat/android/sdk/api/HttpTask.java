/*
 * Runs one HTTP request per call on a new background thread and reports the outcome to a
 * RequestCallback on the main looper. get and post differ only in the body: a null body means GET.
 * Every request ends in one onSuccess or one onError, and then onFinish. onCancel is never called
 * from here.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask {
    private final RequestCallback callback;

    public HttpTask(final RequestCallback callback) {
        this.callback = callback;
    }

    public void get(final String url) {
        start(url, null);
    }

    public void post(final String url, final String json) {
        start(url, json);
    }

    /**
     * 別スレッドで通信し、結果をメインスレッドで通知する
     */
    private void start(final String url, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url)
                            .openConnection();
                    // Every request, GET or POST, carries the device info string as its
                    // User-Agent.
                    con.setRequestProperty("User-Agent",
                            AdManager.getDeviceInfo());
                    // setDoOutput must come before getOutputStream, and the body must be written
                    // before getResponseCode sends the request.
                    if (body != null) {
                        con.setRequestMethod("POST");
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type",
                                "application/json");
                        OutputStream out = con.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // Only status 200 yields content. Any other code, including another 2xx,
                    // leaves content null and is reported as an error.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        int n;
                        // Reads in 4096-byte chunks until end of stream and decodes the whole
                        // buffer at the end, so a multi-byte character split across two chunks
                        // still decodes correctly.
                        while ((n = in.read(b)) != -1) {
                            buf.write(b, 0, n);
                        }
                        in.close();
                        content = buf.toString("UTF-8");
                    }
                    con.disconnect();
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or an I/O failure, becomes an error
                    // report.
                    content = null;
                }
                final String result = content;
                // The result is handed to the main looper, so callbacks run on the UI thread and
                // may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError();
                        }
                        // Runs after either branch, so the callback always receives exactly one
                        // onFinish per request.
                        callback.onFinish();
                    }
                });
            }
        }).start();
    }
}
