/*
 * Tracks which activity is in the foreground: each subclass registers itself with JalvonexAndroid
 * when it resumes and clears itself when it pauses or is destroyed.
 */
package com.jalvonex.android.activities;

import android.support.v4.app.FragmentActivity;

import com.jalvonex.android.application.JalvonexAndroid;

public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        JalvonexAndroid.clearCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JalvonexAndroid.clearCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JalvonexAndroid.setCurrentActivity(this);
    }
}
