/*
 * Runs the GET that BackendApi.downloadImage builds with the authorization headers, and streams a
 * successful answer through Okio into a file from ImageUtils.createLocalFile. Each path in the
 * anonymous Callback ends in one call to the DownloadCallback.
 */
package com.jalvonex.android.backend;

import com.jalvonex.android.ui.ImageUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

/**
 * Fetches a picture's bytes into a new local file. The callback runs on OkHttp's thread; a failure
 * carries the HTTP response when there was one.
 */
public class ImageDownloader {
    public interface DownloadCallback {
        void onDownloadSuccess(Response response, String localPicturePath);

        void onDownloadFailure(Exception error, Response response);
    }

    static void download(OkHttpClient client, Request.Builder request, final DownloadCallback callback) {
        // get() sets the method on the builder, and enqueue makes the call asynchronous, so
        // download returns before any callback runs.
        client.newCall(request.get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException error) {
                callback.onDownloadFailure(error, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx answer never creates a file; its status code goes into the exception
                // message.
                if (!response.isSuccessful()) {
                    response.body().close();
                    callback.onDownloadFailure(new IOException("Picture download answered " + response.code()), response);
                    return;
                }
                // A null from createLocalFile counts as a failure, before any byte is read.
                File file = ImageUtils.createLocalFile("image/jpeg");
                if (file == null) {
                    response.body().close();
                    callback.onDownloadFailure(new IOException("No local file for the picture"), response);
                    return;
                }
                try {
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                } catch (IOException error) {
                    // The partly written file is removed so a failed download leaves no file
                    // behind; the finally block still closes the body after the callback returns.
                    file.delete();
                    callback.onDownloadFailure(error, response);
                    return;
                } finally {
                    response.body().close();
                }
                // Reached only after the sink closed without error, so the path names a complete
                // file.
                callback.onDownloadSuccess(response, file.getPath());
            }
        });
    }
}
