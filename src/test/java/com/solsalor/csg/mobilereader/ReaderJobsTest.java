/*
 * Drives card entry through each reader path: an attached magstripe device, a repeated swipe, NFC
 * tag intents to the foreground screen, reader mode, and a tag delivered while the app is in the
 * background. The Card shadow replaces IsoDep's transceive so a test can make a contactless read
 * succeed or fail. Because readable and the magstripe device are static and outlive a test,
 * readable is reset before each test and the device is detached after it.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.solsalor.csg.nfc.ExternalNfcReadActivity;
import com.solsalor.csg.nfc.NfcPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.reader.model.TransactionSession;
import magstripe.MagstripeDevice;

@Config(shadows = ReaderJobsTest.Card.class)
public class ReaderJobsTest extends JobTest {
    // a contactless card: answers the app's command with status bytes only, or fails
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        static boolean readable = true;

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            if (!readable) {
                throw new IOException("card moved away");
            }
            // Every command gets the same two-byte reply, whatever it contains.
            return new byte[]{(byte) 0x91, 0x00};
        }
    }


    @Before
    public void readableCard() {
        Card.readable = true;
    }

    @After
    public void detachReader() {
        MagstripeDevice.get().detach();
    }

    // the NFC card whose id the stand-in server knows as 04A1B2C3D4E5F6A7
    private static Tag tag() {
        byte[] id = {(byte) 0xA7, (byte) 0xF6, (byte) 0xE5, (byte) 0xD4, (byte) 0xC3, (byte) 0xB2, (byte) 0xA1, 0x04};
        // The mock tag lists NFC-B and IsoDep, so the app can open it as IsoDep and reach the Card
        // shadow.
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_B, TagTechnology.ISO_DEP}, new Bundle[]{new Bundle(), new Bundle()}, 0L);
    }

    /**
     * Turns on the NFC system feature, an enabled adapter and the app's pref_nfc preference.
     * commit writes the preference synchronously, before any screen reads it.
     */
    private void nfcOn() {
        shadowOf(driver.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(driver.app)).setEnabled(true);
        driver.app.getPreferences().edit().putBoolean("pref_nfc", true).commit();
    }

    private void awaitPatron(String name) {
        driver.awaitScreen(PerformTransactionActivity.class);
        // The name view is checked for null first, since the transaction screen can be on top
        // before that view exists.
        driver.await(name, () -> driver.top().findViewById(R.id.txt_name) != null && driver.text(R.id.txt_name).equals(name));
    }

    @Test
    public void attachedReaderShowsStateAndSwipeStartsTransactionWithConfiguredTrack() throws Exception {
        ChooseTransactionActivity choose = driver.signIn();
        // Attaching posts work to the main looper. Running a single task lets the test see the
        // progress spinner before the reader's state settles on the green LED.
        MagstripeDevice.get().attach("UM_OR_PRO");
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, choose.findViewById(R.id.prg_reader).getVisibility());
        driver.await("green LED", () -> choose.ledDrawableId == R.drawable.led_green_flat
                && choose.findViewById(R.id.img_reader).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.prg_reader).getVisibility());
        assertEquals("Full-size reader", driver.text(R.id.txt_reader));

        // The swipe carries tracks 1 and 2, and the session keeps only track 2's body.
        MagstripeDevice.get().swipe("%B1234567890^RIVERA/ALEX^2512?;1234567890=2512?");
        awaitPatron("Alex Rivera");
        assertEquals("1234567890=2512", TransactionSession.getInstance().getCardData());
        assertEquals(TransactionSession.EntryMode.MAGSTRIPE, TransactionSession.getInstance().getEntryMode());
    }

    @Test
    public void sameSwipeAfterApprovedPaymentShowsDuplicateDialog() throws Exception {
        // With amount input off, the first swipe pays at once and shows the approval with the new
        // balance.
        driver.setting("AmountInputAllowed", "0");
        driver.signIn();
        MagstripeDevice.get().attach("SHUTTLE");
        MagstripeDevice.get().swipe(";9876543210=2512?");
        driver.awaitScreen(PerformTransactionActivity.class);
        driver.await("approval", () -> driver.top().findViewById(R.id.btn_again) != null);
        assertEquals("Approved, balance $119.00", driver.text(R.id.txt_message));
        driver.top().finish();
        driver.awaitScreen(ChooseTransactionActivity.class);
        // The second, identical swipe comes more than five seconds after the first. It must still
        // raise the duplicate dialog, with the choose screen left on top.
        Thread.sleep(5100);
        MagstripeDevice.get().swipe(";9876543210=2512?");
        driver.settle();
        assertEquals(driver.app.getString(R.string.duplicate_swipe_message), shadowOf(driver.dialog()).getMessage().toString());
        assertTrue(driver.top() instanceof ChooseTransactionActivity);
    }

    @Test
    public void tappedCardStartsTransactionAndFailedReadIsToasted() throws Exception {
        nfcOn();
        ChooseTransactionActivity choose = driver.signIn();
        // Sign-in leaves the choose screen registered as the adapter's foreground activity.
        assertEquals(choose, shadowOf(NfcAdapter.getDefaultAdapter(driver.app)).getEnabledActivity());
        // A failing transceive makes the tag intent end in the read-error toast. The next intent,
        // with the card readable, opens the patron's transaction with contactless entry.
        Card.readable = false;
        driver.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()));
        assertEquals(NfcPrefs.READ_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast());
        Card.readable = true;
        driver.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()));
        awaitPatron("Sam Patel");
        assertEquals(TransactionSession.EntryMode.CONTACTLESS, TransactionSession.getInstance().getEntryMode());
    }

    @Test
    public void nfcPromptOpensWirelessSettingsWhenNfcIsOff() throws Exception {
        nfcOn();
        // The adapter is disabled while the feature and preference are on, so sign-in ends on the
        // NFC-disabled dialog. Its positive button sends the wireless settings intent outside the
        // app, where the driver records it in external.
        shadowOf(NfcAdapter.getDefaultAdapter(driver.app)).setEnabled(false);
        driver.signIn();
        assertEquals(driver.app.getString(R.string.nfc_disabled_message), shadowOf(driver.dialog()).getMessage().toString());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, driver.external.get(driver.external.size() - 1).getAction());
    }

    @Test
    public void readerModeTakesTheTag() throws Exception {
        nfcOn();
        // With the reader-mode preference set, the choose screen puts the adapter in reader mode,
        // and the tag arrives through dispatchTagDiscovered instead of an intent.
        driver.app.getPreferences().edit().putBoolean(NfcPrefs.READER_MODE_PREF_KEY, true).commit();
        driver.signIn();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(driver.app);
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(tag());
        awaitPatron("Sam Patel");
    }

    @Test
    public void cardTappedInBackgroundBringsUpTheTransaction() throws Exception {
        nfcOn();
        driver.signIn();
        driver.background();
        // With the app in the background, the tag intent starts the external NFC activity, which
        // must lead to the patron's transaction screen.
        driver.launch(new Intent(driver.app, ExternalNfcReadActivity.class)
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()));
        awaitPatron("Sam Patel");
    }
}
