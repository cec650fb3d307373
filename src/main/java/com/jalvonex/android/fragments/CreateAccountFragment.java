/*
 * Collects registration details in a form, checks them in a fixed order, and posts them as JSON to
 * the users endpoint. The outcome comes back through the two callbacks it implements:
 * onResponse(JSONObject) for a response and onErrorResponse(VolleyError) for an error. onCreateView(...) builds the view and wires the submit
 * button and terms link through setupListeners. submitRegistration runs validateInputs, builds the
 * body and sends the request with this fragment in both listener roles. On success the returned
 * token is stored and, when present, a contact key is registered with the marketing SDK; on
 * failure a message is chosen from the error body.
 */
package com.jalvonex.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.adapter.CountrySpinnerAdapter;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.backend.models.RegistrationResponseModel;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.ui.Validation;
import com.jalvonex.android.views.HATSpinner;
import com.salesforce.marketingcloud.d_2;

import org.json.JSONException;
import org.json.JSONObject;

/* This fragment shows a form to create a new user account in the back end system
*  The following user input is checked:
*     * Country: selected
*     * First name: Not empty
*     * Last name: Not empty
*     * eMail: validated as eMail
*     * Password: validated
*     * Password confirmation: Same as password
*     * CGU: Checked
* 
* then the users endpoint is addressed via http-POST */
public class CreateAccountFragment extends android.support.v4.app.Fragment implements
        com.android.volley.Response.ErrorListener,
        com.android.volley.Response.Listener<JSONObject> {

    /**
     * Created in onCreateView(...) around the country spinner. validateInputs and submitRegistration both
     * read the selected country from it, so they need the view to have been built.
     */
    private CountrySpinnerAdapter countrySpinnerAdapter;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private CheckBox cguCheckBox;
    private TextView cguLink;

    /**
     * The && chain stops at the first failing check, so later fields are not examined. For
     * example, an empty last name means the email, password, confirmation and terms checks never
     * run.
     */
    private boolean validateInputs() {
        return Validation.validateTextHolderNotEmpty(
                        countrySpinnerAdapter,
                        getContext(),
                        R.string.error_country_input_empty
                ) &&

                Validation.validateEditTextNotEmpty(
                        firstNameInput,
                        getContext(),
                        R.string.error_first_name_input_empty
                ) &&

                Validation.validateEditTextNotEmpty(
                        lastNameInput,
                        getContext(),
                        R.string.error_last_name_input_empty
                ) &&

                Validation.validateEmail(
                        emailInput,
                        getContext(),
                        R.string.error_email_input_invalid
                ) &&

                Validation.validateMinLength(
                        passwordInput,
                        getContext(),
                        R.string.error_password_input_invalid
                ) &&

                Validation.validateMatching(
                        passwordInput, confirmPasswordInput,
                        getContext(),
                        R.string.error_password_input_confirmation
                ) &&

                Validation.validateChecked(
                        cguCheckBox,
                        getContext(),
                        R.string.error_cgu_input
                );
    }

    private void submitRegistration() {
        // The keyboard is hidden on every submit, even when validation then fails.
        Validation.hideKeyboard();
        if (validateInputs()) {

            JSONObject registrationDetails = new JSONObject();
            try {
                // The selected country is read without a null check. validateInputs has already
                // required the country holder to be non-empty.
                registrationDetails.put(
                        "country",
                        countrySpinnerAdapter.getSelectedItem().getCode()
                );
                registrationDetails.put(
                        "firstName",
                        firstNameInput.getText()
                );
                registrationDetails.put(
                        "lastName",
                        lastNameInput.getText()
                );
                registrationDetails.put(
                        "email",
                        emailInput.getText()
                );
                registrationDetails.put(
                        "password",
                        passwordInput.getText()
                );
            } catch (JSONException e) {
                // A failure while building the body returns before the spinner is shown, so there
                // is nothing to hide.
                DialogHelper.showNotification(R.string.error_json_exception);
                return;
            }
            // Both callback methods below hide the spinner as their first step.
            LoadingSpinner.showLoadingSpinner(this.getView());
            BackendApi.sendRawRequest(
                    Request.Method.POST,
                    BackendApi.buildUrl("/api/users"),
                    registrationDetails,
                    this, this,
                    false
            );
        }
    }

    private void setupListeners(View view) {
        // Only the name and email fields are trimmed when they lose focus; both password fields
        // keep their exact text.
        Validation.addTrimOnFocusLostAll(new EditText[]{
                firstNameInput,
                lastNameInput,
                emailInput
        });

        view.findViewById(R.id.submit_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitRegistration();
                    }
                }
        );

        cguLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent =
                                new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://app.example/legal-infos")
                                );
                        // Opens the terms page in an external viewer through an ACTION_VIEW
                        // intent.
                        CreateAccountFragment.this.startActivity(browserIntent);
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.create_account_fragment,
                container,
                false
        );

        HATSpinner countryInput = (HATSpinner) view.findViewById(R.id.country_input);
        countrySpinnerAdapter = new CountrySpinnerAdapter(getContext(), countryInput);

        firstNameInput = (EditText) view.findViewById(R.id.first_name_input);
        lastNameInput = (EditText) view.findViewById(R.id.last_name_input);
        emailInput = (EditText) view.findViewById(R.id.email_input);
        passwordInput = (EditText) view.findViewById(R.id.password_input);
        confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password_input);
        cguCheckBox = (CheckBox) view.findViewById(R.id.cgu_input);
        cguLink = (TextView) view.findViewById(R.id.cgu_link);

        setupListeners(view);

        return view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LoadingSpinner.hideLoadingSpinner(this.getView());
        // Chooses one of three messages. When the error carries a body, its bytes are parsed as
        // JSON and the path errors.email is probed. A body like {"errors":{"email":{}}} gives the
        // already-registered message. A missing key, a non-object value or unparseable text throws
        // JSONException and falls through to the general registration error.
        if (error instanceof com.android.volley.NoConnectionError) {
            /* No internet connection, show according message */
            DialogHelper.showNotification(R.string.no_internet_connection);
        } else if (error.networkResponse != null && error.networkResponse.data != null) {
            /* Response from server seems to be valid. Get the error message */
            try {
                JSONObject errorJson = new JSONObject(
                        new String(error.networkResponse.data)
                );
                // The returned object is discarded; all that matters is whether the lookup
                // succeeds without throwing.
                errorJson.getJSONObject(
                        "errors"
                ).getJSONObject(
                        "email"
                );
                DialogHelper.showNotification(R.string.error_email_already_registered);
                return;
            } catch (JSONException e) {
                /* Ignore this - show the default error message */
            }
            DialogHelper.showNotification(R.string.error_user_registration);
        } else {
            /* Something else went wrong. Show default error message */
            DialogHelper.showNotification(R.string.error_user_registration);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        LoadingSpinner.hideLoadingSpinner(this.getView());

        // The response is turned back into text and mapped onto RegistrationResponseModel to read
        // the token and the optional contact key.
        RegistrationResponseModel registrationResponse =
                new com.google.gson.Gson().fromJson(
                        response.toString(),
                        RegistrationResponseModel.class
                );

        // The person may have left the form before the answer; the token is stored all the same.
        if (isAdded()) {
            Toast.makeText(
                    this.getContext(),
                    R.string.user_registration_successful,
                    Toast.LENGTH_LONG
            ).show();
        }

        // The token is stored before the optional contact-key step, so it is set whether or not
        // getSf returns a value.
        BackendApi.setConnectionToken(registrationResponse.getToken());

        if (registrationResponse.getSf() != null) {

            // Copied into a final local so the anonymous callback below can read it.
            final String contactKey = registrationResponse.getSf();

            // The contact key is registered only when this callback is invoked by d_2.a, not
            // inline in this method.
            d_2.a(
                    new d_2.b_2() {
                        @Override
                        public void a(d_2 marketingCloudSdk) {
                            com.salesforce.marketingcloud.l.c_2 cdc =
                                    marketingCloudSdk.h();

                            // contactKey is passed twice in the chain: once on its own and once
                            // paired with the _ContactKey name.
                            cdc.d().a(contactKey).a("_ContactKey", contactKey).a();

                            Log.d("Registered contactKey", cdc.b());
                        }
                    }
            );
        }

        if (isAdded()) {
            ((MainMenuActivity) getActivity()).returnToSection();
        }
    }
}
