/*
 * Runs a full synchronization with the backend while this screen is shown, and leaves once the
 * sync ends or the user confirms leaving. Each resume builds a fresh list of six step tasks and
 * runs them in order inside one SyncTask on the thread pool; a step returning anything but
 * SUCCEEDED stops the chain. Steps drive the progress bar through reportProgress and may call
 * showWaitMessage. Pausing or destroying the view cancels the task, while back presses and section
 * changes open a prompt, and pendingDestination decides where returnToMenu goes.
 */
package com.jalvonex.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.task.DeleteRunsTask;
import com.jalvonex.android.task.DownloadRunsTask;
import com.jalvonex.android.task.PostRunsTask;
import com.jalvonex.android.task.SynchroTask;
import com.jalvonex.android.task.TaskResult;
import com.jalvonex.android.task.UpdateRunsTask;
import com.jalvonex.android.task.UploadRunsTask;
import com.jalvonex.android.ui.DialogHelper;

import java.util.ArrayList;

public class SyncFragment extends Fragment implements MainMenuActivity.BackPressHandler, MainMenuActivity.SectionChangeListener {
    /**
     * Task started by the latest startSync; kept so cancelSync and startSync can check its state.
     */
    private SyncTask syncTask;
    /**
     * Steps run by SyncTask in list order; replaced by initSteps before each new task so no step
     * object is reused.
     */
    private ArrayList<com.jalvonex.android.task.SyncTask<?>> syncSteps;
    private ProgressBar progressBar;
    private View waitMessage;
    /**
     * Set once leaving is under way, so the next back press is no longer held back by the prompt.
     */
    private boolean leaveRequested;
    private Dialog leaveDialog;
    /**
     * Section picked while syncing; returnToMenu goes there when set, and cancelling the prompt
     * clears it.
     */
    private MainMenuActivity.Section pendingDestination;

    /**
     * True only when the network is up and the backend reports a login; RunsListFragment relies on
     * this too.
     */
    public static boolean isLoggedIn() {
        return BackendApi.isNetworkAvailable() && BackendApi.isLoggedIn();
    }

