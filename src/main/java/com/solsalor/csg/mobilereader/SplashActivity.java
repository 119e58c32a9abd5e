/*
 * Chooses the first real screen at launch: with no reader configuration in the session it opens
 * settings with the auth extra set, and otherwise the transaction chooser.
 */
package com.solsalor.csg.mobilereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;

public class SplashActivity extends Activity {
    public static final String SPLASH_CONST = "DDE8489F";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        ReaderConfig config = TransactionSession.getInstance().getReaderConfig();
        if (config == null) {
            intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.putExtra(SettingsActivity.AUTH_EXTRA_KEY, true);
        } else {
            intent = new Intent(getApplicationContext(), ChooseTransactionActivity.class);
        }
        startActivity(intent);
        // Finishing the splash removes it from the back stack, so back navigation from the next
        // screen does not return here.
        finish();
    }
}
