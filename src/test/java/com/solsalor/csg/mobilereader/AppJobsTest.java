/*
 * Runs whole user journeys through AppDriver against the local CampusCardServer, for concerns that
 * span the app: the last known location added to request parameters, the transaction screen's
 * permission requests, the permission rationale and denial dialogs, and the app's own stream
 * volumes and result sound. Each test gets a fresh driver from JobTest, and most begin by signing
 * in, which leaves the choose-transaction screen on top.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;

import org.junit.Test;

import java.util.Map;

import app.reader.model.TransactionSession;

public class AppJobsTest extends JobTest {

    @Test
    public void locationGoesWithTheTransaction() throws Exception {
        driver.signIn();
        LocationManager manager = (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.5);
        location.setLongitude(-87.4);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        // The GPS fix goes through the shadow LocationManager to the app's listener, and settle
        // runs the main looper so the update is recorded before the request parameters are built.
        shadowOf(manager).simulateLocation(location);
        driver.settle();
        Map<String, String> params = TransactionSession.getInstance().buildRequestParams("swipe");
        assertEquals("46.5", params.get("lat"));
        assertEquals("-87.4", params.get("lng"));
        // Accuracy is the float 12f, so it is formatted as 12.0.
        assertEquals("12.0", params.get("acc"));

        // Entering a card and pressing Go opens the transaction screen, whose own location request
        // is checked next.
        driver.type(R.id.txt_pik, "1234567890");
        driver.click(R.id.btn_go);
        driver.awaitScreen(PerformTransactionActivity.class);
        // the transaction screen checks location at its start, once its phone permission is held
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(driver.top()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void transactionScreenClosesAfterItsPhonePermissionIsDenied() throws Exception {
        driver.signIn();
        // The phone permission is withdrawn after sign-in, so the transaction screen's request is
        // refused by deny. Finishing the screen must then let the driver pop it and bring the
        // choose screen back to the top.
        shadowOf(driver.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        driver.launch(PerformTransactionActivity.class);
        driver.deny();
        driver.top().finish();
        driver.awaitScreen(ChooseTransactionActivity.class);
    }

    @Test
    public void permissionRationaleAndDenialShowTheirTexts() throws Exception {
        driver.launch(SplashActivity.class);
        driver.awaitScreen(SettingsActivity.class);
        driver.type(R.id.txt_url, driver.server.getBaseUrl());
        // With a rationale required, tapping Authenticate shows the phone rationale dialog before
        // any system request. Its negative button leads to the denial dialog checked below.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        driver.click(R.id.btn_authenticate);
        assertEquals(driver.app.getString(R.string.permissions_rationale_popup_message_phone),
                shadowOf(driver.dialog()).getMessage().toString());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(driver.app.getString(R.string.permissions_denied_popup_message_phone),
                shadowOf(driver.dialog()).getMessage().toString());
        assertEquals(driver.app.getString(R.string.permissions_denied_popup_title_phone),
                shadowOf(driver.dialog()).getTitle().toString());

        // Without a rationale, the next tap goes straight to the system request, which deny
        // refuses. The same denial message appears and the Settings screen stays on top.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        driver.click(R.id.btn_authenticate);
        driver.deny();
        assertEquals(driver.app.getString(R.string.permissions_denied_popup_message_phone),
                shadowOf(driver.dialog()).getMessage().toString());
        assertTrue(driver.top() instanceof SettingsActivity);
    }

    @Test
    public void appKeepsItsOwnVolumesAndPlaysResultSound() throws Exception {
        AudioManager audio = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        // Notification policy access is granted first. The music level 3 and notification level 5
        // set next are the user's own levels, which must come back when the app leaves the
        // foreground.
        shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // With amount input turned off in the server's settings.json, Go leads straight to a
        // result, with no amount screen.
        driver.setting("AmountInputAllowed", "0");
        driver.signIn();
        // After sign-in the app has silenced the notification stream.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // 9 becomes the app's own music level: background restores the user's 3, and foreground
        // must bring the 9 back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        driver.background();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        driver.foreground();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        driver.type(R.id.txt_pik, "1234567890");
        driver.click(R.id.btn_go);
        driver.await("result", () -> driver.top().findViewById(R.id.btn_again) != null);
        assertTrue(shadowOf(getSoundPool()).wasResourcePlayed(R.raw.transaction_success));
    }

    /**
     * The sound pool is a private field of the application, so it is read by reflection to check
     * which resource was played.
     */
    private android.media.SoundPool getSoundPool() throws Exception {
        java.lang.reflect.Field field = MobileReaderApplication.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (android.media.SoundPool) field.get(driver.app);
    }
}
