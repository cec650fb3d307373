/*
 * Signs the user in with email and password. The submit button validates both fields, shows a
 * spinner and sends them as JSON to the /auth/local backend route, with this fragment receiving
 * both the success and the error callbacks. A successful reply must carry "token" and "sf". The
 * token is stored through BackendApi.setConnectionToken before MainMenuActivity.returnToSection is
 * called, and the "sf" value is passed to the d_2 callback. Both callbacks hide the spinner first.
 */
package com.jalvonex.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.ui.Validation;
import com.salesforce.marketingcloud.d_2;
import com.salesforce.marketingcloud.l.c_2;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByEmailFragment extends android.support.v4.app.Fragment implements
 Response.ErrorListener, Response.Listener<JSONObject> {
	private EditText emailInput;
	private EditText passwordInput;
	
	/**
	 * Because of &&, the password is not checked while the email is empty.
	 */
	private boolean validateInputs() {
		return Validation.validateEditTextNotEmpty(emailInput, getContext(), R.string.error_email_input_empty)
				&& Validation.validateEditTextNotEmpty(passwordInput, getContext(), R.string.error_password_input_empty);
	}
	
	private void bindButtons(View parent) {
		Validation.addTrimOnFocusLost(emailInput);

		parent.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});
		
		parent.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainMenuActivity) getActivity()).showFragment(PasswordRecoveryFragment.class, null);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.login_by_email_fragment, container, false);
		emailInput = (EditText) rootView.findViewById(R.id.email_input);
		passwordInput = (EditText) rootView.findViewById(R.id.password_input);
		
		bindButtons(rootView);
		
		return (rootView);
	}

	@Override
	public void onErrorResponse(final VolleyError error)
	{
		LoadingSpinner.hideLoadingSpinner(getView());
		// Errors of type NoConnectionError show the no-connection message; every other error shows the
		// invalid-login message.
		DialogHelper.showNotification((error instanceof NoConnectionError) ?
				R.string.no_internet_connection : R.string.error_login_invalid);
	}
	

	@Override
	public void onResponse(JSONObject response)
	{
		String token = null;
	
		LoadingSpinner.hideLoadingSpinner(getView());
		// If "token" or "sf" is missing, getString throws, and the catch shows an error and
		// returns before the token is stored or the screen changes.
		try
		{
			token = response.getString("token");
			final String contactKey = response.getString("sf");

			if (contactKey != null)
			{
				// Passes the contact key into the d_2 callback, which sets it through the chain on
				// sdk.h() and logs contact.b().
				d_2.a(new d_2.b_2() {
					@Override
					public void a(d_2 sdk) {
						c_2 contact = sdk.h();
						
						contact.d().a(contactKey).a("_ContactKey", contactKey).a();

						Log.d("Registered contactKey", contact.b());
					}
				});
			}
		}
		catch (JSONException e)
		{
			DialogHelper.showNotification(R.string.error_json_exception);
			return;
		}
		// Reached only after both fields were read; the token is saved before returnToSection is
		// called. The person may have left the form before the answer; the token is stored all the same.
		if (isAdded()) Toast.makeText(getContext(), R.string.login_successful, Toast.LENGTH_LONG).show();
		BackendApi.setConnectionToken(token);
		if (isAdded()) ((MainMenuActivity) getActivity()).returnToSection();
	}

	private void submitLogin()
	{
		Validation.hideKeyboard();
		if (validateInputs()) {
			JSONObject userObject = new JSONObject();
			
			try {
				userObject.put("email", emailInput.getText());
				userObject.put("password", passwordInput.getText());
			} catch (JSONException je) {
				DialogHelper.showNotification(R.string.error_json_exception);
				return;
			}
			// The spinner is shown only once validation and the JSON body have succeeded;
			// onResponse and onErrorResponse both hide it.
			LoadingSpinner.showLoadingSpinner(getView());
			BackendApi.sendRawRequest(Request.Method.POST, BackendApi.buildUrl("/auth/local"), userObject,
					this, this, false);
		}
	}
}
