// Stand-in for the crash reporter's registration: logs which activity registered under which app id.
package b.a.a;

import android.app.Activity;
import android.util.Log;

public class b_2 {
    public static void a(Activity activity, String appId) {
        Log.i("CrashReporter", "Crash reporting registered for " + appId + " in " + activity.getClass().getSimpleName());
    }
}
