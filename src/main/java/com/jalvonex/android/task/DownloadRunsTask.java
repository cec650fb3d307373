package com.jalvonex.android.task;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.ImageDownloader;
import com.jalvonex.android.backend.models.RunBackendModel;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.task.TaskResult.ResultCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class DownloadRunsTask extends SyncTask<Void> {
    /**
     * Parses the GET response into the backend model and inserts the run first, so its row id
     * exists before each track point is inserted under that row id. This settles the first pending
     * unit; only then does the picture step begin.
     */
    private void saveRun(JSONObject json) {
        RunBackendModel responseModel = new Gson().fromJson(json.toString(), RunBackendModel.class);
        final Run run = Run.fromBackendModel(responseModel);
        ArrayList<TrackPoint> locations = TrackPoint.fromBackendModel(responseModel.getCoords());
        PursuitDatabase database = new PursuitDatabase();
        database.insertRun(run);
        for (TrackPoint coords : locations) {
            database.insertLocation(run.getRowId(), coords);
        }
        database.close();
        decreasePending(1);
        reportProgress(1);
        downloadPicture(responseModel, run);
    }

    /**
     * Settles the second pending unit. With a null or empty picture id the step counts as done at
     * once; otherwise the download callback decides.
     */
    private void downloadPicture(RunBackendModel response, final Run run) {
        String pictureId = response.getPictureId();
        if (pictureId != null && !pictureId.isEmpty()) {
            BackendApi.downloadImage(pictureId, new ImageDownloader.DownloadCallback() {
                @Override
                public void onDownloadSuccess(com.squareup.okhttp.Response response, String localPicturePath) {
                    savePicture(run, localPicturePath);
                }

                @Override
                public void onDownloadFailure(Exception error, com.squareup.okhttp.Response response) {
                    // A failure that maps to ERROR_UNKNOWN is skipped, so the run stays saved
                    // without a picture. No connection or a 401 ends the whole task through
                    // complete.
                    ResultCode code = mapResponseError(response);
                    if (code == ResultCode.ERROR_UNKNOWN) {
                        decreasePending(1);
                        reportProgress(1);
                    } else {
                        complete(null, code);
                    }
                }
            });
        } else {
            decreasePending(1);
            reportProgress(1);
        }
    }

    /**
     * Records where the downloaded file was stored and rewrites the run's row so the photo path
     * persists.
     */
    private void savePicture(Run run, String localPicturePath) {
        PursuitDatabase database = new PursuitDatabase();
        run.setPhotoPath(localPicturePath);
        database.updateRun(run);
        database.close();
        decreasePending(1);
        reportProgress(1);
    }

    private void fetchRun(String id) {
        BackendApi.sendRawRequest(Request.Method.GET, BackendApi.buildUrl("/api/runs/%1$s", id),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        saveRun(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResultCode code = mapVolleyError(error);
                        complete(null, code);
                    }
                });
    }

    @Override
    public TaskResult.ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        String[] toDownload = getTodoResponse().getToDownload();
        // Each run counts twice, matching its two pending units; for example, 3 ids give a total
        // of 6.
        reportTotal(toDownload.length * 2);
        for (String id : toDownload) {
            setPending(2);
            fetchRun(id);
            awaitCompletion();
            // A cancel noticed after the wait becomes a CANCELLED result, and any result, whether
            // from a callback or from the cancel, breaks out before the next id.
            if (l.isCancelled()) complete(null, ResultCode.CANCELLED);
            if (getResult() != null) break;
        }
        // No callback set a result, so every run finished or was skipped as an unknown picture
        // failure.
        if (getResult() == null) complete(null, ResultCode.SUCCEEDED);
        return getResult().getCode();
    }
}
