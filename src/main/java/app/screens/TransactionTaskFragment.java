/*
 * Runs the network or offline part of a reader transaction from a fragment with no view, moving
 * the shared ReaderState in TransactionSession forward and reporting through PaymentCallback.
 * onCreate uses the transaction type and ReaderConfig flags to choose whether to start with a
 * balance inquiry or go straight to approval. Each entry point returns early unless the reader is
 * in the matching PRE_ state, switches to the RUNNING_ state while the work runs, and to the POST_
 * state when it finishes. When the offline preference is "1", payments are written to the
 * session's offline queue by a background task, and balance inquiries get a built-in balance with
 * no request.
 */
package app.screens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.ReaderState;
import com.solsalor.csg.mobilereader.Utils;
import com.solsalor.csg.mobilereader.TransactionTask;

import java.util.Locale;

import app.reader.model.EntryKind;
import app.reader.model.PatronBalance;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;

public class TransactionTaskFragment extends Fragment {
    private TransactionSession session;
    private PaymentCallback listener;
    private MobileReaderApplication app;

    public TransactionTaskFragment() {
        session = TransactionSession.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // the context must be an activity that implements the callback
        if (!(context instanceof PaymentCallback) || !(context instanceof Activity)) {
            throw new ClassCastException(context.toString()
                    + " must be an activity and implement " + PaymentCallback.class.getName());
        }

        listener = (PaymentCallback) context;
        app = (MobileReaderApplication) context.getApplicationContext();
    }

    /**
     * Each method gets either a balance or an exception. The offline paths pass a built-in balance
     * and a null error.
     */
    public interface PaymentCallback {
        void onTransactionResult(PatronBalance balance, Exception error);
        void onBalanceResult(PatronBalance balance, Exception error);
    }

    public void approveTransaction() {
        // Only a reader in PRE_TRANSACTION may start a payment; any other state ignores the call.
        if (!ReaderState.isCurrent(ReaderState.PRE_TRANSACTION, "call approveTransaction()")) {
            return;
        }

        SharedPreferences pref = app.getPreferences();
        // A missing preference falls back to "0", so the default is online.
        String offlinePref = pref.getString(TransactionSession.OFFLINE_PREF_KEY, "0");
        boolean savedOffline = offlinePref.equals("1");

        // Set before the work starts, so a second call fails the PRE_TRANSACTION check above.
        session.setReaderState(ReaderState.RUNNING_TRANSACTION);

        if (savedOffline) {
            new OfflineLogTask("pay").execute();
        }
        else {
            new TransactionTask((Activity) listener, app.getOAuthClient(), "pay") {
                @Override
                protected void onPostExecute(PatronBalance result) {
                    super.onPostExecute(result);

                    // ignore the result if the state has moved on
                    if (!ReaderState.isCurrent(ReaderState.RUNNING_TRANSACTION, "transaction complete")) {
                        return;
                    }

                    session.setReaderState(ReaderState.POST_TRANSACTION);

                    if (listener != null) {
                        // error is a field inherited from TransactionTask.
                        listener.onTransactionResult(result, error);
                    }
                }
            }.execute();
        }
    }

