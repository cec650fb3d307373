package com.jalvonex.android.task;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.PictureUploader;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.task.TaskResult.ResultCode;

import org.json.JSONObject;

public class PostRunsTask extends SyncTask<Void> {
    /**
     * Stores the id the backend returned for the picture, so that on a later sync getPictureId is
     * non-null and the photo is not uploaded again. This settles the picture's pending unit.
     */
    private void markUploaded(final Run run, String pictureId) {
        run.setPictureId(pictureId);
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();
        decreasePending(1);
        reportProgress(1);
    }

    private void uploadPictureIfNeeded(final Run run) {
        String photoPath = run.getPhotoPath();
        // A run with no photo path, or one whose picture already has an id, needs no upload, so
        // its unit is settled at once.
        if (photoPath != null && !photoPath.isEmpty() && run.getPictureId() == null) {
            BackendApi.uploadPicture(run.getRunId(), photoPath, new PictureUploader.UploadCallback() {
                @Override
                public void onUploadSuccess(com.squareup.okhttp.Response response, String pictureId) {
                    markUploaded(run, pictureId);
                }

                @Override
                public void onUploadFailure(Exception error, com.squareup.okhttp.Response response) {
                    // Unknown upload failures are skipped; no connection or a 401 ends the task.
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

    @Override
    public ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        String[] runIds = getTodoResponse().getToPost();
        // Two steps per id, one for the PUT and one for the picture; for example, 4 ids give 8.
        reportTotal(runIds.length * 2);
        PursuitDatabase database = new PursuitDatabase();
        // Only fields marked with Gson's Expose annotation go into the request body.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        for (String id : runIds) {
            setPending(2);
            Run run = database.getRunByBackendId(id);
            if (run != null) {
                String json = gson.toJson(run.toBackendModel());
                postRun(run, json);
                uploadPictureIfNeeded(run);
                awaitCompletion();
                // A cancel that arrives during the wait is turned into a CANCELLED result here and
                // breaks the loop.
                if (l.isCancelled()) complete(null, ResultCode.CANCELLED);
                if (getResult() != null) break;
            }
        }
        // The database stays open through the loop because each iteration looks a run up in it.
        database.close();
        if (getResult() == null) complete(null, ResultCode.SUCCEEDED);
        return getResult().getCode();
    }

    private void postRun(final Run run, String json) {
        // A PUT, sent to the run's own URL, updates the existing backend run rather than
        // creating a new one.
        BackendApi.sendRawRequest(Request.Method.PUT, BackendApi.buildUrl("/api/runs/%1$s", run.getRunId()), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The PUT counts as one settled unit; the response body is not used.
                        decreasePending(1);
                        reportProgress(1);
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
}
