package com.jalvonex.android.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvonex.android.backend.BackendApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook sign-in. The Facebook app is the host: the constructor asks it for a sign-in by
 * starting ACTION_FACEBOOK_LOGIN for result (REQUEST_CODE) from the fragment, which forwards its
 * onActivityResult here. With RESULT_OK and an EXTRA_ACCESS_TOKEN the token is exchanged with the
 * backend: LOGIN stores the connection token it answers, LINKING attaches Facebook to the
 * logged-in account. The callback gets the answer on success, or the error (null when the host
 * gave no token).
 */
public class LoginManager {
    public static final String ACTION_FACEBOOK_LOGIN = "com.jalvonex.android.FACEBOOK_LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final int REQUEST_CODE = 4201;

    public enum LoginMode { LOGIN, LINKING }

    public interface LoginCallback {
        void onLoginFinished(boolean success, Object error);
    }

    private final LoginMode mode;
    private final LoginCallback callback;

    public LoginManager(LoginMode mode, Fragment fragment, LoginCallback callback) {
        this.mode = mode;
        this.callback = callback;
        try {
            fragment.startActivityForResult(new Intent(ACTION_FACEBOOK_LOGIN), REQUEST_CODE);
        } catch (ActivityNotFoundException error) {
            callback.onLoginFinished(false, error);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        String accessToken = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode != Activity.RESULT_OK || accessToken == null) {
            callback.onLoginFinished(false, null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("access_token", accessToken);
        } catch (JSONException error) {
            callback.onLoginFinished(false, error);
            return;
        }
        String path = mode == LoginMode.LOGIN ? "/auth/facebook" : "/auth/facebook-attach";
        BackendApi.sendRawRequest(Request.Method.POST, BackendApi.buildUrl(path), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mode == LoginMode.LOGIN) {
                    try {
                        BackendApi.setConnectionToken(response.getString("token"));
                    } catch (JSONException error) {
                        callback.onLoginFinished(false, error);
                        return;
                    }
                }
                callback.onLoginFinished(true, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onLoginFinished(false, error);
            }
        }, false);
    }
}
