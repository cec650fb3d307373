package com.jalvonex.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.jalvonex.android.ui.DialogHelper;

/**
 * The application: gives the app context, the activity currently resumed and the session flag
 * (set once the runs were synced in this session). The ready listener is told each time an
 * activity becomes current, so a dialog asked for while none was resumed can show.
 */
public class JalvonexAndroid extends Application {
    public interface ReadyListener {
        void onReady();
    }

    private static JalvonexAndroid instance;

    private Activity currentActivity;
    private boolean sessionActive;
    private ReadyListener readyListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DialogHelper.registerResumeCallback();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return instance.currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        instance.currentActivity = activity;
        if (instance.readyListener != null) {
            instance.readyListener.onReady();
        }
    }

    /**
     * Clears only when the given activity is still the current one, so a late pause of the
     * previous activity does not clear the next.
     */
    public static void clearCurrentActivity(Activity activity) {
        if (instance.currentActivity == activity) {
            instance.currentActivity = null;
        }
    }

    public static boolean isSessionActive() {
        return instance.sessionActive;
    }

    public static void setSessionActive(boolean active) {
        instance.sessionActive = active;
    }

    public static void setReadyListener(ReadyListener listener) {
        instance.readyListener = listener;
    }
}
