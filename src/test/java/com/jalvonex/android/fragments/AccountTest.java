/*
 * Exercises login, account creation, password recovery and the account part of Settings against
 * the backend started for each test. Each case clicks and types, then idles the main looper or
 * waits for backend answers that arrive on other threads. It then reads back the stored
 * connection_token, the user as the backend sees it through direct HTTP calls, toasts and the
 * latest dialog. Going offline means pointing backend_url at a port the tests treat as
 * unreachable. The social login is answered by handing a result to the activity request that is
 * pending.
 */
package com.jalvonex.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonex.android.AppTestSupport;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.adapter.CountrySpinnerAdapter;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.login.LoginManager;
import com.jalvonex.android.views.HATSpinner;
import com.salesforce.marketingcloud.d_2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestSupport {

    @Test
    public void loginPageShowsDescriptionAndSkipByWhereItOpens() {
        MainMenuActivity activity = launch(true);
        // The first-launch login page shows four description entries and a skip button leading to
        // New Run.
        assertEquals(4, ((LinearLayout) view(R.id.description_container)).getChildCount());
        assertEquals(View.VISIBLE, view(R.id.skip_button).getVisibility());
        assertEquals(app.getString(R.string.skip), ((TextView) view(R.id.skip_button)).getText().toString());
        click(R.id.skip_button);
        assertTrue(current() instanceof RunFragment);

        pickSection(2); // Community, not logged in: its login page has no skip
        waitFor(() -> current() instanceof LoginFragment);
        assertEquals(View.GONE, view(R.id.skip_button).getVisibility());

        // After a run, the app opens the login page over the run's page in History.
        activity.showSection(MainMenuActivity.Section.HISTORY, LoginFragment.class, null);
        idle();
        // Opened over History, skip is shown again, with a label about going to the run details.
        assertEquals(View.VISIBLE, view(R.id.skip_button).getVisibility());
        assertEquals(app.getString(R.string.skip_and_go_to_run_details), ((TextView) view(R.id.skip_button)).getText().toString());
    }

    @Test
    public void emailLoginStoresTokenRegistersContactKeyAndReturns() throws Exception {
        // The account is created directly on the backend, and its sf value must end up as the
        // contact key after login.
        JSONObject account = call("POST", "/api/users", person("ann@example.org"), null);
        launch(true);
        click(R.id.login_by_email_button);
        assertTrue(current() instanceof LoginByEmailFragment);
        type(R.id.email_input, "ann@example.org");
        type(R.id.password_input, "secret1");
        click(R.id.submit_button);
        waitFor(() -> current() instanceof RunFragment);
        // The stored token must be one the backend accepts for this same user.
        assertEquals("ann@example.org", call("GET", "/api/users/me", null, token()).getString("email"));
        assertEquals(account.getString("sf"), contactKey());
        assertEquals(app.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailLoginAnsweredAfterLeavingTheFormStoresTheToken() throws Exception {
        call("POST", "/api/users", person("ann@example.org"), null);
        launch(true);
        click(R.id.login_by_email_button);
        type(R.id.email_input, "ann@example.org");
        type(R.id.password_input, "secret1");
        view(R.id.submit_button).performClick();
        // Back is taken before the answer, however fast the backend here answers.
        controller.get().onBackPressed();
        // Running the pending transactions pops the form now, so the login answer arrives with the
        // form already gone.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // The token is still stored without the form, and the page stays the login page instead of
        // moving to New Run.
        waitFor(() -> token() != null);
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void emailLoginErrors() throws Exception {
        call("POST", "/api/users", person("ann@example.org"), null);
        launch(true);
        click(R.id.login_by_email_button);
        // Checks run before any request: empty email first, then empty password. assertSentNothing
        // confirms that no spinner and no token are left.
        click(R.id.submit_button);
        assertSentNothing(R.string.error_email_input_empty);
        type(R.id.email_input, "ann@example.org");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_password_input_empty);

        type(R.id.password_input, "wrong");
        click(R.id.submit_button);
        // The loading spinner is removed once the answer is handled, which marks the request as
        // done.
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        assertEquals(app.getString(R.string.error_login_invalid), dialogMessage());

        goOffline();
        type(R.id.password_input, "secret1");
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        assertEquals(app.getString(R.string.no_internet_connection), dialogMessage());
        // Offline, the login stores nothing and stays on the form.
        assertNull(token());
        assertTrue(current() instanceof LoginByEmailFragment);
    }

    @Test
    public void accountCreationStoresTokenAndReturns() throws Exception {
        // The key before any account exists, kept to show that registration sets a new one.
        String previousKey = contactKey();
        launch(true);
        click(R.id.create_account_button);
        fillAccountForm("bob@example.org");
        click(R.id.submit_button);
        waitFor(() -> current() instanceof RunFragment);
        JSONObject me = call("GET", "/api/users/me", null, token());
        assertEquals("bob@example.org", me.getString("email"));
        // The country picked in the spinner is sent as its code.
        assertEquals("FR", me.getString("country"));
        assertEquals("Bob", me.getString("firstName"));
        assertNotNull(contactKey());
        assertNotEquals(previousKey, contactKey());
        assertEquals(app.getString(R.string.user_registration_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountCreatedAfterLeavingTheFormIsLoggedInWherePersonWent() throws Exception {
        launch(true);
        click(R.id.create_account_button);
        fillAccountForm("cid@example.org");
        view(R.id.submit_button).performClick();
        // Back is taken before the answer, however fast the backend here answers.
        controller.get().onBackPressed();
        // As in the email login case, the form is popped before the answer is handled.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> token() != null);
        // The account is still created and logged in while the person is back on the login page.
        assertTrue(current() instanceof LoginFragment);
        assertEquals("cid@example.org", call("GET", "/api/users/me", null, token()).getString("email"));
    }

    @Test
    public void accountCreationChecksInOrderAndSendsNothing() {
        launch(true);
        click(R.id.create_account_button);
        // Each submit reports only the first failing field, in form order: country, first name,
        // last name, email format, password length, confirmation, then terms.
        click(R.id.submit_button);
        assertSentNothing(R.string.error_country_input_empty);
        pickCountry("FR");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_first_name_input_empty);
        type(R.id.first_name_input, "Bob");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_last_name_input_empty);
        type(R.id.last_name_input, "Ray");
        type(R.id.email_input, "bob@");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_email_input_invalid);
        type(R.id.email_input, "bob@example.org");
        // Four characters are refused here and five accepted two steps later.
        type(R.id.password_input, "abcd");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_password_input_invalid);
        type(R.id.password_input, "abcde");
        type(R.id.confirm_password_input, "abcdf");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_password_input_confirmation);
        type(R.id.confirm_password_input, "abcde");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_cgu_input);

        // The terms link opens a VIEW intent.
        click(R.id.cgu_link);
        Intent terms = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
    }

    @Test
    public void accountCreationWithRegisteredEmailOrOffline() throws Exception {
        call("POST", "/api/users", person("ann@example.org"), null);
        launch(true);
        click(R.id.create_account_button);
        fillAccountForm("ann@example.org");
        // A second registration with the same email is refused, with its own message.
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        assertEquals(app.getString(R.string.error_email_already_registered), dialogMessage());

        goOffline();
        // Only the email changes; the rest of the form is kept from the first try.
        type(R.id.email_input, "new@example.org");
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        assertEquals(app.getString(R.string.no_internet_connection), dialogMessage());
        assertNull(token());
    }

    @Test
    public void passwordRecoverySendsEmailAndReturnsOnClick() throws Exception {
        call("POST", "/api/users", person("ann@example.org"), null);
        launch(true);
        click(R.id.login_by_email_button);
        click(R.id.forgot_password);
        assertTrue(current() instanceof PasswordRecoveryFragment);
        type(R.id.email_input, "ann@example.org");
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        assertEquals(app.getString(R.string.password_recovery_email_sent), dialogMessage());
        // OK on the success dialog leaves recovery for New Run.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(current() instanceof RunFragment);
    }

    @Test
    public void passwordRecoveryErrors() throws Exception {
        // The stand-in takes the access token as the Facebook identity and its email.
        call("POST", "/auth/facebook", new JSONObject().put("access_token", "fay@example.org"), null);
        launch(true);
        click(R.id.login_by_email_button);
        click(R.id.forgot_password);
        // An email with no @ is refused before any request.
        type(R.id.email_input, "nobody");
        click(R.id.submit_button);
        assertSentNothing(R.string.error_email_input_invalid);

        type(R.id.email_input, "nobody@example.org");
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        // An unknown email gets its own message from the backend answer.
        assertEquals(app.getString(R.string.error_email_not_registered), dialogMessage());

        type(R.id.email_input, "fay@example.org");
        click(R.id.submit_button);
        waitFor(() -> view(R.id.invoked_loading_spinner) == null);
        // An account made through the social login cannot recover a password, so a message is
        // shown and the page stays.
        assertEquals(app.getString(R.string.error_password_recovery_registered_with_facebook), dialogMessage());
        assertTrue(current() instanceof PasswordRecoveryFragment);
    }

    @Test
    public void facebookLoginStoresTokenOnHostAnswer() throws Exception {
        launch(true);
        click(R.id.login_with_facebook_button);
        // The spinner shows while the login request is out to the host.
        assertNotNull(view(R.id.invoked_loading_spinner));
        // The access token is handed back as an extra; the backend then logs in an account whose
        // provider is checked below.
        answerFacebook(Activity.RESULT_OK, "fb-carl");
        waitFor(() -> current() instanceof RunFragment);
        assertEquals("facebook", call("GET", "/api/users/me", null, token()).getString("provider"));
    }

    @Test
    public void facebookRefusalHidesSpinnerAndStays() {
        launch(true);
        click(R.id.login_with_facebook_button);
        // Cancel removes the spinner, keeps the login page and stores no token.
        answerFacebook(Activity.RESULT_CANCELED, null);
        assertNull(view(R.id.invoked_loading_spinner));
        assertTrue(current() instanceof LoginFragment);
        assertNull(token());
    }

    @Test
    public void settingsLinksAndUnlinksFacebook() throws Exception {
        registerAndLogin("dan@example.org");
        launch(false);
        pickSection(4);
        // Logged in by email, the profile shows unlinked, hides the login buttons and shows
        // logout.
        waitFor(() -> facebookShows(R.string.unlinked));
        assertEquals(View.GONE, view(R.id.login_buttons_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.logout_button).getVisibility());

        click(R.id.link_facebook_button);
        answerFacebook(Activity.RESULT_OK, "fb-dan");
        waitFor(() -> facebookShows(R.string.linked));
        assertEquals(View.VISIBLE, view(R.id.unlink_facebook_button).getVisibility());

        click(R.id.unlink_facebook_button);
        waitFor(() -> facebookShows(R.string.unlinked));
        // After unlinking, the user record has no facebook field.
        assertFalse(call("GET", "/api/users/me", null, token()).has("facebook"));
    }

    @Test
    public void settingsLogoutAfterConfirmation() throws Exception {
        registerAndLogin("eve@example.org");
        launch(false);
        pickSection(4);
        waitFor(() -> view(R.id.logout_button).getVisibility() == View.VISIBLE);
        click(R.id.logout_button);
        // Cancel on the confirmation keeps the token, so only OK logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertNotNull(token());
        click(R.id.logout_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle();
        // After OK, the token is gone and the login buttons show again.
        assertNull(token());
        assertEquals(View.VISIBLE, view(R.id.login_buttons_container).getVisibility());
        assertEquals(app.getString(R.string.logout_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsProfileStates() throws Exception {
        // A Facebook account shows linked and locked.
        BackendApi.setConnectionToken(call("POST", "/auth/facebook", new JSONObject().put("access_token", "fay@example.org"), null).getString("token"));
        launch(false);
        pickSection(4);
        waitFor(() -> facebookShows(R.string.linked));
        // An account made this way shows neither the link nor the unlink button.
        assertEquals(View.GONE, view(R.id.unlink_facebook_button).getVisibility());
        assertEquals(View.GONE, view(R.id.link_facebook_button).getVisibility());

        // A token the server does not know (401) reads as logged out.
        BackendApi.setConnectionToken("stale");
        // Going to New Run and back makes Settings read the profile again, now with the unknown
        // token.
        pickSection(0);
        pickSection(4);
        waitFor(() -> facebookShows(R.string.not_available));
        assertEquals(View.VISIBLE, view(R.id.login_buttons_container).getVisibility());
        assertEquals(View.GONE, view(R.id.logout_button).getVisibility());

        // Offline: disabled, with the no-connection message.
        goOffline();
        pickSection(0);
        pickSection(4);
        // Offline, the no-connection dialog shows that the profile fetch has ended.
        waitFor(() -> app.getString(R.string.no_internet_connection).equals(dialogMessage()));
        assertTrue(facebookShows(R.string.not_available));
    }

    // ---- helpers ----

    private View view(int id) {
        // Looks ids up in the whole activity, so a removed view such as the loading spinner gives
        // null.
        return controller.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Sets the text directly, without idling, so nothing is submitted by typing.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String token() {
        // null means no login is stored.
        return prefs().getString("connection_token", null);
    }

    private void goOffline() {
        prefs().edit().putString("backend_url", "http://127.0.0.1:1").commit();
    }

    private boolean facebookShows(int state) {
        String text = ((TextView) view(R.id.facebook_state)).getText().toString();
        // The label is the status_state format filled with one of the state strings.
        return text.equals(app.getString(R.string.status_state, app.getString(state)));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown, so waitFor conditions can poll before any dialog
        // appears.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private void assertSentNothing(int message) {
        assertEquals(app.getString(message), dialogMessage());
        assertNull(view(R.id.invoked_loading_spinner));
        assertNull(token());
    }

    private static String contactKey() {
        String[] key = new String[1];
        // The lambda writes into a one-element array so its value can leave it; if the callback
        // has not run by the time a returns, the result is null.
        d_2.a(sdk -> key[0] = sdk.h().b());
        return key[0];
    }

    private void answerFacebook(int result, String accessToken) {
        ShadowActivity shadow = shadowOf(controller.get());
        // The pending request must carry the social login action, and the test answers it in place
        // of the host.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_FACEBOOK_LOGIN, request.getAction());
        Intent answer = new Intent();
        // A refusal carries no token extra.
        if (accessToken != null) answer.putExtra(LoginManager.EXTRA_ACCESS_TOKEN, accessToken);
        shadow.receiveResult(request, result, answer);
        idle();
    }

    private void pickCountry(String code) {
        HATSpinner spinner = (HATSpinner) view(R.id.country_input);
        CountrySpinnerAdapter adapter = (CountrySpinnerAdapter) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Selects the entry whose code matches; with no match the selection is left unchanged.
            if (adapter.getItem(i).getCode().equals(code)) spinner.setSelection(i);
        }
        // Idles the main looper for one second so the selection is delivered before the form is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void fillAccountForm(String email) {
        pickCountry("FR");
        type(R.id.first_name_input, "Bob");
        type(R.id.last_name_input, "Ray");
        type(R.id.email_input, email);
        type(R.id.password_input, "secret1");
        type(R.id.confirm_password_input, "secret1");
        ((CheckBox) view(R.id.cgu_input)).setChecked(true);
    }

    /**
     * Body for POST /api/users, with the same password the login form types.
     */
    private static JSONObject person(String email) throws Exception {
        return new JSONObject().put("country", "FR").put("firstName", "Ann").put("lastName", "Lee")
                .put("email", email).put("password", "secret1");
    }

    /** Calls the backend stand-in directly, to set up accounts and to read back what the app did. */
    private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as one JSON object; an error status makes getInputStream throw
        // instead.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
