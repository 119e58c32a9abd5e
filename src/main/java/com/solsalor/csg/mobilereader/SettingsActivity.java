/*
 * Settings screen where the user enters a server URL and authenticates, revokes credentials,
 * refreshes the downloaded reader settings and toggles NFC, keep-awake and NFC reader mode. Each
 * permission request carries a popup id, and onPermissionGranted and handlePermissionDenied route
 * on that id to startAuthenticateActivity, saveAuthentication or resetAuthenticationView. After a
 * successful sign-in, saveAuthentication stores the URL and calls requestPhoneStatePermission,
 * which also schedules a delayed progress dialog. The settings load ends in sendSettingsTrack on
 * success or showSettingsError on failure, and both close that dialog. The authenticated,
 * loadFailed and refreshSkipped flags decide whether back navigation may leave the screen. The
 * updatePending flag decides whether a finished load shows a toast and moves on to
 * ChooseTransactionActivity.
 */
package com.solsalor.csg.mobilereader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solsalor.csg.mobilereader.fragments.AutoconfigDialogFragment;
import com.solsalor.csg.nfc.ExternalNfcReadActivity;
import com.solsalor.csg.nfc.NfcPrefs;

import java.io.FileNotFoundException;

import app.reader.model.OAuthClient;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;

public class SettingsActivity extends MobileReaderBaseActivity implements AutoconfigDialogFragment.AutoconfigListener {
    public static final String TOKEN_CONST = "40BF63FF";

    /**
     * SplashActivity puts true under this key when it opens this screen because no reader
     * configuration exists yet.
     */
    public static final String AUTH_EXTRA_KEY = "mobilereader_auth";
    /**
     * When the starting intent carries a Serializable Exception under this key, onCreate passes it
     * to showSettingsError, so the screen opens with an error dialog and with loadFailed set.
     */
    public static final String SET_EXPIRED_EXTRA_KEY = "mobilereader_setexp";

    private static final String PRIVACY_URL = "https://www.company.example/about/privacy";

    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * AuthenticateActivity.
     */
    private static final int REQUEST_AUTHENTICATE = 1;
    private MobileReaderApplication application;

    private EditText urlField;
    private TextView authenticatedText;
    private TextView authRequiredText;
    private Button authenticateButton;
    private Button revokeButton;

    private Switch nfcSwitch;
    private Switch readerModeSwitch;

    /**
     * Toggled by taps on the advanced row; it chooses the expander icon and which advanced
     * controls are shown.
     */
    private boolean advancedExpanded;
    /**
     * Starts as whether the session holds a ReaderConfig. saveAuthentication sets it, and a
     * finished revoke clears it. requestPhoneStatePermission does nothing while it is false.
     */
    private boolean authenticated;
    /**
     * Set just before a settings download that the user started through sign-in or refresh. Only
     * then does a successful load show the toast and open ChooseTransactionActivity. It is cleared
     * on success, on error and on cancel.
     */
    private boolean updatePending;
    /**
     * Set by showSettingsError and cleared by sendSettingsTrack; while it is true, back navigation
     * asks for a refresh unless refreshSkipped is set.
     */
    private boolean loadFailed;

    private String pendingUrl;
    /**
     * Kept because saveAuthentication may run later from onPermissionGranted, after the
     * READ_PHONE_STATE request is answered, and it reads the URL from this result.
     */
    private Intent authResultIntent;
    /**
     * Original revoke label. The revoke task blanks the button while it works, and
     * resetAuthenticationView puts this text back.
     */
    private CharSequence revokeButtonText;

    /**
     * Set by the "Continue without refresh" choice so that onBackPressed lets an authenticated
     * user leave even though the last load failed.
     */
    private boolean refreshSkipped = false;

    // async progress
    private ProgressDialog progressDialog;
    /**
     * Used to post showProgressTask with a delay and to remove it again. It is created with the
     * activity, so it posts to the thread that constructed it.
     */
    private Handler handler = new Handler();

