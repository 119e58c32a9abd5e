/*
 * Runs one transaction for a read card. After phone state permission is granted, it sets up a
 * retained, view-less TransactionTaskFragment and a loading screen, then reacts to the task's
 * balance and transaction callbacks by swapping screens in one container. Based on the entry kind
 * and reader config, an approved balance leads to verification, payment or no change; payment and
 * verification both end in taskFragment.approveTransaction. Each step sets the session's reader
 * state, and a result screen returns it to AWAITING_MEDIA. Server exceptions can offer offline
 * mode instead, and screens that arrive while paused wait for onResume.
 */
package com.solsalor.csg.mobilereader;

import static com.solsalor.csg.mobilereader.ErrorDialogs.PermissionPopup.PERFORM_TRANSACTION_ACTIVITY_ON_CREATE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solsalor.csg.mobilereader.MobileReaderBaseActivity.OfflineReason;

import app.reader.model.EntryKind;
import app.reader.model.PatronBalance;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;
import app.screens.LoadingFragment;
import app.screens.PaymentFragment;
import app.screens.TransactionTaskFragment;
import app.screens.TransactionResultFragment;
import app.screens.VerificationFragment;

@SuppressWarnings({"WeakerAccess", "UnnecessaryLocalVariable", "ConstantConditions", "deprecation", "AndroidLintExportedService"})
public class PerformTransactionActivity
extends CardReadActivity
implements VerificationFragment.VerificationCallback,
		TransactionResultFragment.RetryListener,
		PaymentFragment.PaymentListener,
		TransactionTaskFragment.PaymentCallback {
	private EntryKind transactionType;
	private ReaderConfig transactionConfig;
	// True between onResume and onPause; showOrDeferFragment commits fragment transactions only
	// while it is set.
	private boolean resumed;
	// The latest screen that arrived while paused; a later arrival replaces it, and onResume shows
	// it.
	private Fragment pendingFragment;
	private TransactionTaskFragment taskFragment;
	// Set when Home is pressed mid-transaction; onTransactionResult then finishes instead of
	// showing a result.
	private boolean exitRequested = false;
	
	// Called only after phone state permission is granted; without a reader config there is
	// nothing to run, so the screen finishes.
	private void setupContent() {
		setContentView(R.layout.activity_perform_transaction);
		
		transactionConfig = session.getReaderConfig();
		if (transactionConfig == null) {
			finish();
			return;
		}
		transactionType = session.getTransactionType();
		
		FragmentManager fm = getSupportFragmentManager();
		// Looking up the tag reuses the retained task fragment after recreation instead of adding
		// a second one.
		taskFragment = (TransactionTaskFragment) fm.findFragmentByTag("task");
		if (taskFragment == null) {
			taskFragment = new TransactionTaskFragment();
			taskFragment.setRetainInstance(true);
			// The retained task fragment is added without a view, identified by its tag.
			fm.beginTransaction()
			  .add(taskFragment, "task")
			  .commit();
		}
		
		// Only the first setup shows LoadingFragment; after recreation the existing retained
		// screen stays.
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
			showFragment(new LoadingFragment());
		}
	}
	
	// A fragment commit after the state is saved throws IllegalStateException, so while paused the
	// fragment is stored for onResume instead.
	private void showOrDeferFragment(Fragment fragment) {
		if (resumed) {
			showFragment(fragment);
			fragment = null;
		}
		pendingFragment = fragment;
	}
	
	// The "fragment" tag lets setupContent tell whether a screen already exists. Showing a result
	// puts the reader back to waiting for a card and reapplies the NFC preference.
	private void showFragment(Fragment fragment) {
		fragment.setRetainInstance(true);
		getSupportFragmentManager().beginTransaction()
		   .replace(R.id.fragment_container, fragment, "fragment")
		   .commit();
		if (fragment instanceof TransactionResultFragment) {
			session.setReaderState(ReaderState.AWAITING_MEDIA);
			applyNfcPreference();
		}
	}
	
	@Override
	protected void showSettingsError(Exception ex) {
		super.showSettingsError(ex);
		finish();
	}
	
	@Override
	protected void handlePermissionDenied(int requestCode) {
		super.handlePermissionDenied(requestCode);
		if (PERFORM_TRANSACTION_ACTIVITY_ON_CREATE.getId() == requestCode) {
			ErrorDialogs.showDeniedDialog(this, this, requestCode);
		}
	}
	
	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		if (requestCode == PERFORM_TRANSACTION_ACTIVITY_ON_CREATE.getId()) {
			setupContent();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// The session mapping and comment are reset only when leaving for good, not on rotation or
		// a brief pause.
		if (isFinishing()) {
			session.useDefaultMapping();
			session.clearCommentIfNotPersistent();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (pendingFragment != null) {
			showFragment(pendingFragment);
			pendingFragment = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// While a transaction is pending, Home does not leave at once; the exit waits for
				// onTransactionResult.
				if (ReaderState.AWAITING_MEDIA == session.getReaderState()) {
					finish();
				}
				else {
					exitRequested = true;
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Reasons not listed here show nothing. Yes stores the offline preference as "1", the value
	// loadPhoto checks, and closes the screen; Cancel falls back to the result screen.
	protected void showTransactionOfflineDialog(OfflineReason reason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle(getString(R.string.go_offline_title));
		if (reason == OfflineReason.requested) {
			builder.setMessage(getString(R.string.go_offline_message));
		}
		else if (reason == OfflineReason.noNetwork) {
			builder.setMessage(getString(R.string.go_offline_message_unreachable));
		}
		else if (reason == OfflineReason.serverTimeout) {
			builder.setMessage(getString(R.string.go_offline_server_timeout));
		}
		else if (reason == OfflineReason.serverError) {
			builder.setMessage(getString(R.string.go_offline_server_error));
		}
		else {
			return;
		}
		builder.setPositiveButton(getString(R.string.go_offline_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						app.getPreferences()
						   .edit()
						   .putString(TransactionSession.OFFLINE_PREF_KEY, "1")
						   .commit();
						finish();
					}
				});
		builder.setNegativeButton(getString(R.string.go_offline_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showOrDeferFragment(new TransactionResultFragment());
					}
				});
		builder.show();
	}
	
	@Override
	protected boolean onReaderError(String msg) {
		// The screen closes only when the base class reports the error handled.
		if (super.onReaderError(msg)) {
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onRetry() {
		// Retry returns RESULT_OK to the caller, while Cancel and Deny finish without setting a
		// result.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onCancel() {
		finish();
	}
	
	@Override
	public void onTransactionResult(PatronBalance result, Exception ex) {
		if (exitRequested) {
			finish();
			return;
		}
		// Only an exception with offline mode available goes to the offline dialog; declines,
		// approvals and exceptions without offline all show the result screen.
		if (ex != null || !Utils.isApproved(result)) {
			if (ex != null) {
				if (isOfflineAvailable()) {
					showTransactionOfflineDialog(OfflineReason.serverError);
					return;
				}
			}
		}
		showOrDeferFragment(new TransactionResultFragment());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content is built in onPermissionGranted, not here, so nothing shows until
		// READ_PHONE_STATE is granted; a denial shows the denied dialog.
		requestPermission(Manifest.permission.READ_PHONE_STATE,
				PERFORM_TRANSACTION_ACTIVITY_ON_CREATE.getId());
	}
	
	@Override
	public boolean onReaderMessage(String msg) {
		if (super.onReaderMessage(msg)) {
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onBalanceResult(PatronBalance result, Exception ex) {
		// Failures are handled as in onTransactionResult. An approved balance picks the next step:
		// MEAL goes to verification; SVC goes to payment when amount input is allowed, else to
		// verification when it is required, else stays on the loading screen, as do other kinds.
		if (ex != null || !Utils.isApproved(result)) {
			if (ex != null) {
				if (isOfflineAvailable()) {
					showTransactionOfflineDialog(OfflineReason.serverError);
					return;
				}
			}
			showOrDeferFragment(new TransactionResultFragment());
			return;
		}
		
		Fragment newFragment = null;
		if (transactionType == EntryKind.MEAL) {
			session.setReaderState(ReaderState.AWAITING_VERIFICATION);
			newFragment = new VerificationFragment();
		}
		else if (transactionType == EntryKind.SVC) {
			if (transactionConfig.AmountInputAllowed == 1) {
				session.setReaderState(ReaderState.AWAITING_PAYMENT);
				newFragment = new PaymentFragment();
			}
			else if (transactionConfig.RequiresVerification == 1) {
				session.setReaderState(ReaderState.AWAITING_VERIFICATION);
				newFragment = new VerificationFragment();
			}
			else {
				return;
			}
		}
		else {
			return;
		}
		showOrDeferFragment(newFragment);
	}
	
	@Override
	public void onApprove() {
		// Verification passed, so the retained task fragment runs the transaction.
		session.setReaderState(ReaderState.PRE_TRANSACTION);
		taskFragment.approveTransaction();
	}
	
	@Override
	public void onDeny() {
		finish();
	}
	
	@Override
	public void onPay(long amountInCents) {
		session.setPaymentAmount(amountInCents);
		if (transactionConfig.RequiresVerification == 1) {
			session.setReaderState(ReaderState.AWAITING_VERIFICATION);
			showOrDeferFragment(new VerificationFragment());
		}
		else {
			showOrDeferFragment(new LoadingFragment());
			session.setReaderState(ReaderState.PRE_TRANSACTION);
			taskFragment.approveTransaction();
		}
	}
}