    private void cancelSync() {
        // Only a running task is cancelled; cancel(true) also interrupts its worker thread.
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            syncTask.cancel(true);
        }
    }

    private void startSync() {
        // Without network or login there is nothing to sync, so the screen is left straight away.
        if (!isLoggedIn()) {
            returnToMenu();
        } else {
            // Starts a new task only if none is running, so resuming twice does not run two syncs
            // at once; a task cancelled on pause still reports RUNNING until its step returns, so
            // it does not count. Each new task runs on fresh steps.
            if (syncTask == null || syncTask.isCancelled() || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
                initSteps();
                syncTask = new SyncTask();
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void setupViews(View rootView) {
        // Marks the session active, which lets the runs list show instead of redirecting back
        // here.
        JalvonexAndroid.setSessionActive(true);
        leaveRequested = false;

        progressBar = (ProgressBar) rootView.findViewById(R.id.steps_progress);
        waitMessage = rootView.findViewById(R.id.be_patient_message);
    }

    private void initSteps() {
        // The steps run one after another in this order, each only when all before it succeeded.
        syncSteps = new ArrayList<com.jalvonex.android.task.SyncTask<?>>();
        syncSteps.add(new UploadRunsTask());
        syncSteps.add(new SynchroTask());
        syncSteps.add(new UpdateRunsTask());
        syncSteps.add(new DeleteRunsTask());
        syncSteps.add(new DownloadRunsTask());
        syncSteps.add(new PostRunsTask());
    }

    private void returnToMenu() {
        // A dialog click or task result may arrive after the activity is gone; then nothing
        // happens.
        if (getActivity() != null) {
            MainMenuActivity activity = (MainMenuActivity) getActivity();
            // With a pending section the activity switches there directly; otherwise
            // leaveRequested is set first, so handleBackPressed no longer opens the prompt.
            if (pendingDestination != null) {
                activity.showSection(pendingDestination, null, null);
            } else {
                leaveRequested = true;
                activity.handleBackNavigation(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.runs_synchronization_fragment, container, false);

        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a running sync and dismisses an open prompt so neither outlives the view.
        cancelSync();
        if (leaveDialog != null) {
            leaveDialog.dismiss();
            leaveDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Since onPause cancels the task, coming back to the screen runs the whole sync again from
        // the first step.
        startSync();
    }

    @Override
    public void onPause() {
        super.onPause();

        cancelSync();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true, showing the prompt, until leaving was requested; after that it returns
        // false.
        if (!leaveRequested) {
            showLeaveDialog();
        }

        return !leaveRequested;
    }

    @Override
    public boolean onSectionChange(MainMenuActivity.Section destination) {
        // Stores the target and opens the prompt; the switch itself happens in returnToMenu only
        // if the user confirms.
        pendingDestination = destination;
        showLeaveDialog();
        return true;
    }

    private void showLeaveDialog() {
        // The first listener confirms leaving; the second forgets any pending section, so a later
        // confirmed leave goes back instead.
        leaveDialog = DialogHelper.showPrompt(R.string.user_wants_to_leave_sync_prompt,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        leaveDialog = null;
                        returnToMenu();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingDestination = null;
                    }
                });
    }

    /**
     * Runs the steps on a worker thread, passing itself to each step so the step can report
     * progress and show the wait message.
     */
    public class SyncTask extends AsyncTask<Void, Integer, TaskResult.ResultCode> {
        private int stepCount;
        private int currentStep;
        private int progress;

        protected TaskResult.ResultCode runSteps(Void... voids) {
            TaskResult.ResultCode result;

            // stepCount and currentStep are fields because updateProgress reads them on the UI
            // thread to scale the bar.
            stepCount = syncSteps.size();
            currentStep = 0;
            while (currentStep < stepCount) {
                // This loop checks cancellation only between steps.
                if (isCancelled()) {
                    return TaskResult.ResultCode.CANCELLED;
                }
                result = syncSteps.get(currentStep).execute(this);
                // Any result other than SUCCEEDED ends the sync, and the later steps are skipped.
                if (result != TaskResult.ResultCode.SUCCEEDED) {
                    return result;
                }
                currentStep++;
            }

            return TaskResult.ResultCode.SUCCEEDED;
        }

        @Override
        protected void onPostExecute(TaskResult.ResultCode result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected TaskResult.ResultCode doInBackground(Void... voids) {
            return runSteps(voids);
        }

        protected void showResult(TaskResult.ResultCode result) {
            if (isCancelled()) return;

            int messageId = 0;
            switch (result) {
                // Success and cancellation both leave quietly; each error shows a message and
                // leaves when it is tapped.
                case SUCCEEDED:
                case CANCELLED:
                    returnToMenu();
                    return;
                case ERROR_NO_INTERNET_CONNECTION:
                    messageId = R.string.no_internet_connection;
                    break;
                case ERROR_NOT_LOGGED_IN:
                    messageId = R.string.error_not_logged_in;
                    break;
                default:
                    messageId = R.string.error_unknown;
                    break;
            }

            DialogHelper.showNotificationWithClick(messageId, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToMenu();
                }
            });
        }

        protected void updateProgress(Integer... steps) {
            if (isCancelled()) return;

            // Index 0 adds an increment to progress; index 1 gives a step's size, setting max to
            // (size + 1) * stepCount and progress to (size + 1) * currentStep. E.g. with 6 steps,
            // size 9 at step 2 gives max 60 and progress 20, and nine increments of 1 reach 29.
            // Null entries are skipped.
            for (int j = 0, count = steps.length; j < count; j++) {
                Integer step = steps[j];
                if (step != null) {
                    switch (j) {
                        case 0:
                            progress += step;
                            break;
                        case 1:
                            progressBar.setMax((step + 1) * stepCount);
                            progress = (step + 1) * currentStep;
                            break;
                    }
                }
            }
            progressBar.setProgress(progress);
        }

        public void showWaitMessage() {
            Activity owner = getActivity();
            if (owner != null) {
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread lets this be called from the worker thread that runs the
                        // steps.
                        waitMessage.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        public void reportProgress(Integer... values) {
            // publishProgress is protected in AsyncTask; this public wrapper lets step objects
            // send values, which arrive in onProgressUpdate on the UI thread.
            publishProgress(values);
        }
    }
}
