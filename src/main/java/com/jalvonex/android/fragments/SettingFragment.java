/*
 * Builds the settings screen: it loads stored preferences into radio and toggle buttons, writes
 * each new choice back to the shared preferences file and logs it as a Flurry event, and drives
 * the account, Facebook-link and run-export controls. Account state flows one way: fetchProfile,
 * the login flow and logout all end in setLinkState, which records linkState and then recomputes
 * the community buttons, the Facebook row through refreshFacebookState, and the import button. The
 * profile JSON kept in userInfo decides whether the Facebook row reads linked, unlinked, locked or
 * not available. Activity results go to whichever LoginManager flow is pending. The export runs in
 * an AsyncTask that writes the finished runs as one JSON array to a cache file and offers it
 * through a share chooser.
 */
package com.jalvonex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.backend.BackendApi;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.login.LoginManager;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.ui.ActionBarHelper;
import com.jalvonex.android.ui.DialogHelper;
import com.jalvonex.android.ui.LoadingSpinner;
import com.jalvonex.android.ui.Units;
import com.jalvonex.android.views.TogglingStateLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the views found in setupViews as fields so the state methods can restyle them from
 * asynchronous callbacks; those methods assume setupViews has already run.
 */
public class SettingFragment extends Fragment {
    /**
     * Pending flow started by the Facebook login button; onActivityResult hands one result to it
     * and then drops it.
     */
    private LoginManager authFlow;
    /**
     * Pending flow started by linkFacebook, which onActivityResult forwards to and clears in the
     * same way.
     */
    private LoginManager linkFlow;

    /**
     * Account states shared by the community buttons and the Facebook row. setLinkState handles
     * LOADING, DISCONNECTED and CONNECTED explicitly and gives the rest the disabled layout;
     * CONNECTED_AND_LOCKED is produced only by refreshFacebookState for the Facebook row.
     */
    private enum LinkState {
        DISABLED, LOADING, CONNECTED, CONNECTED_AND_LOCKED, DISCONNECTED
    }

    /**
     * Current account state, written only by setLinkState. It is null until the first setLinkState
     * call, and refreshFacebookState switches on it, so setupViews sets it through fetchProfile
     * before onResume runs.
     */
    private LinkState linkState;
    /**
     * Last profile received, set in onProfileLoaded and cleared in onProfileError; while it is
     * null, a CONNECTED account gives a not-available Facebook row.
     */
    private JSONObject userInfo;

    private View importExportContainer;
    private TextView runsImportButton;
    private TogglingStateLayout communityButtonsContainer;
    private View loginButtonsContainer;
    private View loginWithFacebookButton;
    private View loginByEmailButton;
    private View createAccountButton;
    private View logoutButton;
    private View linkFacebookButton;
    private View unlinkFacebookButton;
    private TogglingStateLayout facebookContainer;
    private TextView facebookState;

    /**
     * Written by the export task on its worker thread and read in onExportFinished on the UI
     * thread to build the share Intent.
     */
    private File exportFile;
    /**
     * Progress row for the export, which stays hidden until onPreExecute shows it.
     */
    private LinearLayout progressLayout;
    private ProgressBar exportProgressBar;
    private TextView exportTextView;

