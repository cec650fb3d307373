// Stand-in for Facebook's share dialog: hands the link on to the device as a plain-text ACTION_SEND the activity starts.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getQuote());
        intent.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        activity.startActivity(intent);
    }
}
