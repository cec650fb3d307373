package com.jalvonex.android.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's only way to its backend: JSON requests through one Volley queue on the app context
 * (answers on the main thread), pictures through OkHttp (answers on OkHttp's thread). The base URL
 * is the backend_url string, which the "backend_url" preference overrides. Every request carries
 * the stored connection token, when there is one, as "Authorization: Bearer <token>".
 */
public class BackendApi {
    private static final String PREFERENCES = "JalvonexPreferences";
    private static final String KEY_BACKEND_URL = "backend_url";
    private static final String KEY_CONNECTION_TOKEN = "connection_token";

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static RequestQueue requestQueue;
    private static Context queueContext;

    private static SharedPreferences getPreferences() {
        return JalvonexAndroid.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The queue belongs to the app context it was made on; a new application gets a new queue.
     */
    private static synchronized RequestQueue getRequestQueue() {
        Context context = JalvonexAndroid.getAppContext();
        if (requestQueue == null || queueContext != context) {
            if (requestQueue != null) requestQueue.stop();
            requestQueue = Volley.newRequestQueue(context);
            queueContext = context;
        }
        return requestQueue;
    }

    /**
     * The base URL plus the path formatted with the args, e.g. ("/api/runs/%1$s", id).
     */
    public static String buildUrl(String path, Object... args) {
        String base = getPreferences().getString(KEY_BACKEND_URL,
                JalvonexAndroid.getAppContext().getString(R.string.backend_url));
        return base + String.format(Locale.US, path, args);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) JalvonexAndroid.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLoggedIn() {
        return getConnectionToken() != null;
    }

    private static String getConnectionToken() {
        return getPreferences().getString(KEY_CONNECTION_TOKEN, null);
    }

    public static void setConnectionToken(String token) {
        getPreferences().edit().putString(KEY_CONNECTION_TOKEN, token).apply();
    }

    public static void logout() {
        getPreferences().edit().remove(KEY_CONNECTION_TOKEN).apply();
    }

    private static Map<String, String> authorizationHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = getConnectionToken();
        if (token != null) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Sends the body as it is (a JSON object or array, or nothing when null) and expects a JSON
     * object in answer.
     */
    public static void sendRawRequest(int method, String url, String jsonBody,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(method, url, jsonBody, listener, errorListener, false);
    }

    /**
     * shouldCache lets Volley keep the answer in its cache.
     */
    public static void sendRawRequest(int method, String url, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean shouldCache) {
        send(method, url, body == null ? null : body.toString(), listener, errorListener, shouldCache);
    }

    public static void sendAuthenticatedRequest(int method, String url, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendRawRequest(method, url, body, listener, errorListener, false);
    }

    public static void fetchCurrentUser(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendRawRequest(com.android.volley.Request.Method.GET, buildUrl("/api/users/me"), null, listener, errorListener);
    }

    private static void send(int method, String url, final String body, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, boolean shouldCache) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                return authorizationHeaders();
            }
        };
        request.setShouldCache(shouldCache);
        getRequestQueue().add(request);
    }

    private static Request.Builder newPictureRequest(String url) {
        return new Request.Builder().url(url).headers(Headers.of(authorizationHeaders()));
    }

    /**
     * Uploads the picture file of the run with this backend id; the callback gets the picture id
     * the backend answers.
     */
    public static void uploadPicture(String runId, String path, PictureUploader.UploadCallback callback) {
        PictureUploader.upload(httpClient, newPictureRequest(buildUrl("/api/runs/%1$s/picture", runId)), path, callback);
    }

    /**
     * Downloads the picture into a new local file; the callback gets its path.
     */
    public static void downloadImage(String pictureId, ImageDownloader.DownloadCallback callback) {
        ImageDownloader.download(httpClient, newPictureRequest(buildUrl("/api/pictures/%1$s", pictureId)), callback);
    }
}
