/*
 * Shows a web page of challenges inside a WebView, but only after the backend confirms a current
 * user. onCreateView sets up the WebView with a loading spinner and fires the user request. The
 * fragment is its own Volley listener: a successful reply loads the page, and a failed one either
 * shows a no-connection message or switches to the login screen. The spinner is hidden when the
 * page finishes loading or when the request fails.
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
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.views.HATWebView;

import java.util.Locale;

import org.json.JSONObject;

public class RankingFragment extends Fragment implements Response.ErrorListener, Response.Listener<JSONObject> {

  private WebView webView;

  private TextView errorMessage;

  private void requestCurrentUser() {
    // The fragment passes itself as both the success and the error listener, so the reply arrives
    // in onResponse or onErrorResponse.
    BackendApi.fetchCurrentUser(this, this);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView(final View rootView) {

    LoadingSpinner.showLoadingSpinner(rootView);

    errorMessage =
        (TextView) rootView.findViewById(R.id.error_message);

    webView = (HATWebView) rootView.findViewById(R.id.webview);

    WebSettings webSettings = webView.getSettings();
    // JavaScript and DOM storage are turned on for the loaded page; the lint warning about
    // JavaScript is suppressed on the method.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Hides the spinner shown at the start of initWebView once a page in the WebView has
        // finished loading.
        LoadingSpinner.hideLoadingSpinner(rootView);
      }
    });

    ActionBarHelper.setActionBarPaddingFor(getActivity(), MainMenuActivity.Section.COMMUNITY);
  }

  private void loadChallengesUrl() {

    webView.setVisibility(View.VISIBLE);

    String lang = "lang=";
    // Only a French default locale yields lang=fr; every other language falls back to lang=en.
    if (Locale.getDefault().getLanguage().equals("fr")) {
      lang += "fr";
    } else {
      lang += "en";
    }

    webView.loadUrl(BackendApi.buildUrl("/challenges-wv?" + lang));

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.community_fragment, container, false);

    initWebView(rootView);

    requestCurrentUser();

    ActionBarHelper.setActionBarTitle(getActivity(), getResources()
        .getString(R.string.ranking_tab_text));

    return rootView;
  }

  @Override public void onErrorResponse(VolleyError error) {
    // Volley replies can arrive after the fragment is detached, and isAdded keeps getView and
    // getActivity from being used then.
    if(isAdded()) {
      LoadingSpinner.hideLoadingSpinner(getView());

      // Only a NoConnectionError shows the inline message; any other error sends the activity to
      // LoginFragment.
      if (error instanceof com.android.volley.NoConnectionError) {
        errorMessage.setText(R.string.no_internet_connection);
        errorMessage.setVisibility(View.VISIBLE);
      } else {
        ((MainMenuActivity) getActivity()).showFragment(LoginFragment.class, null);
      }
    }
  }

  @Override public void onResponse(JSONObject response) {
    // The page is loaded only after a successful user check, and the response body itself is not
    // read.
    if(isAdded()) loadChallengesUrl();
  }
}
