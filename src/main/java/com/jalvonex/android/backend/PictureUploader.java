/*
 * Builds a POST from the builder that BackendApi.uploadPicture passes, with the file at path as
 * the body, and turns the answer into one callback call. The whole answer is read as text before
 * the status is checked, so the Response handed to either callback already has its body consumed.
 */
package com.jalvonex.android.backend;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a picture file's bytes (image/jpeg) and reads the {"pictureId": ...} answer. The callback
 * runs on OkHttp's thread; a failure carries the HTTP response when there was one.
 */
public class PictureUploader {
    public interface UploadCallback {
        void onUploadSuccess(Response response, String pictureId);

        void onUploadFailure(Exception error, Response response);
    }

    static void upload(OkHttpClient client, Request.Builder request, String path, final UploadCallback callback) {
        // The file is opened only when OkHttp writes the body, not here.
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), new File(path));
        client.newCall(request.post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException error) {
                callback.onUploadFailure(error, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the body to its end and closes it, so it cannot be read a second
                // time.
                String answer = response.body().string();
                if (!response.isSuccessful()) {
                    callback.onUploadFailure(new IOException("Picture upload answered " + response.code()), response);
                    return;
                }
                try {
                    // A missing "pictureId" key or an answer that is not a JSON object raises
                    // JSONException, which is reported as a failure together with the response.
                    callback.onUploadSuccess(response, new JSONObject(answer).getString("pictureId"));
                } catch (JSONException error) {
                    callback.onUploadFailure(error, response);
                }
            }
        });
    }
}
