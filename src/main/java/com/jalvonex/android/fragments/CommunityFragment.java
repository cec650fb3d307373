/*
 * Shows the backend's community web page in a WebView, but only after a request for the current
 * user succeeds. onCreateView inflates the layout, prepares the WebView with the loading spinner
 * visible, and then calls fetchCurrentUser with this fragment as both success and error listener.
 * On success the page is loaded with a language parameter. A no-connection error shows a message
 * instead, and any other error switches to the login fragment. The spinner is hidden when the page
 * finishes loading or when an error arrives.
 */
package com.jalvonex.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.views.HATWebView;

import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CommunityFragment extends Fragment implements Response.ErrorListener, Response.Listener<JSONObject> {

    private WebView webView;
    
    private TextView errorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.community_fragment, container, false);
        // The WebView and error label have to be bound before requestData, because both callbacks
        // use them.
        initWebView(root);
        requestData();
        ActionBarHelper.setActionBarTitle(getActivity(), getResources().getString(R.string.community_tab_text));
        return root;
    }
    
    private void requestData() {
    	BackendApi.fetchCurrentUser(this, this);
    }
    
    private void initWebView(final View root) {
        LoadingSpinner.showLoadingSpinner(root);
        this.errorMessage = (TextView) root.findViewById(R.id.error_message);
        this.webView = (HATWebView) root.findViewById(R.id.webview);
        WebSettings webSettings = this.webView.getSettings();
        // JavaScript and DOM storage are enabled for the loaded page, and the class-level
        // SuppressLint silences lint's warning about this.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LoadingSpinner.hideLoadingSpinner(root);
            }
        });
        ActionBarHelper.setActionBarPaddingFor(getActivity(), MainMenuActivity.Section.COMMUNITY);
    }
    
    private void loadCommunityPage() {
        this.webView.setVisibility(View.VISIBLE);
        String lang;
        Locale locale = Locale.getDefault();
        // Only French selects fr; any other default language, for example de, falls back to
        // lang=en.
        if (locale.getLanguage().equals("fr")) {
            lang = "lang=fr";
        } else {
            lang = "lang=en";
        }
        this.webView.loadUrl(BackendApi.buildUrl("/community?" + lang));
    }

	@Override
	public void onErrorResponse(VolleyError error) {
		// The reply can arrive after the fragment is detached, when getView and getActivity may be
		// null, so it is ignored in that case.
		if ( ! isAdded()) {
			return;
		}
		LoadingSpinner.hideLoadingSpinner(getView());
        if (error instanceof NoConnectionError) {
			this.errorMessage.setText(R.string.no_internet_connection);
			this.errorMessage.setVisibility(View.VISIBLE);
		} else {
			((MainMenuActivity)getActivity()).showFragment(LoginFragment.class, null);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		if ( ! isAdded()) {
			return;
		}
		loadCommunityPage();
	}
}
