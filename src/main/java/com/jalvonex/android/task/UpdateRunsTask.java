package com.jalvonex.android.task;

import android.text.TextUtils;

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
import com.jalvonex.android.task.TaskResult.ResultCode;
import com.jalvonex.android.ui.ImageUtils;

import org.json.JSONObject;

public class UpdateRunsTask extends SyncTask<Void> {
    /**
     * Looks up the local run by the backend id in the response and gives the fetched run that row
     * id, so updateRun overwrites the row instead of adding one. The previous run is kept so its
     * picture id can be compared.
     */
    private void saveFetchedRun(JSONObject json) {
        RunBackendModel responseModel = new Gson().fromJson(json.toString(), RunBackendModel.class);
        final Run modifiedRun = Run.fromBackendModel(responseModel);
        PursuitDatabase database = new PursuitDatabase();
        Run previousRun = database.getRunByBackendId(responseModel.get_id());
        modifiedRun.setRowId(previousRun.getRowId());
        database.updateRun(modifiedRun);
        database.close();
        decreasePending(1);
        reportProgress(1);
        mergeRun(previousRun, modifiedRun);
    }

    private void mergeRun(final Run run, final Run updatedRun) {
        String newPictureId = updatedRun.getPictureId();
        String previousPictureId = run.getPictureId();
        // TextUtils.equals treats two nulls as equal, so a run that had no picture and still has
        // none keeps its path and needs no download.
        if (TextUtils.equals(previousPictureId, newPictureId)) {
            updatedRun.setPhotoPath(run.getPhotoPath());
            storeRun(updatedRun);
            decreasePending(1);
            reportProgress(1);
            return;
        }
        // The picture changed, so the old local file is removed before a new one is fetched or the
        // path is cleared.
        ImageUtils.deleteLocalFile(run.getPhotoPath());
        if (newPictureId != null && !newPictureId.isEmpty()) {
            BackendApi.downloadImage(newPictureId, new ImageDownloader.DownloadCallback() {
                @Override
                public void onDownloadSuccess(com.squareup.okhttp.Response response, String localPicturePath) {
                    updatedRun.setPhotoPath(localPicturePath);
                    storeRun(updatedRun);
                    decreasePending(1);
                    reportProgress(1);
                }

                @Override
                public void onDownloadFailure(Exception error, com.squareup.okhttp.Response response) {
                    // The run is stored with a last-modification time of 0 even when the failure
                    // is skipped, and the next synchro request sends that value for this run.
                    updatedRun.setLastModification(0L);
                    storeRun(updatedRun);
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
            // The backend run no longer has a picture, so the local path is cleared to match.
            updatedRun.setPhotoPath(null);
            storeRun(updatedRun);
            decreasePending(1);
            reportProgress(1);
        }
    }

    /**
     * Writes the run again after its photo path or timestamp changes; saveFetchedRun already set
     * its row id.
     */
    private void storeRun(Run run) {
        PursuitDatabase database = new PursuitDatabase();
        database.updateRun(run);
        database.close();
    }

    private void fetchRun(String id) {
        BackendApi.sendRawRequest(Request.Method.GET,
                BackendApi.buildUrl("/api/runs/%1$s/infos", id),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        saveFetchedRun(response);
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
    public ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        String[] toUpdate = getTodoResponse().getToUpdate();
        // Two steps per run; for example, 5 ids give a total of 10.
        reportTotal(toUpdate.length * 2);
        for (String id : toUpdate) {
            setPending(2);
            fetchRun(id);
            awaitCompletion();
            // A cancel is turned into a result only after the wait, so the current run's callbacks
            // have had their chance to settle.
            if (l.isCancelled()) complete(null, ResultCode.CANCELLED);
            if (getResult() != null) break;
        }
        if (getResult() == null) complete(null, ResultCode.SUCCEEDED);
        return getResult().getCode();
    }
}
