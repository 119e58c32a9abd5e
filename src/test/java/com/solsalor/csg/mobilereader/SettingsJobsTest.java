/*
 * Drives the settings jobs end to end through AppDriver: the first start, sign-in and its
 * failures, refreshing the server's settings, revoking credentials, and the preference switches.
 * Each test gets a new driver from JobTest, edits the server's settings.json with driver.setting
 * before or after signing in, then clicks, types, presses dialog buttons and Back. Because the app
 * finishes its work on later looper passes and server replies, results are checked only after
 * await, awaitScreen or settle. The helpers share that driver: dialogMessage reads the newest
 * AlertDialog, openSettingsFromMenu goes through the options menu, and refreshAfterSetting chains
 * sign-in, a server change and the refresh button.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.WindowManager;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.solsalor.csg.nfc.ExternalNfcReadActivity;
import com.solsalor.csg.nfc.NfcPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.reader.model.OAuthClient;
import app.reader.model.TransactionSession;

public class SettingsJobsTest extends JobTest {

    /**
     * Callers wait for driver.dialog() to be non-null first, since it stays null until some dialog
     * has been shown.
     */
    private String dialogMessage() {
        return shadowOf(driver.dialog()).getMessage().toString();
    }

    private SettingsActivity openSettingsFromMenu() {
        // clickMenuItem fires the item on the current top activity; settle lets the driver launch
        // the started Settings screen before awaitScreen checks that it is on top and not
        // finishing.
        shadowOf(driver.top()).clickMenuItem(R.id.action_settings);
        driver.settle();
        return driver.awaitScreen(SettingsActivity.class);
    }

    // signed in, the server's settings change and the user refreshes them
    private void refreshAfterSetting(String field, String value) throws Exception {
        // The server's setting changes only after sign-in has downloaded the first copy, so only
        // the refresh button can bring the new value in.
        driver.signIn();
        driver.setting(field, value);
        openSettingsFromMenu();
        driver.click(R.id.btn_refresh_settings);
    }

    @Test
    public void startOpensSettingsFirstAndChooseScreenOnceConfigIsSaved() throws Exception {
        driver.launch(SplashActivity.class);
        driver.awaitScreen(SettingsActivity.class);
        // Without a saved config the splash sends the user to Settings with the authentication
        // flag set; once signIn has saved one, a second splash start skips Settings.
        assertTrue(driver.top().getIntent().getBooleanExtra(SettingsActivity.AUTH_EXTRA_KEY, false));
        driver.signIn();
        driver.launch(SplashActivity.class);
        driver.awaitScreen(ChooseTransactionActivity.class);
    }

    @Test
    public void signInDownloadsSettingsAndOpensChooseScreen() throws Exception {
        ChooseTransactionActivity choose = driver.signIn();
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Main Cafe", TransactionSession.getInstance().getReaderConfig().MobileReaderLocation);
        // The action bar has one tab per allowed transaction type; the server's unchanged settings
        // allow all three.
        assertEquals(3, choose.getSupportActionBar().getTabCount());
    }

    @Test
    public void unreachableAddressGivesErrorDialog() throws Exception {
        driver.grantAll();
        driver.launch(SplashActivity.class);
        driver.awaitScreen(SettingsActivity.class);
        // Nothing is expected to answer at this address, so the authentication request fails and
        // no reader config is saved.
        driver.type(R.id.txt_url, "127.0.0.1:1");
        driver.click(R.id.btn_authenticate);
        driver.await("error dialog", () -> driver.top() instanceof SettingsActivity && driver.dialog() != null);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Authentication failed: "));
        assertNull(TransactionSession.getInstance().getReaderConfig());
    }

    @Test
    public void rejectedSignInGivesErrorDialog() throws Exception {
        driver.openSignInPage();
        // The wrong verifier replaces the server's one in the callback URL, so the token exchange
        // is refused and the app falls back to Settings with the error.
        driver.completeSignInPage("wrong");
        driver.await("error dialog", () -> driver.top() instanceof SettingsActivity && driver.dialog() != null);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Authentication failed: "));
    }

    @Test
    public void refreshAppliesNewSettingsAndStaleOnesRefreshThemselves() throws Exception {
        refreshAfterSetting("MealsAllowed", "0");
        ChooseTransactionActivity choose = driver.awaitScreen(ChooseTransactionActivity.class);
        assertEquals(2, choose.getSupportActionBar().getTabCount());

        driver.setting("ActivitiesAllowed", "0");
        // Taking 5 * 60 * 1000 = 300000 ms off lastModified makes the stored config look old, so
        // leaving Settings with Back refreshes it by itself, without the refresh button.
        TransactionSession.getInstance().getReaderConfig().lastModified -= 5 * 60 * 1000;
        openSettingsFromMenu();
        driver.top().onBackPressed();
        // With meals and activities both off, only stored value is left and the screen shows no
        // tabs at all, hence zero and not one; the config field is checked too because the refresh
        // arrives asynchronously.
        driver.await("single transaction type", () -> choose.getSupportActionBar().getTabCount() == 0
                && TransactionSession.getInstance().getReaderConfig().ActivitiesAllowed == 0);
    }

    @Test
    public void failedRefreshBlocksBackUntilContinueWithoutRefresh() throws Exception {
        driver.signIn();
        openSettingsFromMenu();
        // With the server stopped, the refresh request fails and the app reports it as a
        // connection timeout.
        driver.server.stop();
        driver.click(R.id.btn_refresh_settings);
        driver.await("error dialog", () -> driver.dialog() != null && driver.dialog().isShowing());
        assertEquals("Connection timeout.", dialogMessage());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        // After a failed refresh, Back is refused with a prompt; its negative button continues
        // with the old settings and returns to the choose screen.
        driver.top().onBackPressed();
        driver.settle();
        assertEquals("You must refresh your settings to continue.", dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        driver.awaitScreen(ChooseTransactionActivity.class);
    }

    @Test
    public void emptyActivityListIsReportedAndOffersNoActivityChooser() throws Exception {
        // An empty list replaces Activities through the bracketed branch of setting's pattern,
        // which the app reports as an error right after the refresh.
        refreshAfterSetting("Activities", "[]");
        driver.await("error dialog", () -> driver.dialog() != null && driver.dialog().isShowing());
        assertTrue(dialogMessage(), dialogMessage().startsWith("Device is set up to do activities"));
        driver.press(AlertDialog.BUTTON_POSITIVE);
        driver.top().onBackPressed();
        driver.settle();
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        ChooseTransactionActivity choose = driver.awaitScreen(ChooseTransactionActivity.class);
        // Tab 2 is the activity tab; with no activities to choose from, its chooser button is
        // hidden.
        choose.getSupportActionBar().selectTab(choose.getSupportActionBar().getTabAt(2));
        driver.settle();
        assertEquals(View.GONE, choose.findViewById(R.id.btn_action).getVisibility());
    }

    @Test
    public void revokeDropsTokenAndNextServerCallOpensSettings() throws Exception {
        driver.signIn();
        SettingsActivity settings = openSettingsFromMenu();
        driver.click(R.id.btn_revoke);
        driver.await("authentication required", () -> settings.findViewById(R.id.txt_authentication_required).isShown());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_authenticate).getVisibility());

        // the next start of the app reads the stored token again
        driver.app.initOAuthClient();
        OAuthClient client = driver.app.getOAuthClient();
        OAuthRequest request = new OAuthRequest(Verb.GET, client.getBaseUrl() + OAuthClient.FETCH_PATH + "?action=getinfo");
        // Without a token the server answers 401, and the app then starts SettingsActivity asking
        // for authentication; that start is read from the application's log, not through the
        // driver.
        assertEquals(401, client.executeSigned(settings, request).getCode());
        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SettingsActivity.AUTH_EXTRA_KEY, false));
    }

    @Test
    public void revokeSignsOutWhenLocationIsDenied() throws Exception {
        driver.signIn();
        SettingsActivity settings = openSettingsFromMenu();
        // With location denied, the driver's answerPermission never answers the request, so the
        // test waits for the request with the revoke code and denies it itself.
        shadowOf(driver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        driver.click(R.id.btn_revoke);
        driver.await("location request", () -> shadowOf(settings).getLastRequestedPermission().requestCode
                == ErrorDialogs.PermissionPopup.SETTINGS_ACTIVITY_REVOKE_CREDENTIALS.getId());
        driver.deny();
        assertTrue(settings.findViewById(R.id.txt_authentication_required).isShown());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_authenticate).getVisibility());
    }

    @Test
    public void switchesStorePreferencesAndApplyThem() throws Exception {
        // A device with an enabled NFC adapter is needed for the NFC switch to take effect.
        shadowOf(driver.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(driver.app)).setEnabled(true);
        driver.launch(SplashActivity.class);
        SettingsActivity settings = driver.awaitScreen(SettingsActivity.class);
        ComponentName externalReader = new ComponentName(driver.app, ExternalNfcReadActivity.class);

        // Turning NFC on stores pref_nfc and enables ExternalNfcReadActivity, the component that
        // receives NFC discoveries while the app is not in front.
        driver.click(R.id.chk_nfc);
        assertTrue(driver.app.getPreferences().getBoolean("pref_nfc", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                driver.app.getPackageManager().getComponentEnabledSetting(externalReader));

        // Keep-awake is hidden until the advanced section is opened; once set, it takes effect on
        // the Settings window at once.
        assertEquals(View.GONE, settings.findViewById(R.id.chk_awake).getVisibility());
        driver.click(R.id.layout_advanced);
        driver.click(R.id.chk_awake);
        assertTrue(driver.app.getPreferences().getBoolean("pref_awake", false));
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        driver.click(R.id.enable_reader_mode);
        assertTrue(driver.app.getPreferences().getBoolean(NfcPrefs.READER_MODE_PREF_KEY, false));

        driver.click(R.id.chk_nfc);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                driver.app.getPackageManager().getComponentEnabledSetting(externalReader));
        // The default here is true, so the check passes only if turning NFC off stored reader mode
        // as false, not merely left it unset.
        assertTrue(!driver.app.getPreferences().getBoolean(NfcPrefs.READER_MODE_PREF_KEY, true));

        driver.click(R.id.btn_privacyPolicy);
        // The privacy policy opens a VIEW intent for another app, which the driver records in
        // external instead of launching.
        assertEquals(Intent.ACTION_VIEW, driver.external.get(driver.external.size() - 1).getAction());
    }
}