    /**
     * Opens the URL held in the given string resource in whichever app handles ACTION_VIEW; if no
     * app does, startActivity throws ActivityNotFoundException.
     */
    private void openUrl(int res) {
        String url = getResources().getString(res);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Binds every control of the inflated settings layout. Order matters: the fields that
     * setLinkState touches are looked up before fetchProfile runs, and the stored values are put
     * into the buttons before any listener is attached, so loading them neither rewrites the
     * preferences nor logs analytics events.
     */
    public void setupViews(View mainView) {
        // Find all the buttons

        final RadioButton unitsMetricButton = (RadioButton) mainView.findViewById(R.id.setting_units_button_metric);
        final RadioButton unitsImperialButton = (RadioButton) mainView.findViewById(R.id.setting_units_button_imperial);
        final RadioButton countdownRadioButton5 = (RadioButton) mainView.findViewById(R.id.setting_countdown_button5);
        final RadioButton countdownRadioButton10 = (RadioButton) mainView.findViewById(R.id.setting_countdown_button10);
        final RadioButton countdownRadioButton15 = (RadioButton) mainView.findViewById(R.id.setting_countdown_button15);
        final RadioButton countdownRadioButton20 = (RadioButton) mainView.findViewById(R.id.setting_countdown_button20);
        final ToggleButton autostopButton = (ToggleButton) mainView.findViewById(R.id.setting_autostop_button);
        final RadioButton autostopDelayRadioButton10 = (RadioButton) mainView.findViewById(R.id.setting_autostop_delay_button10);
        final RadioButton autostopDelayRadioButton15 = (RadioButton) mainView.findViewById(R.id.setting_autostop_delay_button15);
        final RadioButton autostopDelayRadioButton20 = (RadioButton) mainView.findViewById(R.id.setting_autostop_delay_button20);
        final RadioButton autostopDelayRadioButton30 = (RadioButton) mainView.findViewById(R.id.setting_autostop_delay_button30);
        final RadioButton autostopSpeedLimitRadioButton1 = (RadioButton) mainView.findViewById(R.id.setting_autostop_speed_limit_button1);
        final RadioButton autostopSpeedLimitRadioButton2 = (RadioButton) mainView.findViewById(R.id.setting_autostop_speed_limit_button2);
        final RadioButton autostopSpeedLimitRadioButton5 = (RadioButton) mainView.findViewById(R.id.setting_autostop_speed_limit_button5);
        final RadioButton autostopSpeedLimitRadioButton10 = (RadioButton) mainView.findViewById(R.id.setting_autostop_speed_limit_button10);

        communityButtonsContainer = (TogglingStateLayout) mainView.findViewById(R.id.community_buttons_container);
        loginButtonsContainer = mainView.findViewById(R.id.login_buttons_container);
        loginWithFacebookButton = mainView.findViewById(R.id.login_with_facebook_button);
        loginByEmailButton = mainView.findViewById(R.id.login_by_email_button);
        createAccountButton = mainView.findViewById(R.id.create_account_button);
        logoutButton = mainView.findViewById(R.id.logout_button);

        facebookContainer = (TogglingStateLayout) mainView.findViewById(R.id.facebook_container);
        facebookState = (TextView) mainView.findViewById(R.id.facebook_state);
        linkFacebookButton = mainView.findViewById(R.id.link_facebook_button);
        unlinkFacebookButton = mainView.findViewById(R.id.unlink_facebook_button);

        runsImportButton = (TextView) mainView.findViewById(R.id.runs_import_button);
        importExportContainer = mainView.findViewById(R.id.import_export_container);

        progressLayout = (LinearLayout) mainView.findViewById(R.id.progressLayout);
        // Hidden here so the export progress appears only after ExportRunsByMailTask.onPreExecute
        // makes it visible.
        progressLayout.setVisibility(View.GONE);
        exportProgressBar = (ProgressBar) mainView.findViewById(R.id.exportProgressBar);
        exportTextView = (TextView) mainView.findViewById(R.id.exportTextView);

        final ImageView aboutBrandButton = (ImageView) mainView.findViewById(R.id.setting_about_jalvonex_content_imageview);
        final ImageView aboutDeveloperButton = (ImageView) mainView.findViewById(R.id.about_hortis_button);

        // Sets linkState to LOADING at once and starts the profile request; this relies on the
        // community container, login buttons, Facebook views and runsImportButton found above.
        fetchProfile();

        // Get the shared preferences
        final SharedPreferences prefs = getActivity().getSharedPreferences("JalvonexPreferences", Context.MODE_PRIVATE);

        // Set the checked state

        boolean metric = Units.isMetric(prefs.getString("units", "Metric"));
        // Metric and imperial are exclusive: the stored string (default Metric) goes through
        // Units.isMetric, and exactly one of the two buttons ends up checked.
        unitsMetricButton.setChecked(metric);
        unitsImperialButton.setChecked(!metric);

        // Each radio button is checked only when the stored value equals its number, so a stored
        // value outside 5, 10, 15 and 20, say 7, leaves none of them checked. The default is 5.
        int countdownValue = prefs.getInt("countdown", 5);
        countdownRadioButton5.setChecked(countdownValue == 5);
        countdownRadioButton10.setChecked(countdownValue == 10);
        countdownRadioButton15.setChecked(countdownValue == 15);
        countdownRadioButton20.setChecked(countdownValue == 20);

        autostopButton.setChecked(prefs.getBoolean("autostop", false));

        // The autostop delay uses the same scheme with a default of 10, and the speed limit below
        // defaults to 1.
        int autostopDelayValue = prefs.getInt("autostop_delay", 10);
        autostopDelayRadioButton10.setChecked(autostopDelayValue == 10);
        autostopDelayRadioButton15.setChecked(autostopDelayValue == 15);
        autostopDelayRadioButton20.setChecked(autostopDelayValue == 20);
        autostopDelayRadioButton30.setChecked(autostopDelayValue == 30);

        int autostopSpeedLimitValue = prefs.getInt("speed_limit", 1);
        autostopSpeedLimitRadioButton1.setChecked(autostopSpeedLimitValue == 1);
        autostopSpeedLimitRadioButton2.setChecked(autostopSpeedLimitValue == 2);
        autostopSpeedLimitRadioButton5.setChecked(autostopSpeedLimitValue == 5);
        autostopSpeedLimitRadioButton10.setChecked(autostopSpeedLimitValue == 10);

        // Stays "?" if the package lookup throws NameNotFoundException.
        String versionName = "?";

        String applicationNameAndVersion = getResources().getString(R.string.app_name_and_version);
        String applicationName = getResources().getString(R.string.app_name);

        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // The version text is the version name followed by the version code in parentheses;
            // name 2.1 and code 42 give "2.1 (42)".
            versionName = pInfo.versionName + " (" + pInfo.versionCode + ")";

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        TextView applicationVersionTextView = (TextView) mainView.findViewById(R.id.application_version_textview);
        // The app_name_and_version format string receives two arguments: the app name first, then
        // the version text.
        applicationVersionTextView.setText(String.format(applicationNameAndVersion, applicationName, versionName));

        // A radio listener fires on both check and uncheck, so only the newly checked button acts;
        // one tap writes the preference once and logs one event. apply() writes in the background.
        unitsMetricButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putString("units", "Metric");
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("unit", "Metric");
                    FlurryAgent.logEvent("Settings: Units", eventParams);
                }
            }
        });

        unitsImperialButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putString("units", "Imperial");
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("unit", "Imperial");
                    FlurryAgent.logEvent("Settings: Units", eventParams);
                }
            }
        });

        // Countdown choices store their number of seconds under countdown and log it with an s
        // suffix, so 15 is logged as "15s".
        countdownRadioButton5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("countdown", 5);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "5s");
                    FlurryAgent.logEvent("Settings: Countdown", eventParams);
                }
            }
        });

        countdownRadioButton10.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("countdown", 10);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "10s");
                    FlurryAgent.logEvent("Settings: Countdown", eventParams);
                }
            }
        });

        countdownRadioButton15.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("countdown", 15);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "15s");
                    FlurryAgent.logEvent("Settings: Countdown", eventParams);
                }
            }
        });

        countdownRadioButton20.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("countdown", 20);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "20s");
                    FlurryAgent.logEvent("Settings: Countdown", eventParams);
                }
            }
        });

        // Unlike the radio buttons, the toggle writes on both transitions, storing the boolean and
        // logging On or Off.
        autostopButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor editor = prefs.edit();
                editor.putBoolean("autostop", isChecked);
                editor.apply();

                HashMap<String, String> eventParams = new HashMap<String, String>();

                if (isChecked) {
                    eventParams.put("autostop", "On");
                }
                else {
                    eventParams.put("autostop", "Off");
                }

                FlurryAgent.logEvent("Settings: Autostop", eventParams);
            }
        });

        // The delay buttons store 10, 15, 20 or 30 under autostop_delay and log the same number
        // with an s suffix.
        autostopDelayRadioButton10.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("autostop_delay", 10);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "10s");
                    FlurryAgent.logEvent("Settings: Auto Stop Delay", eventParams);
                }
            }
        });

        autostopDelayRadioButton15.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("autostop_delay", 15);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "15s");
                    FlurryAgent.logEvent("Settings: Auto Stop Delay", eventParams);
                }
            }
        });

        autostopDelayRadioButton20.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("autostop_delay", 20);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "20s");
                    FlurryAgent.logEvent("Settings: Auto Stop Delay", eventParams);
                }
            }
        });

        autostopDelayRadioButton30.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("autostop_delay", 30);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("time", "30s");
                    FlurryAgent.logEvent("Settings: Auto Stop Delay", eventParams);
                }
            }
        });

        // The speed limit buttons store the bare number under speed_limit; only the analytics
        // label adds km/h, so the stored value has no unit attached.
        autostopSpeedLimitRadioButton1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("speed_limit", 1);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("speed", "1 km/h");
                    FlurryAgent.logEvent("Settings: Auto Stop Speed Limit", eventParams);
                }
            }
        });

        autostopSpeedLimitRadioButton2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("speed_limit", 2);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("speed", "2 km/h");
                    FlurryAgent.logEvent("Settings: Auto Stop Speed Limit", eventParams);
                }
            }
        });

        autostopSpeedLimitRadioButton5.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("speed_limit", 5);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("speed", "5 km/h");
                    FlurryAgent.logEvent("Settings: Auto Stop Speed Limit", eventParams);
                }
            }
        });

        autostopSpeedLimitRadioButton10.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Editor editor = prefs.edit();
                    editor.putInt("speed_limit", 10);
                    editor.apply();

                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("speed", "10 km/h");
                    FlurryAgent.logEvent("Settings: Auto Stop Speed Limit", eventParams);
                }
            }
        });

        // This button and the menu_help item handled in onOptionsItemSelected open the same help
        // URL.
        mainView.findViewById(R.id.options_help_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(R.string.settings_help_page_url);
            }
        });

        // Both helpers attach listeners to fields that were found above, so they must run after
        // those lookups.
        setupLoginButtons();
        setupFacebookButtons();

        mainView.findViewById(R.id.runs_export_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export starts at once only when the account state is CONNECTED. In any other
                // state, including LOADING, the create-account prompt is shown instead, and the
                // listener passed to it starts the export.
                if (linkState == LinkState.CONNECTED) {
                    new ExportRunsByMailTask().execute();
                }
                else {
                    promptCreateAccount(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ExportRunsByMailTask().execute();
                        }
                    });
                }
            }
        });

        // This button is visible only while the account is not CONNECTED (see updateImportButton).
        // Every tap shows the create-account prompt, and the listener passed to it shows the
        // import notification.
        mainView.findViewById(R.id.runs_import_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                promptCreateAccount(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showNotification(R.string.setting_import_content);
                    }
                });
            }
        });

        // Press feedback is done by hand: ACTION_DOWN swaps in the selected image, ACTION_UP
        // restores it, logs the visit and opens the site, and ACTION_CANCEL only restores it.
        // Returning true for every event keeps the whole gesture on this listener, so the UP event
        // arrives here.
        aboutBrandButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    aboutBrandButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_jalvonex_web_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    aboutBrandButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_jalvonex_web_button));
                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("website", "skibrand.example");
                    FlurryAgent.logEvent("Visit Website", eventParams);
                    openUrl(R.string.jalvonex_website_url);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    aboutBrandButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_jalvonex_web_button));
                }

                return true;
            }
        });

        // Same press handling as above, for the second image and its own URL.
        aboutDeveloperButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    aboutDeveloperButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_hortis_web_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    aboutDeveloperButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_hortis_web_button));
                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("website", "appstudio.example");
                    FlurryAgent.logEvent("Visit Website", eventParams);
                    openUrl(R.string.hortis_website_url);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    aboutDeveloperButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visit_hortis_web_button));
                }

                return true;
            }
        });

        ActionBarHelper.setActionBarPadding(getActivity());
    }


    /**
     * Wires the account buttons. The email and create-account buttons cast the host to
     * MainMenuActivity to open other fragments, so the host activity must be that class.
     */
    private void setupLoginButtons() {

        loginWithFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows LOADING before the flow starts; the callback then settles on CONNECTED or
                // DISCONNECTED. The profile is not fetched here, so refreshFacebookState uses
                // whatever userInfo already holds, and null gives the not-available row.
                setLinkState(LinkState.LOADING);
                // Kept in authFlow so onActivityResult can pass the login result back to this
                // flow.
                authFlow = new LoginManager(LoginManager.LoginMode.LOGIN, SettingFragment.this, new LoginManager.LoginCallback() {
                    @Override
                    public void onLoginFinished(boolean success, Object error) {
                        setLinkState(success ? LinkState.CONNECTED : LinkState.DISCONNECTED);
                    }
                });
            }
        });

        loginByEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity)getActivity()).showFragment(LoginByEmailFragment.class, null);
            }
        });

        createAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity)getActivity()).showFragment(CreateAccountFragment.class, null);
            }
        });

        // Logging out always goes through a confirmation prompt first.
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
    }


    /**
     * At most one of the link and unlink buttons is visible at a time, as chosen in
     * applyFacebookState.
     */
    private void setupFacebookButtons() {

        linkFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                linkFacebook();
            }
        });

        unlinkFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                revokeFacebookLink();
            }
        });
    }

    /**
     * Runs a Facebook linking flow under a spinner and keeps it in linkFlow for onActivityResult.
     * On success the profile is fetched again, because the linked state is read from userInfo; on
     * failure the row is redrawn from the current state.
     */
    private void linkFacebook() {
        LoadingSpinner.showLoadingSpinner(getView());
        linkFlow = new LoginManager(LoginManager.LoginMode.LINKING, SettingFragment.this, new LoginManager.LoginCallback() {
            @Override
            public void onLoginFinished(boolean success, Object error) {
                // The callback can arrive after the fragment has left its activity, so UI work is
                // done only while isAdded() holds, the same guard used in the other async callbacks
                // here.
                if (isAdded()) {
                    LoadingSpinner.hideLoadingSpinner(getView());
                    if (success) {
                        fetchProfile();
                    } else {
                        refreshFacebookState();
                    }
                }
            }
        });
    }

    /**
     * The confirm listener logs out through BackendApi, sets DISCONNECTED (which shows the login
     * buttons again) and shows a toast. The second listener is null.
     */
    private void confirmLogout() {
        DialogHelper.showPromptRes(R.string.logout_warning_for_linked_runs, R.string.ok, R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                BackendApi.logout();
                setLinkState(LinkState.DISCONNECTED);
                Toast.makeText(getContext(), R.string.logout_successful, Toast.LENGTH_LONG).show();
            }
        }, null);
    }

    /**
     * Passes the result to each pending flow and then clears it, so a flow receives at most one
     * result; when neither flow is pending, only the superclass handles the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (authFlow != null) {
            authFlow.onActivityResult(requestCode, resultCode, data);
            authFlow = null;
        }
        if(linkFlow != null) {
            linkFlow.onActivityResult(requestCode, resultCode, data);
            linkFlow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // manager attaches the returned view.
        View mainView = inflater.inflate(R.layout.settings_fragment, container, false);
        setupViews(mainView);

        ActionBarHelper.setActionBarTitle(getActivity(), getResources().getString(R.string.setting_tab_text));
        ActionBarHelper.setActionBarPaddingFor(getActivity(), MainMenuActivity.Section.SETTINGS);

        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only menu_help is handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                openUrl(R.string.settings_help_page_url);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the Facebook row from the current linkState and userInfo each time the screen
     * resumes, for example after a login activity returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFacebookState();
    }

    /**
     * A 401 status means the request was not authorized, so the screen falls back to DISCONNECTED
     * without a dialog; any other failure shows a message and disables the account controls.
     * Nothing happens once the fragment is detached.
     */
    private void onProfileError(VolleyError error) {
        if(isAdded()) {
            userInfo = null;
            if(error.networkResponse != null && error.networkResponse.statusCode == 401) { // unauthorized ?
                setLinkState(LinkState.DISCONNECTED);
            } else {
                // A NoConnectionError gets the no-connection message; every other error is reported as an
                // unexpected backend response.
                if(error instanceof NoConnectionError)
                    DialogHelper.showNotification(R.string.no_internet_connection);
                else
                    DialogHelper.showNotification(R.string.error_backend_unexpected_response);
                setLinkState(LinkState.DISABLED);
            }
        }
    }

    /**
     * Stores the profile and marks the account CONNECTED; through setLinkState this also redraws
     * the Facebook row from the new profile. It is skipped once the fragment is detached.
     */
    private void onProfileLoaded(JSONObject userInfo) {
        if(isAdded()) {
            this.userInfo = userInfo;
            setLinkState(LinkState.CONNECTED);
        }
    }

    /**
     * The create-an-account choice opens CreateAccountFragment, and okListener is passed as the
     * second listener, next to the no-thanks label, so the caller's action runs from that choice.
     */
    private void promptCreateAccount(final OnClickListener okListener) {
        DialogHelper.showPromptRes(R.string.import_export_prompt_user_to_create_an_account, R.string.create_an_account, R.string.no_thanks, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainMenuActivity)getActivity()).showFragment(CreateAccountFragment.class, null);
            }
        }, okListener);
    }


    /**
     * Maps account state and profile onto the Facebook row. Only a CONNECTED account with a
     * profile can show a link state: no facebook key gives unlinked, provider local gives linked
     * with unlink offered, provider facebook gives linked and locked, and a missing or other
     * provider gives not available. DISABLED and LOADING pass through unchanged; DISCONNECTED and
     * anything else give not available.
     */
    private void refreshFacebookState() {
        switch(linkState) {
	        case CONNECTED:
		        if(userInfo == null)
			        showFacebookState(LinkState.DISABLED);
		        else {
			        if(!userInfo.has("facebook"))
				        showFacebookState(LinkState.DISCONNECTED);
			        else {
				        try {
					        String provider = userInfo.getString("provider");

					        // For example, a profile with a facebook entry and provider "facebook"
					        // shows linked with the unlink button hidden, while provider "local"
					        // also shows the unlink button.
					        switch(provider) {
						        case "local":
							        showFacebookState(LinkState.CONNECTED);
							        break;
						        case "facebook":
							        showFacebookState(LinkState.CONNECTED_AND_LOCKED);
							        break;
						        default:
							        showFacebookState(LinkState.DISABLED);
							        break;
					        }
				        }
				        catch(JSONException e) {
					        showFacebookState(LinkState.DISABLED);
				        }
			        }
		        }
		        break;
	        case DISABLED:
	        case LOADING:
		        showFacebookState(linkState);
		        break;
	        default:
		        showFacebookState(LinkState.DISABLED);
	        	break;
        }
    }

    /**
     * Hides the import button while CONNECTED and shows it in every other state.
     */
    private void updateImportButton() {
        runsImportButton.setVisibility(linkState == LinkState.CONNECTED ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the screen in LOADING and requests the current user's profile. The two callbacks lead
     * to onProfileLoaded or onProfileError, and each of those checks isAdded before touching
     * views.
     */
    private void fetchProfile() {
        setLinkState(LinkState.LOADING);
        BackendApi.sendRawRequest(Request.Method.GET, BackendApi.buildUrl("/api/users/me"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onProfileLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onProfileError(error);
            }
        }, false);
    }


    /**
     * Applies one LinkState to a set of Facebook views: the container state, which of link and
     * unlink is shown, and the status text. Link is visible in every state except the two
     * connected ones; unlink is visible only in CONNECTED.
     */
    private void applyFacebookState(TogglingStateLayout container, TextView stateView, View linkButton, View unlinkButton, LinkState state) {
        String stateText;

        switch(state) {
            case LOADING:
                container.setState(TogglingStateLayout.State.LOADING);
                linkButton.setVisibility(View.VISIBLE);
                unlinkButton.setVisibility(View.GONE);
                stateText = getResources().getString(R.string.loading);
                break;
            case DISCONNECTED:
                container.setState(TogglingStateLayout.State.DEFAULT);
                linkButton.setVisibility(View.VISIBLE);
                unlinkButton.setVisibility(View.GONE);
                stateText = getResources().getString(R.string.unlinked);
                break;
            case CONNECTED:
            case CONNECTED_AND_LOCKED:
                container.setState(TogglingStateLayout.State.DEFAULT);
                linkButton.setVisibility(View.GONE);
                unlinkButton.setVisibility(state == LinkState.CONNECTED_AND_LOCKED ? View.GONE : View.VISIBLE);
                stateText = getResources().getString(R.string.linked);
                break;
            default:
                container.setState(TogglingStateLayout.State.DISABLED);
                linkButton.setVisibility(View.VISIBLE);
                unlinkButton.setVisibility(View.GONE);
                stateText = getResources().getString(R.string.not_available);
                break;
        }

        // The chosen label is inserted into the status_state format string.
        stateView.setText(String.format(getResources().getString(R.string.status_state), stateText));
    }

    /**
     * Applies the state to this fragment's own Facebook row fields.
     */
    private void showFacebookState(LinkState state) {
        applyFacebookState(facebookContainer, facebookState, linkFacebookButton, unlinkFacebookButton, state);
    }

    /**
     * Records the state first, because refreshFacebookState and updateImportButton below read
     * linkState. The login buttons show in every state except CONNECTED, and the logout button
     * only in CONNECTED; DISABLED and CONNECTED_AND_LOCKED get the disabled layout.
     */
    private void setLinkState(LinkState state) {
        linkState = state;
        switch(state) {
            case LOADING:
                communityButtonsContainer.setState(TogglingStateLayout.State.LOADING);
                loginButtonsContainer.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);
                break;
            case DISCONNECTED:
                communityButtonsContainer.setState(TogglingStateLayout.State.DEFAULT);
                loginButtonsContainer.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);
                break;
            case CONNECTED:
                communityButtonsContainer.setState(TogglingStateLayout.State.DEFAULT);
                loginButtonsContainer.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
                break;
            default:
                communityButtonsContainer.setState(TogglingStateLayout.State.DISABLED);
                loginButtonsContainer.setVisibility(View.VISIBLE);
                logoutButton.setVisibility(View.GONE);
                break;
        }

        refreshFacebookState();
        updateImportButton();
    }

    /**
     * Sends an authenticated DELETE that revokes the Facebook link. Success fetches the profile
     * again so both rows are redrawn; failure keeps the previous state on screen and shows an
     * error. Both paths skip UI work once the fragment is detached.
     */
    private void revokeFacebookLink() {
        LoadingSpinner.showLoadingSpinner(getView());
        BackendApi.sendAuthenticatedRequest(Request.Method.DELETE, BackendApi.buildUrl("/auth/facebook-attach/revoke"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(isAdded()) {
                    LoadingSpinner.hideLoadingSpinner(getView());
                    fetchProfile();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()) {
                    LoadingSpinner.hideLoadingSpinner(getView());
                    refreshFacebookState();
                    DialogHelper.showNotification(R.string.error_backend_unexpected_response);
                }
            }
        });
    }

    /**
     * Exports finished runs in the background. onPreExecute counts track points to size the
     * progress bar, exportRuns builds one JSON object per non-deleted run and writes the array to
     * exportFile, and onExportFinished shares the file. The result is 0 on success, or 1 with
     * errorMessage set.
     */
    private class ExportRunsByMailTask extends AsyncTask<Object, Integer, Integer> {
        /**
         * Reason behind a result of 1, logged in onExportFinished.
         */
        protected String errorMessage;
        /**
         * Run objects collected across the loop and written out together as one JSON array.
         */
        protected JSONArray runs = new JSONArray();
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * Running count of processed track points, measured against the maximum set in
         * onPreExecute.
         */
        int progress = 0;

        @Override
        protected Integer doInBackground(Object... params) { return exportRuns(params); }
        @Override
        protected void onPostExecute(Integer result) { onExportFinished(result); }
        @Override
        protected void onProgressUpdate(Integer... values) { updateProgress(values); }

        /**
         * Cancellation is checked only before the loop starts. Each exported point publishes 1,
         * and a deleted run publishes all its points at once, so progress reaches the same total
         * that onPreExecute counted over every finished run. For runs of 100 and 50 points with
         * the second deleted, progress ends at 100 + 50 = 150.
         */
        protected Integer exportRuns(Object... params) {
            if( !isCancelled() ) {
                // Each return inside the loop closes this database first; the later exits come
                // after the close below.
                PursuitDatabase db = new PursuitDatabase();

                for( Run run : db.getFinishedRuns() ) {
                    ArrayList<TrackPoint> runLocations = db.getRunLocations(run.getRowId());

                    // if the run has been deleted only send the progression
                    if( run.getDeletedFlag() == 1 ) { publishProgress(runLocations.size()); } else {
                        JSONArray locations = new JSONArray();

                        for (TrackPoint location : runLocations) {
                            JSONObject object = new JSONObject();

                            try {
                                // Each track point becomes one JSON object with these keys;
                                // is_ascent_location is 1 when the point is paused and 0
                                // otherwise.
                                object.put("id", location.getIndex());
                                object.put("altitude", location.getAltitude());
                                object.put("horizontal_accuracy", location.getHeading());

                                int isAscentLocation = 0;
                                if (location.isPaused()) isAscentLocation = 1;

                                object.put("is_ascent_location", isAscentLocation);
                                object.put("latitude", location.getLatitude());
                                object.put("longitude", location.getLongitude());
                                object.put("speed", location.getSpeed());
                                object.put("timestamp", location.getTime());
                                object.put("vertical_accuracy", location.getAccuracy());
                            } catch (JSONException e) {
                                errorMessage = e.getMessage();
                                // One bad point aborts the whole export. Nothing is written.
                                db.close();
                                return 1;
                            }
                            locations.put(object);
                            publishProgress(1);
                        }

                        JSONObject runObject = new JSONObject();

                        try {

                            // The stored date string is parsed with a US-locale pattern that ends
                            // in a numeric zone offset such as +0100, and the run's date is
                            // exported as epoch milliseconds; a string that does not match throws
                            // ParseException and fails the whole export.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
                            Date date = simpleDateFormat.parse(run.getDateString());

                            long time = date.getTime();

                            runObject.put("backend_id", run.getRunId());
                            runObject.put("ascent", run.getAscent());
                            runObject.put("avg_speed", run.getAvgSpeed());
                            runObject.put("avg_speed_without_ascent", run.getAvgSpeedWithoutAscent());
                            runObject.put("comment", run.getComment());
                            runObject.put("date", time);

                            runObject.put("descent", run.getDescent());
                            runObject.put("distance", run.getDistance());
                            runObject.put("duration", run.getDuration());
                            runObject.put("location_name", run.getLocationName());
                            runObject.put("max_speed", run.getMaxSpeed());
                            runObject.put("max_speed_without_ascent", run.getMaxSpeedWithoutAscent());
                            runObject.put("name", run.getName());
                            runObject.put("snow_condition_number", run.getSnowConditionNumber());
                            runObject.put("sport_type_number", run.getSportTypeNumber());
                            runObject.put("weather_condition_number", run.getWeatherConditionNumber());

                            runObject.put("ascent_without_ascent", run.getAscentWithoutAscent());
                            // The locations array built above is nested inside the run object.
                            runObject.put("locations", locations);
                            runObject.put("descent_without_ascent", run.getDescentWithoutAscent());
                            runObject.put("distance_without_ascent", run.getDistanceWithoutAscent());
                            runObject.put("duration_without_ascent", run.getDurationWithoutAscent());
                            runObject.put("statistics_are_computed", run.getStatisticsComputed());
                        } catch (ParseException e) {
                            errorMessage = e.getMessage();
                            db.close();
                            return 1;
                        } catch (JSONException e) {
                            errorMessage = e.getMessage();
                            db.close();
                            return 1;
                        }

                        runs.put(runObject);
                    }
                }

                // Closed before the file is written, so the database is released whether or not
                // writing succeeds.
                db.close();

                try {
                    // If writing fails, errorMessage is set and 1 is returned, so no partial
                    // file is offered.
                    exportFile = File.createTempFile("SkibrandSkiPursuit-" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), ".skipursuit", JalvonexAndroid.getAppContext().getExternalCacheDir());
                    // try-with-resources closes the writer even when write throws, and the
                    // IOException then reaches the outer catch.
                    try (FileWriter fw = new FileWriter(exportFile)) {
                        fw.write(this.runs.toString());
                        fw.flush();
                    }
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    return 1;
                }
            } else {
                errorMessage = "ExportJSONRunsByMailTask was cancelled";
                return 1;
            }

            return 0;
        }

        /**
         * Runs on the UI thread before the background work: shows the progress row, sums the
         * points of every finished run (deleted ones included) as the bar's maximum, and resets
         * progress to 0.
         */
        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            exportTextView.setText(getActivity().getResources().getString(R.string.setting_exporting));
            PursuitDatabase db = new PursuitDatabase(getActivity());
            int maxProgress = 0;

            for( Run run : db.getFinishedRuns() ) { maxProgress += db.getRunLocations(run.getRowId()).size(); }

            db.close();
            progress = 0;
            exportProgressBar.setMax(maxProgress);
            exportProgressBar.setProgress(progress);
        }

        /**
         * Runs on the UI thread for each publishProgress call and adds its single value to the
         * running count.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            progress += values[0];
            exportProgressBar.setProgress(progress);
        }

        /**
         * Returns early when the fragment is detached, because the rest needs getActivity and
         * startActivity. A result of 1 only logs errorMessage; a result of 0 shares the file.
         */
        protected void onExportFinished(Integer result) {
            if (!isAdded()) return;
            exportTextView.setText(getActivity().getResources().getString(R.string.setting_exported));

            switch (result) {
                case 1:
                    android.util.Log.e("SettingFragment", "ERROR : " + errorMessage);
                    break;
                case 0:
                    StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
                    StrictMode.setVmPolicy(policy);

                    // The share Intent uses the custom application/skipursuit type, attaches the
                    // file as EXTRA_STREAM and is shown through a chooser with an empty title; the
                    // progress row is hidden only after the chooser has started.
                    if (exportFile != null && exportFile.exists()) {
                        Uri uri = Uri.fromFile(exportFile);
                        Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
                        sendMailIntent.setType("application/skipursuit");
                        sendMailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.setting_export_mail_title));
                        startActivity(Intent.createChooser(sendMailIntent, ""));
                        exportTextView.setText("");
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        android.util.Log.e("SettingFragment", "ERROR : File doesn't exist!");
                    }

                    break;
                default:
            }
        }
    }
}
