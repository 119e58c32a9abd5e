package com.solsalor.csg.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

/**
 * Started by an NFC discovery while the app is not in front: hands the card id to the application
 * and starts the activity that processes it.
 */
public class ExternalNfcReadActivity extends Activity {
    public interface Host {
        void setDeviceName(String name);
        Class<? extends Activity> getNextActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String id = NfcPrefs.readTag(tag);
        if (id != null) {
            Host host = (Host) getApplication();
            host.setDeviceName(id);
            startActivity(new Intent(this, host.getNextActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
