// Stand-in for Facebook's share dialog: hands the link on to the device as a plain-text ACTION_SEND the activity starts.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.b.f;

public class c_2 {
    private final Activity activity;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public void b(f content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getQuote());
        intent.putExtra(Intent.EXTRA_TEXT, content.getLink().toString());
        activity.startActivity(intent);
    }
}
