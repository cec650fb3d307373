package com.jalvonex.android.task;

import com.squareup.okhttp.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.google.gson.Gson;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.models.TodoResponseModel;
import com.jalvonex.android.fragments.SyncFragment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class SyncTask<T> {
    /**
     * Null until complete is called; each execute treats a non-null result as the signal to stop
     * looping.
     */
    private TaskResult<T> result;
    private WeakReference<SyncFragment.SyncTask> listener;
    private volatile boolean running = true;
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private static TodoResponseModel todoResponse;

    protected static TodoResponseModel getTodoResponse() {
            return todoResponse;
        }

    protected static void setTodoResponse(JSONObject json) {
            todoResponse = new Gson().fromJson(json.toString(), TodoResponseModel.class);
        }
    public synchronized TaskResult<T> getResult() {
            return result;
        }
    /**
     * Used for OkHttp picture transfers. A missing network wins over any status code, and a null
     * response falls through to ERROR_UNKNOWN when the network is up.
     */
    protected TaskResult.ResultCode mapResponseError(Response response) {
        if (!BackendApi.isNetworkAvailable())
            return TaskResult.ResultCode.ERROR_NO_INTERNET_CONNECTION;
        if (response != null) {
            if (response.code() == 401) return TaskResult.ResultCode.ERROR_NOT_LOGGED_IN;
        }
        return TaskResult.ResultCode.ERROR_UNKNOWN;
    }

    /**
     * For Volley requests, a 401 in the network response means ERROR_NOT_LOGGED_IN and anything
     * else means ERROR_UNKNOWN.
     */
    protected TaskResult.ResultCode mapVolleyError(VolleyError error) {
        // An error of type NoConnectionError counts as no connection before the status code is looked at.
        if (error instanceof NoConnectionError) return TaskResult.ResultCode.ERROR_NO_INTERNET_CONNECTION;
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) return TaskResult.ResultCode.ERROR_NOT_LOGGED_IN;
        return TaskResult.ResultCode.ERROR_UNKNOWN;
    }

    public abstract TaskResult.ResultCode execute(SyncFragment.SyncTask listener);

    /**
     * Atomic because callbacks adjust the counter while awaitCompletion reads it.
     */
    protected void decreasePending(int delta) {
        pendingCount.addAndGet(-delta);
    }

    protected void setPending(int count) {
        pendingCount.set(count);
    }

    /**
     * Both report methods do nothing before attachListener or after the listener has been
     * garbage-collected.
     */
    protected void reportProgress(final int progress) {
        if (listener != null) {
            SyncFragment.SyncTask l = listener.get();
            if (l != null) {
                l.reportProgress(progress);
            }
        }
    }

    protected void reportTotal(final int total) {
        if (listener != null) {
            SyncFragment.SyncTask l = listener.get();
            if (l != null) {
                l.reportProgress(null, total);
            }
        }
    }

    protected void attachListener(SyncFragment.SyncTask l) {
        listener = new WeakReference<>(l);
    }

    /**
     * Setting running to false ends any wait in progress in awaitCompletion.
     */
    protected synchronized void complete(T res, TaskResult.ResultCode code) {
        result = new TaskResult<T>(res, code);
        running = false;
    }

    /**
     * With no attached listener this returns at once without waiting. Each check sleeps 100 ms, so
     * completion is seen within about that delay; an interrupt is swallowed and polling goes on.
     */
    protected void awaitCompletion() {
        if (listener != null) {
            // Poll until the pending callbacks finish, a result is set or the listener is cancelled or gone
            while (running && listener.get() != null && !listener.get().isCancelled() && pendingCount.get() > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
