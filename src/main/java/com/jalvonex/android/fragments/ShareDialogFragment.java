/*
 * Offers a list of share targets built from content given to setShareContent: the Twitter app, a
 * Facebook share dialog and email. setShareContent stores the subject, text and URL and appends
 * one ShareOption per target. onCreateView(...) inflates the list, and onActivityCreated(Bundle) hands shareOptions to a
 * SharingAppAdapter on that list. A click fires the chosen option with the stored content, so
 * setShareContent must run before onActivityCreated(Bundle) for any rows to appear.
 */
package com.jalvonex.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jalvonex.android.R;
import com.jalvonex.android.adapter.SharingAppAdapter;
import com.jalvonex.android.model.ShareOption;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private String shareSubject;
	private String shareText;
	private String shareUrl;
	
    private ListView shareListView;
    /**
     * List order is both display order and click position: Twitter, then Facebook only when a URL
     * was given, then email. Each call to setShareContent replaces them with two or three entries.
     */
    private List<ShareOption> shareOptions = new ArrayList<>();

    private void buildShareOptions() {

        // Share on Twitter
		shareOptions.add(new ShareOption(R.string.share_twitter_app_title, R.drawable.ic_sharing_twitter, new ShareOption.Listener() {
			@Override
			public void onEvent(String shareSubject, String shareText, String shareUrl) {
				Intent twIntent = new Intent(Intent.ACTION_SEND);
				twIntent.setType("text/plain");
				twIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				// Pinning the intent to that package keeps other apps from receiving it. If the
				// app is missing, starting the intent throws and the catch shows the not-installed
				// toast.
				twIntent.setPackage("com.twitter.android");
				try {
					startActivity(twIntent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.share_twitter_not_installed_error, Toast.LENGTH_LONG).show();
				}
			}
		}));

        // Share on Facebook
		if (shareUrl != null) {
			shareOptions.add(new ShareOption(R.string.share_facebook_app_title, R.drawable.ic_sharing_facebook, new ShareOption.Listener() {
				@Override
				public void onEvent(String shareSubject, String shareText, String shareUrl) {
					// Reads the fragment's stored subject and URL rather than the listener
					// parameters. Both hold the same values when onItemClick triggers the option.
					ShareLinkContent content = new ShareLinkContent.Builder().setQuote(ShareDialogFragment.this.shareSubject)
							.setContentUrl(Uri.parse(ShareDialogFragment.this.shareUrl))
							.build();
					ShareDialog shareDialog = new ShareDialog(getActivity());
					shareDialog.show(content);
				}
			}));
		}

        // Share by Email
        shareOptions.add(new ShareOption(R.string.share_email_app_title, R.drawable.ic_sharing_email, new ShareOption.Listener() {
            @Override
            public void onEvent(String shareSubject, String shareText, String shareUrl) {
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The
                // recipient array is left empty for the user to fill in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, ShareDialogFragment.this.shareSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_by_email_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.share_no_email_application_installed_error, Toast.LENGTH_LONG).show();
                }
            }
        }));

	}
	
	public void setShareContent(String shareSubject, String shareText, String shareUrl){
		this.shareSubject = shareSubject;
		this.shareText = shareText;
		this.shareUrl = shareUrl;
		
		shareOptions.clear();
		buildShareOptions();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.share_dialogfragment, null, false);

		shareListView = (ListView) view.findViewById(R.id.shareWatchListView);
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        SharingAppAdapter listAdapter = new SharingAppAdapter(shareOptions, getActivity());
		shareListView.setAdapter(listAdapter);
	    shareListView.setOnItemClickListener(this);
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int item, long l) {

        dismiss();

        // Ignores positions past the end of the list. For example, item 3 is skipped when only
        // three options exist.
        if (shareOptions != null && item < shareOptions.size() ) {
			shareOptions.get(item).trigger(shareSubject, shareText, shareUrl);
        }
    }
    
}
