package com.jalvonex.android.task;

import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.fragments.SyncFragment;

public class DeleteRunsTask extends SyncTask<Void> {
    @Override
    public TaskResult.ResultCode execute(SyncFragment.SyncTask l) {
        attachListener(l);
        String[] toDelete = getTodoResponse().getToDelete();
        // The total equals the id count, so one step per iteration fills it exactly.
        reportTotal(toDelete.length);
        PursuitDatabase database = new PursuitDatabase();
        for (String id : toDelete) {
            database.deleteRunByBackendId(id);
            reportProgress(1);
        }
        database.close();
        return TaskResult.ResultCode.SUCCEEDED;
    }
}