    public void runBalanceInquiry() {
        // Only a reader in PRE_BALANCE_INQUIRY may start an inquiry.
        if (!ReaderState.isCurrent(ReaderState.PRE_BALANCE_INQUIRY, "call runBalanceInquiry()")) {
            return;
        }

        // check if settings are enabled to do offline transactions
        SharedPreferences pref = app.getPreferences();
        String offlinePref = pref.getString(TransactionSession.OFFLINE_PREF_KEY, "0");
        boolean savedOffline = offlinePref.equals("1");

        if (savedOffline) {
            // No request is made offline, so the state passes through RUNNING straight to POST in
            // one synchronous step.
            session.setReaderState(ReaderState.RUNNING_BALANCE_INQUIRY);

            session.setReaderState(ReaderState.POST_BALANCE_INQUIRY);
            if (listener != null) {
                ReaderConfig config = TransactionSession.getInstance().getReaderConfig();

                PatronBalance virtBalance = new PatronBalance();
                virtBalance.FormattedBalance = "0.00";

                virtBalance.Patron = "";
                virtBalance.PatronID = 0;
                if (config != null) {
                    // The configured maximum is cast to float and divided by 1000.0. For example,
                    // 25000 gives 25.0, which formats in the US locale as "25.00". With no config,
                    // the balance stays "0.00".
                    double max =  ((float) config.MaxOfflineTranAmount) / 1000.0;
                    virtBalance.FormattedBalance = String.format(Locale.US, "%1.2f", max);
                }
                virtBalance.HostMessage = getString(R.string.approved_offline);
                virtBalance.ResponseCode = "00";
                // Stored in the session so later screens can read it with getResult, as they would
                // read a balance fetched online.
                session.setResult(virtBalance);
                listener.onBalanceResult(virtBalance, null);
            }
        }
        else {
            session.setReaderState(ReaderState.RUNNING_BALANCE_INQUIRY);
            // The task is built with the "swipe" action string, unlike the "pay" action used for
            // approval.
            new TransactionTask((Activity) listener, app.getOAuthClient(), "swipe") {
                @Override
                protected void onPostExecute(PatronBalance result) {
                    super.onPostExecute(result);

                    // ignore the result if the state has moved on
                    if (!ReaderState.isCurrent(ReaderState.RUNNING_BALANCE_INQUIRY, "balance inquiry complete")) {
                        return;
                    }

                    session.setReaderState(ReaderState.POST_BALANCE_INQUIRY);

                    if (listener != null) {
                        listener.onBalanceResult(result, error);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For SVC and MEAL, config is used without a null check, so it must already be loaded in
        // the session.
        ReaderConfig config = session.getReaderConfig();
        EntryKind transactionType = session.getTransactionType();
        // With no transaction type, no work starts and the reader state stays as it is.
        if (transactionType == null) {
            return;
        }

        switch (transactionType) {
            case SVC:
                // if amount input isn't allowed, the default amount is used
                if (config.AmountInputAllowed == 0) {
                    // The default amount becomes the session value that getPaymentAmount
                    // later returns for display.
                    session.setPaymentAmount(Utils.toCents(config.DefaultAmount));
                }

                // verification or amount entry needs a balance inquiry first
                if (config.RequiresVerification == 1 || config.AmountInputAllowed == 1) {
                    // The early return keeps the SVC case from falling into the approval branch
                    // below.
                    session.setReaderState(ReaderState.PRE_BALANCE_INQUIRY);
                    runBalanceInquiry();
                    return;
                }
            // SVC reaches here only when it needs neither verification nor amount input. With no
            // break, it falls through and approves immediately, just as ACTIVITY does.
            case ACTIVITY:
                session.setReaderState(ReaderState.PRE_TRANSACTION);
                approveTransaction();
                break;
            case MEAL:
                // MEAL checks only the verification flag; amount input plays no part.
                if (config.RequiresVerification == 1) {
                    session.setReaderState(ReaderState.PRE_BALANCE_INQUIRY);
                    runBalanceInquiry();
                }
                else {
                    session.setReaderState(ReaderState.PRE_TRANSACTION);
                    approveTransaction();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes late task results skip the callback, though they still move
        // the reader state forward.
        listener = null;
    }

    /**
     * Async task which stores the transaction in the offline log.
     */
    private class OfflineLogTask extends AsyncTask<Void, Void, Long> {

        /**
         * The transaction type string passed to buildContentValues, which is "pay" where
         * approveTransaction creates this task.
         */
        private String mType;

        public OfflineLogTask(String type) {
            mType = type;
        }

        @Override
        protected Long doInBackground(Void... sessions) {
            ContentValues cv = session.buildContentValues(mType);
            // Runs off the main thread and returns the row id the offline queue's insert gives
            // back.
            return session.getOfflineQueue().insert(cv);
        }

        @Override
        protected void onPostExecute(Long rowid){
            // Unlike the online path, there is no stale-state check here; the state always moves
            // to POST_TRANSACTION.
            session.setReaderState(ReaderState.POST_TRANSACTION);

            if( listener != null) {
                PatronBalance virtBalance = new PatronBalance();
                virtBalance.FormattedBalance = "0.00";
                virtBalance.Patron = "";
                virtBalance.PatronID = 0;
                // A positive row id gives the approved_offline message with code "00"; any other
                // value gives offline_log_failed with "05".
                if(rowid > 0){
                    virtBalance.HostMessage = getString(R.string.approved_offline);
                    virtBalance.ResponseCode = "00";
                }else{
                    virtBalance.HostMessage = getString(R.string.offline_log_failed);
                    virtBalance.ResponseCode = "05";
                }
                session.setResult(virtBalance);
                listener.onTransactionResult(virtBalance, null);
            }

        }
    }

}
