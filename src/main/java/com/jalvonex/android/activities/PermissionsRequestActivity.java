/*
 * Shows the system permission prompt from anywhere in the app and reports the outcome through a
 * callback. launch stores the request in static fields and starts this activity from the
 * application context. onCreate passes the stored permissions to the system.
 * onRequestPermissionsResult then decides success, optionally shows a rationale, delivers the
 * result once and finishes.
 */
package com.jalvonex.android.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.ui.DialogHelper;

public class PermissionsRequestActivity extends BaseActivity {
    private static PermissionCallback pendingCallback;
    private static String[] pendingPermissions;
    private static String pendingRationale;

    public static void launch(PermissionCallback callback, String[] permissions, String rationale) {
        // While this activity is already in front, a new request is ignored, and its callback is
        // never stored or called.
        if (!(JalvonexAndroid.getCurrentActivity() instanceof PermissionsRequestActivity)) {
            pendingCallback = callback;
            pendingPermissions = permissions;
            pendingRationale = rationale;
            Context applicationContext = JalvonexAndroid.getAppContext();
            Intent intent = new Intent(applicationContext, PermissionsRequestActivity.class);
            // Required because the activity is started from the application context rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_request_activity);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.permissions_title);
        }
        requestPendingPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as failure; otherwise every
        // permission must be granted.
        boolean isResultSuccess = grantResults.length > 0;
        for (int grantResult : grantResults) {
            isResultSuccess = isResultSuccess && (grantResult == PackageManager.PERMISSION_GRANTED);
        }

        if (isResultSuccess || (pendingRationale == null)) {
            deliverResult(isResultSuccess);
        } else {
            // On failure with a rationale, the callback waits until the user taps the
            // notification, then receives false.
            DialogHelper.showNotificationTextWithClick(pendingRationale, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deliverResult(false);
                }
            });
        }
    }

    private void deliverResult(boolean success) {
        if (pendingCallback != null) {
            pendingCallback.onResult(success);
            // Cleared after delivery so that a callback fires at most once.
            pendingCallback = null;
        }
        finish();
    }

    private void requestPendingPermissions() {
        if (pendingPermissions == null) {
            finish();
        } else {
            ActivityCompat.requestPermissions(this, pendingPermissions.clone(), 0);
            // Cleared after requesting, so a recreated instance finishes instead of asking again.
            pendingPermissions = null;
        }
    }

    public interface PermissionCallback {
        void onResult(boolean success);
    }
}
