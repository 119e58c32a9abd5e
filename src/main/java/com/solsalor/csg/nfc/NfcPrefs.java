/*
 * Base activity that gathers card reads from two sources and routes them to overridable hooks. NFC
 * runs only while the activity is resumed and a subclass has enabled it, using reader mode or
 * foreground dispatch as a preference chooses. The magstripe reader is a bound IdTechService whose
 * callbacks arrive on the UI thread, and its connection states reach onReaderStateChanged only
 * after registerReaderStatus. Contactless ids, including null for a failed read, go to
 * onReaderError, and magstripe data goes to onReaderMessage.
 */
package com.solsalor.csg.nfc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalor.csg.idtech.IdTechService;

import nfc.NfcCardReader;

/**
 * Base of the app's activities that read cards: contactless cards by NFC while resumed, and
 * magstripe swipes through the bound IdTechService.
 */
public abstract class NfcPrefs extends AppCompatActivity {
    public static final String READ_ERROR_MESSAGE = "Could not read the card. Please try again.";
    public static final String READER_MODE_PREF_KEY = "pref_reader_mode";

    /**
     * startNfc needs both nfcEnabled and resumed; readerEnabled guards against binding or
     * unbinding twice.
     */
    private boolean nfcEnabled, readerEnabled, readerStatusRegistered, resumed;
    private IdTechService readerService;

    private final IdTechService.Callback readerCallback = new IdTechService.Callback() {
        @Override
        public void onConnectionStateChanged(IdTechService.ConnectionState state) {
            NfcPrefs.this.onConnectionStateChanged(state);
        }

        @Override
        public void onCardData(String cardData) {
            // A swipe without the configured track is reported through the contactless hook as a
            // null read.
            if (cardData == null) {
                onReaderError(null);
            }
            else {
                onReaderMessage(cardData);
            }
        }

        @Override
        public void onReaderFailure(String message) {
            NfcPrefs.this.onReaderFailure(message);
        }
    };

    private final ServiceConnection readerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            readerService = ((IdTechService.LocalBinder) binder).getService();
            readerService.setCallback(readerCallback);
            onIdTechServiceBound(readerService);
            // Pushes the current state at once when registration happened before the bind
            // finished.
            if (readerStatusRegistered) {
                onReaderStateChanged(readerService.getConnectionState());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            readerService = null;
        }
    };

    /**
     * The card id of a supported tag, or null when the tag can't be read.
     */
    public static String readTag(Tag tag) {
        if (tag == null || !NfcCardReader.isSupported(tag)) {
            return null;
        }
        String id = new NfcCardReader(tag).getUidHex();
        return id.isEmpty() ? null : id;
    }

    private void startNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (!nfcEnabled || !resumed || adapter == null) {
            return;
        }
        // With reader mode on, tags arrive off the UI thread and are posted to it; otherwise
        // foreground dispatch redelivers them to this activity through onNewIntent, SINGLE_TOP
        // keeping the existing instance.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(READER_MODE_PREF_KEY, false)) {
            adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    final String id = readTag(tag);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReaderError(id);
                        }
                    });
                }
            }, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
        else {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    private void stopNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // Guarded by resumed to mirror startNfc, which only enables either mode while resumed;
        // both modes are disabled since either may be active.
        if (adapter != null && resumed) {
            adapter.disableForegroundDispatch(this);
            adapter.disableReaderMode(this);
        }
    }

    protected void setNfcEnabled(boolean enabled) {
        // Stopping before changing the flag and restarting after lets a toggle take effect at once
        // while resumed; when paused only the flag changes and onResume starts NFC.
        stopNfc();
        nfcEnabled = enabled;
        startNfc();
    }

    protected void setReaderEnabled(boolean enabled) {
        if (enabled && !readerEnabled) {
            bindService(new Intent(this, IdTechService.class), readerConnection, BIND_AUTO_CREATE);
        }
        else if (!enabled && readerEnabled) {
            unbindService(readerConnection);
            // Cleared here because an explicit unbind does not call onServiceDisconnected.
            readerService = null;
        }
        readerEnabled = enabled;
    }

    protected IdTechService getReaderService() {
        return readerService;
    }

    /**
     * From now on reader states also reach onReaderStateChanged, the current one at once.
     */
    protected void registerReaderStatus() {
        readerStatusRegistered = true;
        if (readerService != null) {
            onReaderStateChanged(readerService.getConnectionState());
        }
    }

    /**
     * Called once the service connects, after the callback is installed.
     */
    protected void onIdTechServiceBound(IdTechService idTechService) {
    }

    public void onConnectionStateChanged(IdTechService.ConnectionState state) {
        if (readerStatusRegistered) {
            onReaderStateChanged(state);
        }
    }

    public void onReaderStateChanged(IdTechService.ConnectionState state) {
    }

    // magstripe card data
    public boolean onReaderMessage(String text) {
        return false;
    }

    // a contactless read; null when the read failed
    protected boolean onReaderError(String text) {
        return false;
    }

    protected void onReaderFailure(String text) {
    }

    // media read while the activity was not in front
    protected void onExternalMedia(String media) {
        processExternalMedia(media);
    }

    protected void processExternalMedia(String media) {
        // Media read from outside goes through the same hook as a contactless read.
        onReaderError(media);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag are ignored; an unreadable tag still reports null.
        if (tag != null) {
            onReaderError(readTag(tag));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before startNfc, which refuses to run until resumed is true.
        resumed = true;
        startNfc();
    }

    @Override
    protected void onPause() {
        // Stops before clearing resumed, since stopNfc only disables while resumed is still true.
        stopNfc();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds the reader service if bound, through the same path as disabling it.
        setReaderEnabled(false);
        super.onDestroy();
    }
}
