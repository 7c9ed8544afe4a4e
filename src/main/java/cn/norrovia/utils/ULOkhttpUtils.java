/*
 * Wraps one shared OkHttpClient for GET and POST. Each call is queued and returns at once; the
 * result goes to the callback.
 */
package cn.norrovia.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous HTTP requests; the callback runs on one of OkHttp's threads.
 */
public class ULOkhttpUtils {
    /**
     * One client for all requests, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public static RequestBody create(byte[] data) {
        // Every body is sent as application/octet-stream.
        return RequestBody.create(data, OCTET_STREAM);
    }

    public static void doGet(String url, Map<String, String> headers, Callback callback) {
        // With no post call, Request.Builder makes a GET; an empty headers map adds no headers.
        enqueue(new Request.Builder().url(url).headers(Headers.of(headers)), callback);
    }

    public static void doPost(String url, Map<String, String> headers, RequestBody body, Callback callback) {
        enqueue(new Request.Builder().url(url).headers(Headers.of(headers)).post(body), callback);
    }

    private static void enqueue(Request.Builder request, Callback callback) {
        // enqueue returns before the request is sent; the callback must post to the main thread
        // before it touches the UI.
        client.newCall(request.build()).enqueue(callback);
    }
}
