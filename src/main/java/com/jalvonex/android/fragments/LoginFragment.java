/*
 * Builds the login screen inside MainMenuActivity. It fills a description list from one string
 * resource and shows a skip button only for some sections. Its buttons either open the email-login
 * or create-account fragments, leave the screen, or start a login through LoginManager. That login
 * keeps the manager in a field so onActivityResult can pass the returned result to it once, and
 * onLoginFinished closes the flow.
 */
package com.jalvonex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.login.LoginManager;
import com.jalvonex.android.ui.LoadingSpinner;

public class LoginFragment extends Fragment implements LoginManager.LoginCallback {

    /**
     * Set only by the login_with_facebook_button click and cleared after one result has been
     * passed on; null means no login is waiting for a result.
     */
    private LoginManager loginManager;

    private void setUpViews(final View rootView, LayoutInflater inflater) {
        // The cast means any host other than MainMenuActivity throws ClassCastException here.
        final MainMenuActivity activity = (MainMenuActivity) getActivity();
        LinearLayout descriptionContainer = (LinearLayout) rootView.findViewById(R.id.description_container);

        // Each newline-separated piece of the resource becomes its own TextView, so "A\nB" adds
        // two items in that order.
        for (String description : getResources().getString(R.string.login_to_community_description).split("\n")) {
            TextView textView = (TextView) inflater.inflate(R.layout.login_description_item, null);
            textView.setText(description);
            descriptionContainer.addView(textView);
        }

        boolean historySection = activity.getCurrentSection() == MainMenuActivity.Section.HISTORY;
        boolean firstExecution = activity.getCurrentSection() == MainMenuActivity.Section.FIRST_APP_EXECUTION;

        boolean showSkipButton = firstExecution || historySection;

        TextView skipButton = (TextView) rootView.findViewById(R.id.skip_button);

        // The skip button shows in the HISTORY and FIRST_APP_EXECUTION sections only, with the
        // run-details wording in HISTORY.
        skipButton.setText(historySection ? R.string.skip_and_go_to_run_details : R.string.skip);
        skipButton.setVisibility(showSkipButton ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.login_with_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingSpinner.showLoadingSpinner(rootView);
                // The spinner shown just before this stays up until onLoginFinished hides it,
                // whatever the outcome.
                loginManager = new LoginManager(LoginManager.LoginMode.LOGIN, LoginFragment.this, LoginFragment.this);
            }
        });

        rootView.findViewById(R.id.login_by_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(LoginByEmailFragment.class, null);
            }
        });

        rootView.findViewById(R.id.create_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(CreateAccountFragment.class, null);
            }
        });

        rootView.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.returnToSection();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives with no login pending is ignored, and clearing the field keeps a
        // second result from reaching the same manager.
        if (loginManager != null) {
            loginManager.onActivityResult(requestCode, resultCode, data);
            loginManager = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        setUpViews(view, inflater);

        return view;
    }

    @Override
    public void onLoginFinished(boolean wasSuccessful, Object error) {
        // On failure the user stays on this screen and the error argument is not read.
        LoadingSpinner.hideLoadingSpinner(getView());
        if (wasSuccessful) {
            ((MainMenuActivity) getActivity()).returnToSection();
        }
    }
}
