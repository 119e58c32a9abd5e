/*
 * Base activity that runs permission requests, the download of reader settings, the audio and Do
 * Not Disturb setup, and the offline checks shared by the reader screens. Settings follow a chain:
 * requestPhoneStatePermission asks for phone state, a grant starts fetchSettings, and a good
 * response asks for fine location before applySettings or reportSettingsFailure stores the config
 * in the session. onStart asks for location each time the activity starts, but defers when another
 * request is in flight, using permissionRequestPending and pendingLocationRequest. Every
 * permission outcome is dispatched by request code, through onPermissionGranted or
 * handlePermissionDenied.
 */
package com.solsalor.csg.mobilereader;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.solsalor.csg.idtech.IdTechService;
import com.solsalor.csg.nfc.NfcPrefs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import app.reader.model.ReaderConfig;
import app.reader.model.OAuthClient;
import app.reader.model.TransactionSession;
import app.screens.BackgroundFragment;

public abstract class MobileReaderBaseActivity extends NfcPrefs implements BackgroundFragment.ViewProvider
{
    public static final String buildTag = "96E4F7B7";
    /**
     * Appended to the OAuth client's base URL to form the GET request for reader settings.
     */
    private final static String settingsQuery = OAuthClient.FETCH_PATH + "?action=getinfo";
    /**
     * Static, so every instance posts its screen-on timeout to the same handler.
     */
    private static Handler handler = new Handler();
    protected MobileReaderApplication app;
    /**
     * True while a permission request is open, from checkPermission until its outcome is known.
     */
    protected boolean permissionRequestPending;
    /**
     * Set by onStart when it must wait for an open request. onRequestPermissionsResult then
     * replays the location request.
     */
    protected boolean pendingLocationRequest;
    /**
     * Holds the downloaded config, and any validation message, between the download and the
     * location grant that applies it.
     */
    private ReaderConfig settings;
    private String settingsErrorMessage;
    private AsyncTask<Void, Void, ReaderConfig> settingsTask;
    private IdTechService idTechService;
    /**
     * Shared through getInstance. isOfflineCapable reads the reader config from that same call.
     */
    protected TransactionSession session = TransactionSession.getInstance();

    private void fetchSettings()
    {
        // Only one download at a time: the task field is cleared when the task finishes, is
        // cancelled, or is cancelled through cancelSettingsTask.
        if (settingsTask != null)
        {
            return;
        }
        settingsTask = new AsyncTask<Void, Void, ReaderConfig>()
        {
            private Exception error;

            @Override
            protected ReaderConfig doInBackground(final Void... params)
            {
                try
                {
                    final String baseURL = app.getOAuthClient().getBaseUrl();
                    final OAuthRequest request = new OAuthRequest(Verb.GET, baseURL + settingsQuery);
                    final Response response = app.getOAuthClient().executeSigned(MobileReaderBaseActivity.this, request);
                    if (response != null)
                    {
                        int responseCode = response.getCode();
                        // 404 and 401 get their own exception types. Any other code outside 200 to
                        // 299 becomes a generic error; for example, 503 gives "bad HTTP response
                        // code: 503:" followed by the server's message.
                        if (responseCode == 404)
                        {
                            throw new FileNotFoundException("could not connect to server");
                        }
                        if (responseCode == 401)
                        {
                            throw new IllegalAccessException("Unauthorized");
                        }
                        if (responseCode < 200 || responseCode > 299)
                        {
                            throw new Exception(
                                    "bad HTTP response code: " + responseCode + ": " + response.getMessage());
                        }
                        return ReaderConfig.deserialize(Utils.readUtf8(response.getStream()));
                    }
                }
                catch (final JsonProcessingException e)
                {
                    // A parse failure is replaced by a plain message, so the Jackson details do
                    // not reach the user.
                    error = new Exception("Could not parse response from server");
                }
                catch (final Exception e)
                {
                    error = e;
                }
                // A null response leaves error null as well. onPostExecute then shows the generic
                // settings error.
                return null;
            }

            @Override
            protected void onPostExecute(final ReaderConfig config)
            {
                // Cleared first, so fetchSettings can start a new download from within the
                // callbacks below.
                settingsTask = null;
                final String validationError = Utils.getConfigError(config);
                // Validation is checked but only decides which request code is used. The config is
                // kept in both cases and reaches the session only after location is granted.
                if (error == null && config != null)
                {
                    if (validationError != null)
                    {
                        settings = config;
                        settingsErrorMessage = validationError;

                        requestPermission(permission.ACCESS_FINE_LOCATION, ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS_WITH_ERROR.getId());
                    }
                    else
                    {
                        settings = config;
                        requestPermission(permission.ACCESS_FINE_LOCATION, ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS.getId());
                    }
                }
                else
                {
                    showSettingsError(error);
                }
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                settingsTask = null;
            }
        }.execute();
    }

