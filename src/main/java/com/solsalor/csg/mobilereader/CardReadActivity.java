/*
 * Turns card data from the reader into the start of a transaction. Magstripe messages and non-null
 * reader error text both go through processSwipeData, which drops repeats, stores the data in the
 * shared session and then either offers offline mode or opens PerformTransactionActivity. Repeat
 * detection uses static fields, so it spans every instance of the subclasses. The offline dialog
 * writes the offline preference that the base class reads through isOfflinePreferred. onCreate
 * must run before applyNfcPreference or onRestart, since both read the preferences field it sets.
 */
package com.solsalor.csg.mobilereader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import app.reader.model.TransactionSession;

public abstract class CardReadActivity extends MobileReaderBaseActivity
{
    public static final String buildId = "972AB821";
    /**
     * Static, so a repeat is caught even when another instance receives it. Both fields change
     * only for accepted swipes.
     */
    private static String lastSwipeData = null;
    private static long lastSwipeTime = 0;

    private SharedPreferences preferences;
    private boolean duplicateDialogShown;

    /**
     * Shows at most one duplicate-card dialog at a time. The flag is cleared when the dialog is
     * closed, with OK, back or a touch outside it.
     */
    private void showDuplicateSwipeDialog()
    {
        if (!duplicateDialogShown)
        {
            new AlertDialog.Builder(CardReadActivity.this, R.style.MyAlertDialogStyle)
                    .setMessage(getString(R.string.duplicate_swipe_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            duplicateDialogShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            duplicateDialogShown = false;
                        }
                    })
                    .show();

            duplicateDialogShown = true;
        }

    }

    protected boolean processSwipeData(String swipeData)
    {
        // Null input is refused before any state check, sound or dialog.
        if (swipeData == null)
        {
            return false;
        }
        // Data that arrives in any state other than AWAITING_MEDIA is refused without changing
        // anything.
        if (!ReaderState.isCurrent(ReaderState.AWAITING_MEDIA, "processMedia called"))
        {
            return false;
        }
        final long now = System.currentTimeMillis();
        // The window counts from the last accepted swipe. With lastSwipeTime at 1000, the same
        // data at 5999 gives 4999 and is dropped silently, while at 6000 the difference is 5000
        // and it goes on. Different data is never dropped here.
        if (swipeData.equals(lastSwipeData) && now - lastSwipeTime < 5000)
        {
            // Ignore duplicate events recurring within 5 seconds
            return false;
        }
        // A card the session reports as a duplicate is refused with a dialog, except in hand-entry
        // mode, where this check is skipped. The callers set the entry mode just before calling,
        // so this test sees the current mode.
        if (session.isDuplicateCard(swipeData)
                && session.getEntryMode() != TransactionSession.EntryMode.HANDENTRY)
        {
            showDuplicateSwipeDialog();
            return false;
        }
        // From here the swipe is accepted: the repeat window restarts, and the session is reset
        // before the new card data and RECEIVED_MEDIA are stored, so those are set last.
        session.clearPreviousCardData();
        lastSwipeData = swipeData;
        lastSwipeTime = System.currentTimeMillis();
        app.playSound(MobileReaderApplication.SoundEffect.GoodRead);
        session.reset();
        session.setCardData(swipeData);
        session.setReaderState(ReaderState.RECEIVED_MEDIA);
        // Offline is offered only when the network is down, offline is not already chosen and the
        // reader config allows it. Both buttons of the noNetwork dialog then start the transaction
        // themselves.
        if (isOfflineRequired())
        {
            showOfflineDialog(OfflineReason.noNetwork);
        }
        else
        {
            startActivity(new Intent(app, PerformTransactionActivity.class));
        }
        return true;
    }

    protected void applyNfcPreference()
    {
        // NFC defaults to off when the preference is unset. The reader is enabled either way.
        final boolean nfc = preferences.getBoolean(getString(R.string.pref_nfc), false);
        setNfcEnabled(nfc);
        setReaderEnabled(true);
    }

    protected void showOfflineDialog(final OfflineReason reason)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.go_offline_title));
        final int messageID;
        // requested keeps the plain title, and the three error reasons replace it with the error
        // title. Any other value, null included, returns before a dialog is shown.
        if (reason == OfflineReason.requested)
        {
            messageID = R.string.go_offline_message;
        }
        else if (reason == OfflineReason.noNetwork)
        {
            messageID = R.string.go_offline_message_unreachable;
            alertDialogBuilder.setTitle(getString(R.string.go_offline_title_error));
        }
        else if (reason == OfflineReason.serverTimeout)
        {
            messageID = R.string.go_offline_server_timeout;
            alertDialogBuilder.setTitle(getString(R.string.go_offline_title_error));
        }
        else if (reason == OfflineReason.serverError)
        {
            messageID = R.string.go_offline_server_error;
            alertDialogBuilder.setTitle(getString(R.string.go_offline_title_error));
        }
        else
        {
            return;
        }
        alertDialogBuilder
                .setMessage(getString(messageID));

        DialogInterface.OnClickListener listener;

        // Only for noNetwork does accepting also start the transaction, because processSwipeData
        // shows this dialog in place of starting it. For the other reasons, accepting just stores
        // the choice.
        if (reason == OfflineReason.noNetwork)
        {
            listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    // commit writes at once, so isOfflinePreferred reads "1" in the activity
                    // started next.
                    app.getPreferences().edit().putString(TransactionSession.OFFLINE_PREF_KEY, "1").commit();
                    final Intent intent = new Intent(app, PerformTransactionActivity.class);

                    startActivity(intent);
                }
            };

        }
        else
        {
            listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    app.getPreferences().edit().putString(TransactionSession.OFFLINE_PREF_KEY, "1").commit();
                }
            };
        }

        alertDialogBuilder.setPositiveButton(getString(R.string.go_offline_yes), listener);
        // Declining never stores the preference and always starts the transaction, whatever the
        // reason.
        alertDialogBuilder
                .setNegativeButton(getString(R.string.go_offline_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();

                        final Intent intent = new Intent(app, PerformTransactionActivity.class);

                        startActivity(intent);
                    }
                }).show();
    }

    @Override
    protected boolean onReaderError(final String text)
    {
        // With no text, only a toast is shown and false is returned.
        if (text == null)
        {
            Toast.makeText(getApplicationContext(), READ_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
            return false;
        }
        // Non-null error text is handled as card data in contactless mode and faces the same
        // checks as a swipe.
        super.onReaderError(text);
        session.setEntryMode(TransactionSession.EntryMode.CONTACTLESS);
        return processSwipeData(text);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MobileReaderApplication) getApplication();
        preferences = app.getPreferences();
        duplicateDialogShown = false;
    }

    @Override
    protected void onRestart()
    {
        // Unlike applyNfcPreference, this leaves the reader's enabled state alone.
        final boolean nfc = preferences.getBoolean(getString(R.string.pref_nfc), false);
        setNfcEnabled(nfc);
        super.onRestart();
    }

    @Override
    public boolean onReaderMessage(final String text)
    {
        super.onReaderMessage(text);
        // The entry mode is set first because the duplicate-card check in processSwipeData reads
        // it.
        session.setEntryMode(TransactionSession.EntryMode.MAGSTRIPE);
        return processSwipeData(text);
    }
}
