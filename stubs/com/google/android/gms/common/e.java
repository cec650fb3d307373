// Stand-in for Google Play services' availability check: the location and map stand-ins are always present.
package com.google.android.gms.common;

import android.content.Context;

public class e {
    private static final e instance = new e();

    public static e a() {
        return instance;
    }

    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
