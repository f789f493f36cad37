/*
 * Sends HTTP requests with HttpURLConnection on a ThreadUtils thread. The two public methods
 * differ only in content type and body text. send writes the body as UTF-8, reads the whole reply
 * into memory, then calls exactly one callback method. Status 400 and above goes to failed with
 * that status; an IOException goes to failed with -1, or with the status if it was already read.
 */
package com.evrenor.evrenor.tools.NetRequestGroup;

import android.text.TextUtils;

import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the app's server. Each runs on a ThreadUtils background thread and calls its
 * RequestInterface there, so callers move UI work to the main thread themselves.
 */
public class NetRequest {

    /** POSTs the args (each from HttpAuthToken.getStringArg) as an urlencoded form. */
    public static void encryptionRequest(String url, String[] args, RequestInterface callback) {
        // Each element must already be an encoded key=value pair: a=1 and b=2 become a=1&b=2.
        send(url, "POST", "application/x-www-form-urlencoded", TextUtils.join("&", args), callback);
    }

    /** Sends the JSON text of body with the given method. */
    public static void sendRequest(String url, String method, JSONObject body, RequestInterface callback) {
        // The body's toString supplies the JSON text.
        send(url, method, "application/json", body.toString(), callback);
    }

    private static void send(final String url, final String method, final String contentType,
                             final String body, final RequestInterface callback) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the failure happens before a status is read, which
                // RequestInterface.failed reports as no reply.
                int code = -1;
                byte[] reply;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                    // Output is always enabled because every request writes a body.
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    // Error statuses are handled before reading, since getInputStream throws for
                    // them.
                    if (code >= 400) {
                        conn.disconnect();
                        callback.failed(code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    // Read fully here so the connection can be closed before the callback runs;
                    // the caller gets a stream over the buffered bytes.
                    reply = NetworkTools.readAll(in);
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.failed(code);
                    return;
                }
                // Outside the try, so an IOException cannot reach here after success has been
                // chosen, and a failure never leads to success.
                callback.success(code, new ByteArrayInputStream(reply));
            }
        });
    }
}