    private void reportSettingsFailure()
    {
        // The config still goes into the session even though it failed validation. Only the
        // magstripe track is not sent, unlike applySettings.
        session.setReaderConfig(settings);
        showSettingsError(new Exception(settingsErrorMessage)); // NOPMD
    }

    private void listenForLocations()
    {
        app.updateLocationSetting();
        app.showNfcDisabledDialog(this);
    }

    private void applySettings()
    {
        session.setReaderConfig(settings);
        // Sends the track now if the reader service is already bound. onIdTechServiceBound covers
        // a service that binds later.
        sendSettingsTrack(settings);
    }

    /**
     * The dialog appears only while app.dndPromptsShown is below 1, and showing it raises the
     * count. Cancel leaves audio untouched. Once access is held, restoreAudio runs instead.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void ensureDndAccess()
    {
        NotificationManager n = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager fails this test, so it falls through to restoreAudio.
        if(n != null && !n.isNotificationPolicyAccessGranted())
        {
            if (app.dndPromptsShown < 1)
            {
                app.dndPromptsShown++;
                new AlertDialog.Builder(MobileReaderBaseActivity.this, R.style.MyAlertDialogStyle)
                    .setMessage(getString(R.string.dnd_disabled_message))
                        .setPositiveButton("Settings",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i)
                                    {
                                        final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                        if(intent.resolveActivity(getPackageManager()) != null)
                                        {
                                            // The result comes back through onActivityResult,
                                            // which calls requestDndAccess again. If access is
                                            // still missing, the count is already 1, so no second
                                            // dialog appears and the audio is left unchanged.
                                            startActivityForResult(intent, ErrorDialogs.PermissionPopup.DO_NOT_DISTURB_SETTING.getId());
                                        }
                                        else
                                        {
                                            restoreAudio();
                                        }

                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                // do nothing
                            }
                        })
                        .show();
            }
        }
        else
        {
            restoreAudio();
        }
    }

    protected void handlePermissionDenied(int requestCode)
    {
        // Only these four settings and location codes show the denied dialog. Denials for any
        // other code are ignored here.
        if (ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_DOWNLOAD_SETTINGS.getId() == requestCode ||
                ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_LISTEN_FOR_LOCATIONS.getId() == requestCode ||
                ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS.getId() == requestCode ||
                ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS_WITH_ERROR.getId() == requestCode)
        {
            ErrorDialogs.showDeniedDialog(this, this, requestCode);
        }
    }

    protected void onPermissionGranted(int requestCode)
    {
        // Each code continues the step that asked for it: a phone-state grant starts the download,
        // and the location grants either register for locations or apply the downloaded settings.
        if (ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_DOWNLOAD_SETTINGS.getId() == requestCode)
        {
            fetchSettings();
        }
        else if (ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_LISTEN_FOR_LOCATIONS.getId() == requestCode)
        {
            listenForLocations();
        }
        else if (ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS.getId() == requestCode)
        {
            applySettings();
        }
        else if (ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_WEB_SETTINGS_WITH_ERROR.getId() == requestCode)
        {
            reportSettingsFailure();
        }
    }

    protected void requestDndAccess()
    {
        // Before Marshmallow there is no notification policy access to ask for, so audio is set up
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            restoreAudio();
        }
        else
        {
            this.ensureDndAccess();
        }
    }

    protected void requestPermission(final String permission, int requestCode)
    {
        // Passes true, so a permission already held runs its grant action at once without a system
        // request.
        checkPermission(permission, requestCode, true);
    }

    /**
     * permissionRequestPending is set on every call and cleared when the request ends: at once for
     * a held permission, on NO in the rationale dialog, or in onRequestPermissionsResult. onStart
     * uses it to defer its own location check.
     */
    protected void checkPermission(final String permission, int requestCode, boolean shouldRunIfExist)
    {
        permissionRequestPending = true;
        // Both conditions are needed: onStart passes false, so a held location permission still
        // goes through the system request.
        if (PermissionHelper.hasPermission(this, permission) && shouldRunIfExist)
        {
            permissionRequestPending = false;
            onPermissionGranted(requestCode);
        }
        else if (PermissionHelper.shouldShowRationale(this, permission))
        {
            showPermissionRationale(requestCode, permission, ErrorDialogs.getRationaleTitle(this, requestCode), ErrorDialogs.getRationaleMessage(this, requestCode));
        }
        else
        {
            // also reached for a granted permission when shouldRunIfExist is false; the result arrives via onRequestPermissionsResult
            PermissionHelper.requestPermission(this, permission, requestCode);
        }
    }

