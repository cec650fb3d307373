/*
 * Sends a password recovery request for the address typed in the email field. The submit button
 * validates the address, wraps it in a JSON body and posts it to /auth/local/forget, with this
 * fragment as both the success and the error listener. A loading spinner is shown just before the
 * request and hidden by whichever listener runs. Success shows a notification whose click returns
 * the activity to its section. Errors map to messages by connection state and HTTP status.
 */
package com.jalvonex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.ui.Validation;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecoveryFragment extends Fragment implements Response.ErrorListener, Response.Listener<JSONObject> {

    /**
     * Assigned in onCreateView; isEmailValid and submitRecovery read it, so they need the view
     * created first.
     */
    private EditText emailInput;

    private boolean isEmailValid() {
        // Returns Validation's verdict on the field, passing error_email_input_invalid for it to
        // use when the address fails.
        return Validation.validateEmail(emailInput, getContext(), R.string.error_email_input_invalid);
    }

    private void setUpSubmitButton(View rootView) {
        // The field is trimmed when it loses focus; a value submitted while still focused is not
        // trimmed here.
        Validation.addTrimOnFocusLost(emailInput);

        rootView.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecovery();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.password_recovery_fragment, container, false);

        emailInput = (EditText) rootView.findViewById(R.id.email_input);
        setUpSubmitButton(rootView);

        return rootView;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LoadingSpinner.hideLoadingSpinner(getView());
        // A NoConnectionError means no connection, so no status code is read.
        if (error instanceof NoConnectionError) {
            DialogHelper.showNotification(R.string.no_internet_connection);
            return;
        }

        // A VolleyError without networkResponse gets -1, which falls through to the generic
        // unexpected-response message.
        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        switch (statusCode) {
            // 403 and 404 each get their own message; any other status, 500 for example, takes the
            // default branch.
            case 403:
                DialogHelper.showNotification(R.string.error_password_recovery_registered_with_facebook);
                break;
            case 404:
                DialogHelper.showNotification(R.string.error_email_not_registered);
                break;
            default:
                DialogHelper.showNotification(R.string.error_backend_unexpected_response);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        LoadingSpinner.hideLoadingSpinner(getView());
        DialogHelper.showNotificationWithClick(R.string.password_recovery_email_sent, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainMenuActivity) getActivity()).returnToSection();
            }
        });
    }

    private void submitRecovery() {
        // The keyboard is hidden before validation, so it closes whether or not the address
        // passes.
        Validation.hideKeyboard();

        if (isEmailValid()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", emailInput.getText());
            } catch (JSONException e) {
                DialogHelper.showNotification(R.string.error_json_exception);
                return;
            }
            // The spinner is shown only once the request is about to go out, so invalid input or a
            // JSON failure never leaves a spinner with no listener to hide it.
            LoadingSpinner.showLoadingSpinner(getView());

            // POST request
            BackendApi.sendRawRequest(
                    Request.Method.POST,
                    BackendApi.buildUrl("/auth/local/forget"),
                    jsonObject,
                    this,
                    this,
                    false);
        }
    }
}
