package com.jalvonex.android.task;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.models.TodoRequestRunModel;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.SyncFragment;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.task.TaskResult.ResultCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class SynchroTask extends SyncTask<JSONObject> {
    private String buildRunsJson() {
        PursuitDatabase database = new PursuitDatabase();
        ArrayList<Run> runs = database.getSavedRuns();
        database.close();
        ArrayList<TodoRequestRunModel> models = new ArrayList<>();
        for (Run run : runs) {
            TodoRequestRunModel model = new TodoRequestRunModel();
            model.setId(run.getRunId());
            // A deleted flag of 1 maps to true; any other value maps to false.
            model.setDeleted(run.getDeletedFlag() == 1);
            model.setLastModification(run.getLastModification());
            models.add(model);
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(models);
    }

    @Override
    public ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        // Two steps: the server reply and the local purge.
        reportTotal(2);
        setPending(1);
        BackendApi.sendRawRequest(Request.Method.POST,
                BackendApi.buildUrl("/api/runs/utils/synchro/"),
                buildRunsJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setTodoResponse(response);
                        complete(response, ResultCode.SUCCEEDED);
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
        awaitCompletion();
        // getResult is non-null here only if a callback ran; if the listener goes away or is
        // cancelled first, the wait ends with no result and the step ends as cancelled.
        if (getResult() == null) complete(null, ResultCode.CANCELLED);
        // Runs flagged as deleted are removed locally only after the backend has accepted the list
        // that reported them.
        if (getResult().getCode() == ResultCode.SUCCEEDED) {
            PursuitDatabase database = new PursuitDatabase();
            database.deleteDeletedRuns();
            database.close();
            reportProgress(1);
            // For example, a single pending download shows no message, while two or more do.
            if (getTodoResponse().getToDownload().length >= 2) l.showWaitMessage();
        }
        return getResult().getCode();
    }
}
