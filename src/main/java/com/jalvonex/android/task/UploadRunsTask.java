/*
 * Sends runs that exist only locally to the backend, along with their track points, and then
 * uploads each run's photo. execute loads the unsent runs, sets two pending units per run and
 * waits after the POST. The response callback saves the backend id into the run and settles the
 * first unit. Only after that does it start the picture upload, which settles the second unit.
 * Cancellation, a failed POST, or an upload failure caused by no connection or a 401 sets the
 * result and stops the loop.
 */
package com.jalvonex.android.task;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.PictureUploader;
import com.jalvonex.android.backend.models.RunBackendModel;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.task.TaskResult.ResultCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class UploadRunsTask extends SyncTask<Void> {
    /**
     * The backend id from the response must be stored before the upload starts, because the
     * picture upload is addressed by run.getRunId().
     */
    private void saveResponse(final Run run, JSONObject json) {
        RunBackendModel responseModel = new Gson().fromJson(json.toString(), RunBackendModel.class);
        run.setRunId(responseModel.get_id());
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();
        decreasePending(1);
        reportProgress(1);
        uploadPictureIfNeeded(run);
    }

    /**
     * Any non-empty photo path is uploaded here; a missing or empty path settles the second unit
     * at once.
     */
    private void uploadPictureIfNeeded(final Run run) {
        String photoPath = run.getPhotoPath();
        if (photoPath != null && !photoPath.isEmpty()) {
            BackendApi.uploadPicture(run.getRunId(), photoPath, new PictureUploader.UploadCallback() {
                @Override
                public void onUploadSuccess(com.squareup.okhttp.Response response, String pictureId) {
                    markUploaded(run, pictureId);
                }

                @Override
                public void onUploadFailure(Exception error, com.squareup.okhttp.Response response) {
                    // Unknown upload failures leave the run posted without a picture and move on.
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
     * Saves the returned picture id on the run's row so the picture is tied to the backend copy.
     */
    private void markUploaded(final Run run, String pictureId) {
        run.setPictureId(pictureId);
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();
        decreasePending(1);
        reportProgress(1);
    }

    @Override
    public ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        PursuitDatabase database = new PursuitDatabase();
        ArrayList<Run> unsentRuns = database.getUnsentRuns();
        // For example, 3 unsent runs give a total of 6; two or more runs also bring up the wait
        // message.
        reportTotal(unsentRuns.size() * 2);
        if (unsentRuns.size() >= 2) l.showWaitMessage();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        for (Run run : unsentRuns) {
            setPending(2);
            RunBackendModel runModel = run.toBackendModel();
            // The track points are loaded by the run's local row id and set as the model's coords
            // before the model is serialized.
            runModel.setCoords(TrackPoint.toBackendModel(database.getRunLocations(run.getRowId())));
            String json = gson.toJson(runModel);
            postRun(run, json);
            awaitCompletion();
            if (l.isCancelled()) complete(null, ResultCode.CANCELLED);
            if (getResult() != null) break;
        }
        // The database stays open across the loop because each iteration reads locations from it.
        database.close();
        if (getResult() == null) complete(null, ResultCode.SUCCEEDED);
        return getResult().getCode();
    }

    private void postRun(final Run run, String json) {
        // A POST to the collection creates the run on the backend, and the reply carries the new
        // backend id.
        BackendApi.sendRawRequest(Request.Method.POST, BackendApi.buildUrl("/api/runs/"), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        saveResponse(run, response);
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