    /**
     * Shown on back press or refresh while signed out, and when a settings load fails with
     * IllegalAccessException.
     */
    private void showAuthRequiredDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);
        adb.setTitle("Must authenticate").setMessage("You must authenticate to continue.")
                .setNeutralButton(android.R.string.ok, null).show();
    }

    private void showRefreshRequiredDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);
        adb.setTitle("Must refresh settings").setMessage("You must refresh your settings to continue.")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton("Continue without refresh", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must be set before onBackPressed runs so that call passes the loadFailed
                        // check. If the user is not authenticated, the auth-required dialog is
                        // still shown instead.
                        refreshSkipped = true;
                        onBackPressed();
                    }
                }).show();
    }

    /**
     * The URL is kept in pendingUrl because, when a permission request is needed,
     * startAuthenticateActivity runs later from onPermissionGranted.
     */
    private void authenticate(String url) {
        pendingUrl = url;

        // Both an OAuth client and the phone-state permission are required to go straight on; if
        // the client is null, the permission request path is taken even when the permission is
        // already granted.
        if (application.getOAuthClient() != null
                && PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            startAuthenticateActivity();
        } else {
            // Once granted, onPermissionGranted matches this id and calls
            // startAuthenticateActivity, which reads pendingUrl.
            requestPermission(Manifest.permission.READ_PHONE_STATE, ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_AUTHENTICATE_PRESS.getId());
        }
    }

    private void dismissProgress() {
        // The pending task is removed first; a load that finishes within the 250 ms delay
        // therefore never shows the dialog at all.
        handler.removeCallbacks(showProgressTask);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The stored URL comes from the authentication result, not from the text field.
     */
    private void saveAuthentication() {
        String url = authResultIntent.getStringExtra(AuthenticateActivity.EXTRA_URL);
        application.getPreferences().edit().putString(getString(R.string.pref_url), url).apply();
        // Both flags must be set before requestPhoneStatePermission, because that override returns
        // without doing anything while authenticated is false.
        updatePending = true;
        authenticated = true;

        requestPhoneStatePermission();
    }

    private void startAuthenticateActivity() {
        // The result returns to onActivityResult under REQUEST_AUTHENTICATE.
        Intent intent = new Intent(application, AuthenticateActivity.class);
        intent.putExtra(AuthenticateActivity.EXTRA_URL, pendingUrl);
        startActivityForResult(intent, REQUEST_AUTHENTICATE);
    }

    private void resetAuthenticationView() {
        // Clearing the session's reader config means a later onCreate starts signed out, and
        // SplashActivity routes to this screen again.
        TransactionSession.getInstance().setReaderConfig(null);
        revokeButton.setText(revokeButtonText);
        revokeButton.setEnabled(true);
        revokeButton.setVisibility(View.GONE);
        authenticateButton.setVisibility(View.VISIBLE);
        urlField.requestFocus();
        authenticatedText.setVisibility(View.GONE);
        authRequiredText.setVisibility(View.VISIBLE);
    }

    /**
     * Local sign-out happens whether or not the remote revoke succeeds. The view itself is reset
     * once the REVOKE_CREDENTIALS location request is answered, granted or denied.
     */
    private void revokeCredentials() {
        // onPreExecute and onPostExecute run on the UI thread and touch the button and flags; only
        // the remote revoke runs in the background.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            CharSequence revokeLabel;

            @Override
            protected Void doInBackground(Void... params) {
                // Because the catch below takes any Exception, a null client or a failing revoke
                // both end the same way, with the local sign-out in onPostExecute.
                OAuthClient client = application.getOAuthClient();
                try {
                    client.revokeAccess(SettingsActivity.this);
                } catch (Exception ex) {
                    // failures are ignored
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // authenticated is cleared before the permission request, so the view reset that
                // follows for this id always finds the user signed out.
                authenticated = false;
                revokeButtonText = revokeLabel;

                // Both onPermissionGranted and handlePermissionDenied call resetAuthenticationView
                // for this id, which restores revokeButtonText.
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_REVOKE_CREDENTIALS.getId());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                revokeLabel = revokeButton.getText();
                revokeButton.setEnabled(false);
                revokeButton.setText("");
            }

        };
        task.execute();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);
        adb.setTitle("Error").setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private void showToast(String message) {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
    }

    //region override methods

    @Override
    protected void handlePermissionDenied(int code){
        super.handlePermissionDenied(code);

        if(ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_AUTHENTICATE_PRESS.getId() == code
                || ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_RESULT.getId() == code
                || ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_REVOKE_CREDENTIALS.getId() == code)
        {
            // Only the three requests made by this screen get the denied dialog; other codes are
            // left to the base class.
            ErrorDialogs.showDeniedDialog(this, this, code);
        }
        if (ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_REVOKE_CREDENTIALS.getId() == code)
        {
            resetAuthenticationView();
        }

        // cancel(), unlike dismiss(), fires the dialog's OnCancelListener, so cancelSettingsTask
        // also runs. The check matters because the delayed task may not have created the dialog
        // yet.
        if(progressDialog != null)
        {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onPermissionGranted(int code){
        super.onPermissionGranted(code);

        // Each popup id resumes the step that was waiting for the permission: authenticate press,
        // authentication result, or revoke.
        if(ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_AUTHENTICATE_PRESS.getId() == code)
        {
            startAuthenticateActivity();
        }
        else if (ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_RESULT.getId() == code)
        {
            saveAuthentication();
        }
        else if (ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_REVOKE_CREDENTIALS.getId() == code)
        {
            resetAuthenticationView();
        }
    }
    //endregion override methods

    // private runnable to display progress dialog to user after a brief delay
    private Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setMessage("Downloading settings...");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelSettingsTask();
                }
            });
            progressDialog.show();
        }
    };

    @Override
    public void onAutoconfigDismissed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_AUTHENTICATE:
                if (resultCode == RESULT_OK) {
                    authResultIntent = data;
                    if (application.getOAuthClient() != null
                            && PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                        saveAuthentication();
                    } else {
                        requestPermission(Manifest.permission.READ_PHONE_STATE, ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_RESULT.getId());
                    }
                } else {
                    String failureMessage = data.getStringExtra(AuthenticateActivity.EXTRA_FAILURE_MESSAGE);
                    // AuthenticateActivity may return no message, so the dialog then reads
                    // "Authentication failed: Unknown cause".
                    if (failureMessage == null) {
                        failureMessage = "Unknown cause";
                    }
                    showErrorDialog(String.format("Authentication failed: %s", failureMessage));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!authenticated) {
            showAuthRequiredDialog();
        } else if (!loadFailed || refreshSkipped) {
            super.onBackPressed();
        } else {
            showRefreshRequiredDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        application = (MobileReaderApplication) this.getApplication();
        application.setViewBackgroundBitmap(findViewById(R.id.layout_root), R.drawable.background_gray_low_contrast);

        ReaderConfig config = TransactionSession.getInstance().getReaderConfig();
        // Signed-in state at start comes only from whether the session already holds a
        // ReaderConfig.
        authenticated = config != null;

        String v = application.getAppVersion().toString();
        TextView txtVersion = (TextView) findViewById(R.id.txt_version);
        txtVersion.setText(v);

        urlField = (EditText) findViewById(R.id.txt_url);
        urlField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                // The authenticate button stays enabled only while the field is non-empty. This
                // also runs when onCreate sets the text, so with no config the empty URL leaves it
                // disabled.
                authenticateButton.setEnabled(url.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        authenticatedText = (TextView) findViewById(R.id.txt_authenticated);
        authRequiredText = (TextView) findViewById(R.id.txt_authentication_required);
        authenticateButton = (Button) findViewById(R.id.btn_authenticate);
        authenticateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                authenticate(Utils.readText(urlField));
            }
        });
        revokeButton = (Button) findViewById(R.id.btn_revoke);
        revokeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                revokeCredentials();
            }
        });

        // Held as a final local so the switch listener can reach it; the listener still checks for
        // null before using it.
        final PackageManager pm = getPackageManager();
        nfcSwitch = (Switch)findViewById(R.id.chk_nfc);
        readerModeSwitch = (Switch)findViewById(R.id.enable_reader_mode);

        nfcSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When NFC hardware exists but is switched off, the user is prompted and the
                // switch is unchecked. That uncheck re-enters this listener with false, which
                // stores false, disables the component and turns reader mode off.
                if (isChecked && application.hasNfc() && !application.isNfcEnabled()) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this,
                            R.style.MyAlertDialogStyle);
                    adb.setMessage(getString(R.string.nfc_disabled_message)).setPositiveButton("Settings",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("Cancel", null).show();
                    nfcSwitch.setChecked(false);
                    return;
                } else {
                    SharedPreferences prefs = application.getPreferences();
                    // Saving the choice and enabling or disabling ExternalNfcReadActivity keep the
                    // stored preference and the component in step. DONT_KILL_APP keeps the app
                    // process running through the change.
                    prefs.edit().putBoolean(getString(R.string.pref_nfc), isChecked).apply();
                    if (pm != null) {
                        String compName = ExternalNfcReadActivity.class.getName();
                        String packageName = getPackageName();
                        ComponentName cn = new ComponentName(packageName, compName);
                        int state = isChecked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
                    }
                }
                // Reader mode can only be chosen while NFC is on; unchecking NFC also unchecks
                // reader mode, whose listener then commits false.
                readerModeSwitch.setEnabled(isChecked);
                if (!isChecked) {
                    readerModeSwitch.setChecked(false);
                }
            }
        });
        // Without NFC hardware the switch is disabled and the unavailable notice is shown.
        nfcSwitch.setEnabled(application.hasNfc());
        findViewById(R.id.txt_nfc_unavailable).setVisibility(application.hasNfc() ? View.GONE : View.VISIBLE);

        final Intent intent = getIntent();
        final Switch awakeSwitch = (Switch) findViewById(R.id.chk_awake);
        findViewById(R.id.btn_refresh_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!authenticated) {
                            showAuthRequiredDialog();
                        } else {
                            // updatePending is set first, so a successful refresh shows the toast
                            // and opens ChooseTransactionActivity.
                            updatePending = true;
                            requestPhoneStatePermission();
                        }
                    }
                });

        findViewById(R.id.btn_privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PRIVACY_URL));
                startActivity(intent);

            }
        });

        SharedPreferences prefs = application.getPreferences();
        // The stored URL is shown only when a config exists; otherwise the field is empty, which
        // leaves the authenticate button disabled.
        String url = (config != null ? prefs.getString(getString(R.string.pref_url), "") : "");
        urlField.setText(url);
        authenticateButton.setVisibility(authenticated ? View.GONE : View.VISIBLE);
        revokeButton.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        authenticatedText.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        authRequiredText.setVisibility(authenticated ? View.GONE : View.VISIBLE);
        if (!authenticated) {
            urlField.requestFocus();
        }

        awakeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                application.getPreferences().edit()
                        .putBoolean(SettingsActivity.this.getString(R.string.pref_awake), isChecked).commit();
                if (isChecked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        // The listener is attached before the stored value is applied. A stored true changes the
        // switch from unchecked, so the listener fires and sets FLAG_KEEP_SCREEN_ON; a stored
        // false causes no change and no call.
        awakeSwitch.setChecked(application.getPreferences().getBoolean(getString(R.string.pref_awake), false));

        // This uses the NFC switch state before onResume loads the saved value; when onResume
        // changes that switch, its listener updates reader mode's enabled state.
        readerModeSwitch.setEnabled(nfcSwitch.isChecked());
        readerModeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                application.getPreferences().edit()
                        .putBoolean(NfcPrefs.READER_MODE_PREF_KEY, isChecked).commit();
            }
        });
        readerModeSwitch.setChecked(application.getPreferences().getBoolean(NfcPrefs.READER_MODE_PREF_KEY, false));

        // advanced settings stay hidden until the advanced section is expanded
        final View autoconfigLayout = findViewById(R.id.layout_autoconfig);
        autoconfigLayout.setVisibility(View.GONE);
        awakeSwitch.setVisibility(View.GONE);
        readerModeSwitch.setVisibility(View.GONE);
        final View middleBorder = findViewById(R.id.view_border1);
        middleBorder.setVisibility((View.GONE));
        final View bottomBorder = findViewById(R.id.view_border2);
        bottomBorder.setVisibility(View.GONE);
        final TextView advancedExpander = (TextView) findViewById(R.id.txt_advanced_expander);
        advancedExpander.setTypeface(application.getIconFont());
        advancedExpander.setText(getString(R.string.icon_angle_right));
        findViewById(R.id.layout_advanced).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                advancedExpanded = !advancedExpanded;
                String text = getString(advancedExpanded ? R.string.icon_angle_down : R.string.icon_angle_right);
                advancedExpander.setText(text);
                int vis = advancedExpanded ? View.VISIBLE : View.GONE;
                // In both states the autoconfig layout and bottom border are set GONE; only the
                // awake switch, the middle border and the reader-mode switch follow the toggle.
                autoconfigLayout.setVisibility(View.GONE);
                awakeSwitch.setVisibility(vis);

                // Reader mode is shown only on KitKat or later, with NFC hardware, and while the
                // section is expanded.
                readerModeSwitch.setVisibility(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                && application.hasNfc() && advancedExpanded ? View.VISIBLE : View.GONE));

                middleBorder.setVisibility(vis);
                bottomBorder.setVisibility(View.GONE);
            }
        });

        if (intent != null && intent.hasExtra(SET_EXPIRED_EXTRA_KEY)) {
            Exception exception = (Exception) intent.getSerializableExtra(SET_EXPIRED_EXTRA_KEY);
            showSettingsError(exception);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = application.getPreferences();
        // If no preference is stored, the default is true. setChecked fires the listener only when
        // the state changes, which can bring up the NFC-disabled prompt or rewrite the component
        // state. For example, on first run with NFC switched on, the switch changes to true and
        // the listener stores true and enables ExternalNfcReadActivity.
        nfcSwitch.setChecked(prefs.getBoolean(getString(R.string.pref_nfc), true));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSettingsCancelled() {
        super.onSettingsCancelled();
        // A cancelled load clears updatePending, so a later result does not navigate away.
        dismissProgress();
        updatePending = false;
    }

    // only proceeds when authenticated; the progress dialog appears after a short delay
    @Override
    protected void requestPhoneStatePermission() {
        if (authenticated) {
            super.requestPhoneStatePermission();
            // With a 250 ms delay, a load that ends before then removes the task in
            // dismissProgress, and no dialog flashes up.
            handler.postDelayed(showProgressTask, 250);
        }
    }

    @Override
    protected void showSettingsError(Exception ex) {
        // loadFailed is set on every error path, including IllegalAccessException, so leaving
        // afterwards needs a refresh or "Continue without refresh".
        loadFailed = true;
        String errorMessage;
        dismissProgress();
        updatePending = false;
        if (ex == null) {
            errorMessage = "Could not download user settings.";
        } else if (Utils.isTimeout(ex)) {
            errorMessage = "Connection timeout.";
        } else if (ex instanceof FileNotFoundException) {
            errorMessage = "Could not connect to server " + application.getOAuthClient().getBaseUrl() + ".";
        } else if (ex instanceof IllegalAccessException) {
            showAuthRequiredDialog();
            return;
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            adb.setTitle("Error").setMessage(ex.getMessage()).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        showErrorDialog(errorMessage);
    }

    @Override
    protected void sendSettingsTrack(ReaderConfig config) {
        super.sendSettingsTrack(config);
        dismissProgress();
        // A successful load clears loadFailed, so back navigation no longer asks for a refresh.
        loadFailed = false;
        // Navigation happens only for loads started here through sign-in or refresh; any other
        // completed load just closes the progress dialog.
        if (updatePending) {
            showToast("Settings updated");
            Intent intent = new Intent(getApplicationContext(), ChooseTransactionActivity.class);
            startActivity(intent);
        }
        updatePending = false;
    }
}