    protected void showPermissionRationale(final int requestCode, final String permission, String title, String message)
    {
        // No dialog is shown for an activity that is finishing, and then permissionRequestPending
        // stays set.
        if(!isFinishing())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    onPermissionDialogResult(requestCode, permission, PackageManager.PERMISSION_GRANTED);
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    onPermissionDialogResult(requestCode, permission, PackageManager.PERMISSION_DENIED);
                }
            });
            alertDialogBuilder.show();
        }
    }

    public boolean isOfflinePreferred()
    {
        // Only the exact value "1" means offline is preferred. An unset key reads as "0".
        return app.getPreferences().getString(TransactionSession.OFFLINE_PREF_KEY, "0")
                .equals("1");
    }

    @Override
    protected void onIdTechServiceBound(final IdTechService idTechService)
    {
        super.onIdTechServiceBound(idTechService);
        // Only the first bound service is kept. A later bind still sends the track, but to the
        // service stored first.
        if (this.idTechService == null)
        {
            this.idTechService = idTechService;
        }
        if (session.getReaderConfig() != null)
        {
            // The track is sent only when a config is already in the session. Otherwise
            // sendSettingsTrack sends it once the settings are applied.
            this.idTechService.setMagstripeTrack(session.getReaderConfig().MagstripeTrack);
        }
    }

    @Override
    protected void onReaderFailure(final String text)
    {
        finish();
    }

    @Override
    public View getRootView()
    {
        return findViewById(R.id.layout_root);
    }

    @Override
    public void onConnectionStateChanged(final IdTechService.ConnectionState status)
    {
        super.onConnectionStateChanged(status);
        switch (status)
        {
            case CONNECTING:
                // Connecting raises the music stream to its maximum with no flags, so no volume UI
                // is shown. Other states change nothing here.
                final int max = app.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                app.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == ErrorDialogs.PermissionPopup.DO_NOT_DISTURB_SETTING.getId())
        {
            // Returning from the policy access screen runs the access check again, which restores
            // audio if access is now granted.
            requestDndAccess();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MobileReaderApplication) getApplication();
        // The hardware volume keys control the music stream, the same stream
        // onConnectionStateChanged raises.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFormat(PixelFormat.RGB_565);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays, as for a cancelled request, count as denied. Only the first result is
        // checked.
        if (permissions.length == 0 || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            // Permission denied. Warn User
            handlePermissionDenied(requestCode);
        }
        else
        {
            // Permission granted!
            onPermissionGranted(requestCode);
        }
        // Cleared before the replay below, because requestPermission sets it again for the
        // deferred location request. That request passes true, so a held permission runs
        // listenForLocations at once.
        permissionRequestPending = false;
        if (pendingLocationRequest)
        {
            pendingLocationRequest = false;
            requestPermission(permission.ACCESS_FINE_LOCATION, ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_LISTEN_FOR_LOCATIONS.getId());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Marks this as the started activity. onStop clears it only if no other activity has
        // replaced it.
        app.startedActivity = this;
        // A permission dialog can restart the activity while a request is open. Starting a second
        // request then would overlap it, so the location check waits for
        // onRequestPermissionsResult.
        if (permissionRequestPending)
        {
            pendingLocationRequest = true;
        }
        else
        {
            checkPermission(permission.ACCESS_FINE_LOCATION, ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_LISTEN_FOR_LOCATIONS.getId(), false);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without the awake preference, the screen is kept on for only 250 ms after start. With
        // it, the flag stays set.
        final boolean awake = app.getPreferences().getBoolean(getString(R.string.pref_awake), false);
        if (!awake)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }, 250);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Another activity's onStart may already have set the field, and that value must be kept.
        if (app.startedActivity == this)
        {
            app.startedActivity = null;
        }
        // Stopping abandons any download in progress, so its result is never applied to a stopped
        // activity.
        cancelSettingsTask();
        // The background bitmap is recycled only when the activity is finishing, so a stop without
        // finishing keeps it for a restart.
        if (isFinishing())
        {
            final View rootView = getRootView();
            if (rootView != null)
            {
                final Drawable background = rootView.getBackground();
                if (background != null && background instanceof BitmapDrawable)
                {
                    ((BitmapDrawable) background).getBitmap().recycle();
                }
            }
        }
    }

    protected void restoreAudio()
    {
        // The notification stream is muted; it is set to 0 only when it is not already 0. Focus is
        // then requested with no listener, so focus changes are not reported.
        if (app.getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
        {
            app.getAudioManager().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        }
        app.getAudioManager().requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean isOfflineCapable()
    {
        final ReaderConfig config = TransactionSession.getInstance().getReaderConfig();
        // Only a CanWorkOffline value of exactly 1 counts. No config in the session means not
        // capable.
        return config != null && config.CanWorkOffline == 1;
    }

    protected final void cancelSettingsTask()
    {
        if (settingsTask != null)
        {
            // Cancelling may interrupt the download thread. The field is nulled so fetchSettings
            // can run again, and the hook runs only when a task really existed.
            settingsTask.cancel(true);
            settingsTask = null;
            onSettingsCancelled();
        }
    }

    /**
     * Hook for subclasses, run after an active download is cancelled. Empty by default.
     */
    protected void onSettingsCancelled()
    {
    }

    public boolean isOfflineRequired()
    {
        // All three must hold. For example, with no network, offline not yet preferred and
        // CanWorkOffline 1, the result is true; once the user accepts offline, it becomes false.
        return isNetworkUnavailable() && !isOfflinePreferred() && isOfflineCapable();
    }

    public boolean isOfflineAvailable()
    {
        // Same as isOfflineRequired without the network test.
        return !isOfflinePreferred() && isOfflineCapable();
    }

    protected void requestPhoneStatePermission()
    {
        // Uses the download-settings request code, so a grant starts fetchSettings.
        requestPermission(permission.READ_PHONE_STATE, ErrorDialogs.PermissionPopup.MOBILE_READER_BASE_ACTIVITY_DOWNLOAD_SETTINGS.getId());
    }

    public boolean isNetworkUnavailable()
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as no network.
        if (connectivityManager == null)
        {
            return true;
        }
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null)
        {
            return true;
        }
        return !activeNetworkInfo.isConnected();
    }

    protected void showSettingsError(final Exception e)
    {
        final String message;
        if (e != null)
        {
            // For a ConnectException, the message is the deepest of at most two levels of cause.
            // With cause A whose own cause is B, the text is B's toString(); with no cause, it is
            // "Connection Failure".
            final Throwable cause = e.getCause();
            if (e instanceof SocketTimeoutException)
            {
                final Context context = getApplicationContext();
                // A timeout shows a short toast here and then the generic long toast below.
                Toast.makeText(context, "Error Getting Settings - Connection Timeout", Toast.LENGTH_SHORT).show();

                message = "Error Getting Settings";
            }
            else if (e instanceof ConnectException)
            {
                if (cause != null)
                {
                    message = (cause.getCause() != null ? cause.getCause() : cause).toString();
                }
                else
                {
                    message = "Connection Failure";
                }
            }
            else
            {
                message = "Error Getting Settings";
            }
        }
        else
        {
            message = "Error Getting Settings";
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void sendSettingsTrack(final ReaderConfig readerConfig)
    {
        // Does nothing until the reader service is bound. onIdTechServiceBound sends the track
        // then.
        if (idTechService != null)
        {
            idTechService.setMagstripeTrack(readerConfig.MagstripeTrack);
        }
    }

    protected void onPermissionDialogResult(final int requestCode, final String requestPermission, final int which)
    {
        // YES in the rationale dialog goes on to the system request, so permissionRequestPending
        // stays set until onRequestPermissionsResult. NO clears it and is handled as a denial.
        if (which == PackageManager.PERMISSION_GRANTED)
        {
            PermissionHelper.requestPermission(this, requestPermission, requestCode);
        }
        else
        {
            permissionRequestPending = false;
            handlePermissionDenied(requestCode);
        }
    }

    public enum OfflineReason
    {
        /**
         * Chooses the title and message of CardReadActivity's offline dialog. Only noNetwork makes
         * accepting also start the transaction.
         */
        requested, noNetwork, serverTimeout, serverError
    }
}
