/*
 * A lazily created singleton wraps one OkHttpClient; every public method builds a Request and
 * passes it to enqueue(). The lookup call uses the fixed LOOKUP_URL, while API calls read
 * Constants.APIURL and TOKEN when each call is made, so they use whatever values those fields hold
 * at that moment.
 */
package io.github.alrerel.igniter.common.utils;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.github.alrerel.igniter.common.constants.Constants;

import java.util.concurrent.TimeUnit;

/**
 * The one HTTP client of the app. Every call is asynchronous: callbacks run on OkHttp's threads.
 * API paths are relative to Constants.APIURL; the *WithToken calls send Constants.TOKEN in the
 * "token" header.
 */
public class OKHttpUtil {
    /**
     * Volatile so that double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile OKHttpUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    private OKHttpUtil() {
        // Connect, read and write each time out after 10 seconds; a timeout reaches the callback's
        // onFailure.
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);
        client.setWriteTimeout(10, TimeUnit.SECONDS);
    }

    public static OKHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OKHttpUtil.class) {
                if (instance == null) {
                    instance = new OKHttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Package-private: ImageUtil downloads pictures with this same client, sharing its connection
     * pool and timeouts.
     */
    OkHttpClient client() {
        return client;
    }

    /** Asks the lookup address for the API domain. */
    public void getUrl(Callback callback) {
        enqueue(new Request.Builder().url(Constants.LOOKUP_URL).get().build(), callback);
    }

    /**
     * context is not used; path is appended to APIURL as it is.
     */
    public void get(Context context, String path, Callback callback) {
        enqueue(new Request.Builder().url(Constants.APIURL + path).get().build(), callback);
    }

    public void getWithToken(Context context, String path, Callback callback) {
        enqueue(new Request.Builder().url(Constants.APIURL + path)
                .header("token", Constants.TOKEN).get().build(), callback);
    }

    public void post(String path, RequestBody body, Callback callback) {
        enqueue(new Request.Builder().url(Constants.APIURL + path).post(body).build(), callback);
    }

    public void postWithToken(String path, RequestBody body, Callback callback) {
        enqueue(new Request.Builder().url(Constants.APIURL + path)
                .header("token", Constants.TOKEN).post(body).build(), callback);
    }

    private void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
