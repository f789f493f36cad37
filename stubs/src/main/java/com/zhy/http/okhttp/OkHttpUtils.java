/* Stand-in for okhttputils (com.zhy.http.okhttp), a thin helper over okhttp3: the request
 * builders the app calls, run on one shared okhttp3 OkHttpClient. */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    /**
     * A fixed default client in this stub; the library lets initClient replace it.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
