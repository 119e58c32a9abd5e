/*
 * Serves as the main transaction screen. It shows reader connection status through an LED image
 * and spinner, builds transaction-type choices from the session's ReaderConfig, and manages
 * offline mode and the upload of queued offline records. New configs arrive through onStart and
 * sendSettingsTrack and pass to onTransactionsChanged. That method either rebuilds the tabs or
 * pushes the config to the fragment, while currentAllowances holds the last applied config. Reader
 * state and external media both wait on a runtime permission request whose result returns through
 * onPermissionGranted or handlePermissionDenied. Uploads run in PostOfflineTask, and
 * refreshOfflineControls derives all offline UI from the session's count, the config and the
 * offline preference.
 */
package com.solsalor.csg.mobilereader;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.reader.model.EntryKind;
import app.reader.model.OAuthClient;
import app.reader.model.ReaderConfig;
import app.reader.model.TransactionSession;
import app.screens.ChooseTransactionFragment;

import com.solsalor.csg.idtech.IdTechService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fragment callbacks for a comment request and for manual submit arrive here, and swipe processing
 * and permission handling extend the base class.
 */
public class ChooseTransactionActivity extends CardReadActivity implements ChooseTransactionFragment.ChooseTransactionListener {
	public static final String KEY_MARKER = "CBAF67D8";
	/**
	 * Minutes after ReaderConfig.lastModified at which onStart treats the config as stale;
	 * isOfflineDataStale multiplies it out to 300000 ms.
	 */
	private static final long OFFLINE_STALE_MINUTES = 5;
	/**
	 * Bundle key for the selected tab index, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String STATE_SELECTED_TAB = "selected";
	/**
	 * Both the single-choice setup and the tab listener add the fragment under this tag, so
	 * onCreate can find it again after recreation.
	 */
	private static final String CARD_READER_FRAGMENT_TAG = "cardreadfragment_tag";
	/**
	 * Preference key for the last reader type label seen while listening, shown at startup before
	 * any reader reports.
	 */
	private static final String READER_TYPE_PREF_KEY = "cra_pref_reader_type";

	private ActivityManager activityManager;
	/**
	 * Last config applied to the UI. New configs are compared with it to choose between a full
	 * rebuild and a fragment update, and it is null until a config exists.
	 */
	private ReaderConfig currentAllowances;

	private ActionBar actionBar;
	protected ChooseTransactionFragment transactionFragment;
	private WifiManager wifiManager;
	/**
	 * Set once the WiFi dialog has been shown, so promptEnableWifi shows it at most once per
	 * activity instance.
	 */
	private boolean wifiPromptShown = false;
	/**
	 * While true, requestPhoneStatePermission does nothing; onCreate sets it when a settings error
	 * is shown and onResume clears it.
	 */
	private boolean offlineDataShown = false;
	/**
	 * External media held while the phone-state permission request is pending, then used by
	 * handleNfcExternal.
	 */
	private String pendingMedia;

	// Activity elements to represent connecting status
	private IdTechService.ConnectionState readerState;
	private ProgressBar readerProgress;
	private ImageView readerImage;
	/**
	 * Resource of the LED bitmap currently shown, set only after each asynchronous decode
	 * finishes.
	 */
	int ledDrawableId;

	/**
	 * The offline views are looked up lazily in refreshOfflineControls and stay null if the layout
	 * lacks them, so every use checks for null.
	 */
	Button postOfflineButton;
	TextView postOfflineStatus;
	Button workOfflineButton;
	TextView workingOfflineLabel;
	ProgressBar postOfflineCircle;
	ProgressBar postOfflineBar;

	private OfflineQueue offlineQueue;
	private TextView readerTypeText;
	/**
	 * Non-null only while an upload runs, and both completion paths set it back to null; the post
	 * button uses it to choose between start and stop.
	 */
	PostOfflineTask offlineUploadTask = null;


	/**
	 * Removes the tabs and the fragment so setupTransactionChoices can rebuild from scratch;
	 * nulling transactionFragment makes the tab listener create a fresh one.
	 */
	private void clearTransactionScreen() {
		if (actionBar.getTabCount() > 0) {
			actionBar.removeAllTabs();
		}
		if (transactionFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(transactionFragment).commit();
			transactionFragment = null;
		}
		
		// Set the navigation mode only after all tabs have been removed
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Runs on the upload task's background thread. The session turns one queued record into
	 * request fields, offline=1 is added, and the fields are posted. Any exception propagates, so
	 * the task stops at the first failure and the record stays queued.
	 */
	private void postOfflineTransaction(ContentValues stmt)
			throws ReaderException, ServerException, IOException, InterruptedException, ExecutionException {
		OAuthClient client = app.getOAuthClient();
		HashMap<String, String> fieldMap = session.buildFieldMap(stmt);
		fieldMap.put("offline", "1");
		client.postParameters(this, "/common/paymentapp_fetch.php", fieldMap);
	}
	
	/**
	 * Any type other than UM_OR_PRO, SHUTTLE included, gets the shuttle label.
	 */
	private String readerTypeLabel(){
		switch(getReaderService().getReaderType()){
		case UM_OR_PRO:
			
			return getString(R.string.reader_type_um_pro);
		case SHUTTLE:
		default:
			return getString(R.string.reader_type_shuttle);
		}
	}

	/**
	 * Example: a lastModified of 1,000,000 ms gives a limit of 1,300,000 ms, and the config is
	 * stale from that instant on. A null config is never stale.
	 */
	private boolean isOfflineDataStale(ReaderConfig offlineAllowances) {
		if (offlineAllowances == null) {
			return false;
		}
		long lastModified = offlineAllowances.lastModified;
		long staleMS = lastModified + OFFLINE_STALE_MINUTES * 60 * 1000L;

		return System.currentTimeMillis() >= staleMS;
	}	
	
	/**
	 * The first decode reads only the image bounds, and calculateInSampleSize uses them with the
	 * target pixel size from the dimension resource. The second decode then loads a downsampled
	 * bitmap rather than the full image. setLedImage calls this off the UI thread, and onCreate
	 * calls it directly.
	 */
	private Bitmap decodeLedBitmap(int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Fast initial run just to get dimensions. Pixel density doesn't matter here
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resourceId, options);

		float dpImgSize = getResources().getDimension(R.dimen.reader_led_side);
		int pxImgSize = Utils.dpToPx(dpImgSize, this);
		options.inSampleSize = Utils.calculateInSampleSize(options, pxImgSize, pxImgSize);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(getResources(), resourceId, options);
	}

	/**
	 * Shown when the post button is pressed while the network is unavailable; the dialog only
	 * offers a dismiss button.
	 */
	private void showOfflineError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle("Error").setMessage(getString(R.string.network_offline))
		.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The base class is notified first, even for a null state. The LED swap is asynchronous, so
	 * for LISTENING and the default branch the visibility changes run in the completion callback
	 * after the new bitmap is set.
	 */
	private void updateReaderStatus(boolean showHint) {
		super.onReaderStateChanged(readerState);

		if (readerState == null) {
			return;
		}

		switch (readerState) {
		case CONNECTING:
			// Connecting to reader so show progress
			readerImage.setVisibility(View.INVISIBLE);
			readerProgress.setVisibility(View.VISIBLE);
			break;
		case LISTENING:
			setLedImage(R.drawable.led_green_flat, new Runnable() {
				public void run() {
					readerProgress.setVisibility(View.INVISIBLE);
					readerImage.setVisibility(View.VISIBLE);
				}
			});

			// The label is saved so onCreate can show the last known reader type before any reader
			// reports.
			String rType = readerTypeLabel();
			readerTypeText.setText(rType);
			
			SharedPreferences prefs = app.getPreferences();
			prefs.edit().putString(READER_TYPE_PREF_KEY, rType).commit();
			
			break;
		default:
			// Any other state is treated as disconnected
			setLedImage(R.drawable.led_red_flat, new Runnable() {
				public void run() {
					readerImage.setVisibility(View.VISIBLE);
					readerProgress.setVisibility(View.INVISIBLE);
				}
			});
			break;
		}
		// Show prompt if indicated
		if (showHint) {
			// showHint is true only on the path from a granted audio permission, so the re-plug
			// prompt follows that grant.
			showReplugReaderDialog();
		}
	}

	/**
	 * Reached once the phone-state permission for external media is granted; pendingMedia holds
	 * the media stored by onExternalMedia.
	 */
	private void handleNfcExternal() {
		// Bring ourselves back to the front instead of starting a new Intent
		activityManager.moveTaskToFront(getTaskId(), 0);
		session.setReaderState(ReaderState.AWAITING_MEDIA);

		// With no reader config the media in pendingMedia is not processed; the user is sent
		// to settings to authenticate.
		if (TransactionSession.getInstance().getReaderConfig() == null) {
			// No reader config, go to settings to log in again
			Intent intent = new Intent(app, SettingsActivity.class);
			intent.putExtra(SettingsActivity.AUTH_EXTRA_KEY, true);
			startActivity(intent);
		} else {
			processExternalMedia(pendingMedia);
		}
	}

	/**
	 * The root view may already be gone, so the background is applied only when the lookup finds
	 * it.
	 */
	@SuppressWarnings("deprecation")
	private void setRootBackground(int resId) {
		// Only set this if the view is still here
		View v = findViewById(R.id.layout_root);
		if (v != null) {
			app.setViewBackgroundBitmap(v, resId);
		}
	}

	/**
	 * Decodes on the thread pool, then on the UI thread sets the bitmap, records resId and runs
	 * onComplete. Calls can overlap, and whichever finishes last decides the image shown.
	 */
	private void setLedImage(final int resId, final Runnable onComplete) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return decodeLedBitmap(resId);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				readerImage.setImageBitmap(bitmap);
				ledDrawableId = resId;
				if (onComplete != null) {
					onComplete.run();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The three flags are summed and each is compared with 1 below. Example: Svc 1, Meals 1 and
	 * Activities 0 give 2, which builds two tabs. A sum of exactly 1 selects that kind and adds
	 * the fragment directly, and 0 leaves the screen cleared.
	 */
	private void setupTransactionChoices(ReaderConfig transactionAllowances) {
		clearTransactionScreen();
		
		int nAllowed = transactionAllowances.SvcAllowed + transactionAllowances.MealsAllowed + transactionAllowances.ActivitiesAllowed;
		if (nAllowed == 1) {
			// Show a single transaction
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// Automatically select that transaction type
			if (transactionAllowances.SvcAllowed == 1) {
				selectTransactionType(EntryKind.SVC);
			} else if (transactionAllowances.MealsAllowed == 1) {
				selectTransactionType(EntryKind.MEAL);
			} else if (transactionAllowances.ActivitiesAllowed == 1) {
				selectTransactionType(EntryKind.ACTIVITY);
			}

			// Insert the Fragment into the Activity through the Fragment Manager
			transactionFragment = (ChooseTransactionFragment)Fragment.instantiate(this, ChooseTransactionFragment.class.getName(), null);
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.add(R.id.fragment_container, transactionFragment, CARD_READER_FRAGMENT_TAG);
			tx.commit();
		} else if (nAllowed > 1) {
			// User needs to select a transaction type so put up a tab bar
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			String personalizedTab = (transactionAllowances.SvcAllowed + transactionAllowances.ActivitiesAllowed + transactionAllowances.MealsAllowed > 1 ? "" : " transaction");
			
			// The session's earlier type is used to reselect its tab after the bar is rebuilt.
			EntryKind t = session.getTransactionType();
			if (transactionAllowances.SvcAllowed == 1) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText("SV&C" + personalizedTab);
				tab.setTabListener(new TransactionTabListener(EntryKind.SVC));
				actionBar.addTab(tab);
			}

			if (transactionAllowances.MealsAllowed == 1) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText("Meal" + personalizedTab);
				tab.setTabListener(new TransactionTabListener(EntryKind.MEAL));
				actionBar.addTab(tab);
				if (t == EntryKind.MEAL) actionBar.selectTab(tab);
			}
			if (transactionAllowances.ActivitiesAllowed == 1) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText("Activity" + personalizedTab);
				tab.setTabListener(new TransactionTabListener(EntryKind.ACTIVITY));
				actionBar.addTab(tab);
				if (t == EntryKind.ACTIVITY) actionBar.selectTab(tab);
			}
		}
	}

	private void showReplugReaderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle("Information").setMessage("Please remove and re-plug your magnetic stripe reader.")
		.setPositiveButton("Okay", null).show();
	}

	/**
	 * Called with 0 from onPreExecute and with each running count from onProgressUpdate; it shows
	 * the status text and spinner and sets the bar's percentage.
	 */
	private void showUploadProgress(Integer progress, Integer total) {
		if (postOfflineStatus != null) {
			String status = String.format(getString(R.string.txt_uploadStatus), progress, total);
			postOfflineStatus.setText(status);
			postOfflineStatus.setVisibility(View.VISIBLE);
		}

		if (postOfflineCircle != null) {
			postOfflineCircle.setVisibility(View.VISIBLE);
		}

		if (postOfflineBar != null) {
			// Computed in double and truncated, e.g. 3 of 8 gives 37.5, shown as 37. 0 of 0 gives
			// NaN, which the cast turns into 0.
			int value = (int) (progress * 100.0 / total);
			postOfflineBar.setProgress(value);
		}
	}

	/**
	 * Views and click listeners are attached only on the first call that finds them, so repeated
	 * calls only update visibility, text and enabled state. It runs on resume, after the count
	 * refresh, after each upload ends and after offline choices change.
	 */
	private void refreshOfflineControls() {
		Integer offlineCount = session.getOfflineCount();
		ReaderConfig transactionAllowances = TransactionSession.getInstance().getReaderConfig();
		boolean isOffline = isOfflinePreferred();

		if (postOfflineCircle == null) {
			postOfflineCircle = ((ProgressBar)findViewById(R.id.postOfflineProgressCircle));
			postOfflineCircle.setVisibility(View.GONE);
		}

		if (postOfflineBar == null) {
			postOfflineBar = ((ProgressBar)findViewById(R.id.postOfflineProgressBar));
		}

		if (postOfflineButton == null) {
			postOfflineButton = (Button)findViewById(R.id.btn_postOfflines);
			if (postOfflineButton != null) {
				postOfflineButton.setEnabled(true);
				postOfflineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Pressing while a task exists requests cancellation instead, and the
						// button stays disabled until the task ends and refreshOfflineControls
						// runs again.
						if (isNetworkUnavailable()) {
							showOfflineError();
						} else {
							// If our task is null, we're not uploading anything. Set up a new one
							if (ChooseTransactionActivity.this.offlineUploadTask == null) {
								ChooseTransactionActivity.this.offlineUploadTask = new PostOfflineTask();
								ChooseTransactionActivity.this.offlineUploadTask.execute();
							} else {
								// cancel(false) lets the current post finish. The loop checks
								// isCancelled before and after each record, and onCancelled then
								// resets the controls.
								ChooseTransactionActivity.this.offlineUploadTask.cancel(false);
								ChooseTransactionActivity.this.postOfflineButton.setEnabled(false);
							}
						}
					}
				});
			}
		}

		if (postOfflineButton != null) {
			// The post button shows only when records are queued and the config allows uploading,
			// and its label reflects whether a task is running.
			if (offlineCount > 0&& transactionAllowances != null && transactionAllowances.CanUploadOfflineTran == 1) {
				if (ChooseTransactionActivity.this.offlineUploadTask == null) {
					postOfflineButton.setText(getString(R.string.lbl_postOfflines));
				} else {
					postOfflineButton.setText(getString(R.string.lbl_postOfflinesStop));
				}
				postOfflineButton.setVisibility(View.VISIBLE);
				postOfflineButton.setEnabled(true);
			} else {
				postOfflineButton.setVisibility(View.GONE);
				postOfflineButton.setEnabled(false);
			}
		}

		if (postOfflineStatus == null) {
			postOfflineStatus = (TextView)findViewById(R.id.txt_postOfflineProgress);
		}

		if (postOfflineStatus != null) {
			if (offlineCount > 0) {
				// Shows 0 of the current count, so the displayed progress starts over whenever the
				// controls are refreshed.
				String status = String.format(getString(R.string.txt_uploadStatus), 0, offlineCount);
				postOfflineStatus.setText(status);
				postOfflineStatus.setVisibility(View.VISIBLE);
			} else {
				postOfflineStatus.setVisibility(View.GONE);
			}
		}

		if (postOfflineBar != null) {
			// The bar follows the status text's visibility and is always reset to zero.
			if (postOfflineStatus != null && postOfflineStatus.getVisibility() == View.VISIBLE) {
				postOfflineBar.setVisibility(View.VISIBLE);
			} else {
				postOfflineBar.setVisibility(View.GONE);
			}
			postOfflineBar.setProgress(0);
		}

		if (workOfflineButton == null) {
			workOfflineButton = (Button)findViewById(R.id.btn_workOnOffline);
			if (workOfflineButton != null) {
				workOfflineButton.setEnabled(true);
				workOfflineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// When the stored value is not "1", the switch to offline is left to the
						// confirmation dialog, which writes "1" itself, and the value written here
						// is unchanged. When it is "1", "0" is written and the app goes back
						// online at once.
						SharedPreferences preferences = ChooseTransactionActivity.this.app.getPreferences();
						String newValue = "0";
						String value = preferences.getString(TransactionSession.OFFLINE_PREF_KEY, "0");
						if (!value.equals("1")) {
							// We're going offline, confirm that choice
							confirmGoOffline(OfflineReason.requested);
							newValue = value;
						}

						ChooseTransactionActivity.this.app.getPreferences().edit().putString(TransactionSession.OFFLINE_PREF_KEY, newValue).commit();
						refreshOfflineControls();
					}
				});
			}
		}

		if (workingOfflineLabel == null) {
			workingOfflineLabel = (TextView)findViewById(R.id.txt_working_offline);
		}
		// Offline, the button offers to go online; online, it offers to go offline when allowed.
		// The early returns keep the button enabled, and falling through disables it below.
		if (isOffline) {
			if (workingOfflineLabel != null) {
				workingOfflineLabel.setVisibility(View.VISIBLE);
			}
			if (transactionAllowances != null && transactionAllowances.CanBringReaderOnline == 1) {
				if (workOfflineButton == null) return;
				workOfflineButton.setText(getString(R.string.lbl_workOnline));
				workOfflineButton.setVisibility(View.VISIBLE);
				workOfflineButton.setEnabled(true);
				return;
			} else {
				if (workOfflineButton == null) return;
				workOfflineButton.setText(getString(R.string.lbl_workOnline));
				workOfflineButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (workingOfflineLabel != null) {
				workingOfflineLabel.setVisibility(View.GONE);
			}
			if (transactionAllowances != null && transactionAllowances.CanWorkOffline == 1) {
				if (workOfflineButton == null) return;
				workOfflineButton.setText(getString(R.string.lbl_workOffline));
				workOfflineButton.setVisibility(View.VISIBLE);
				workOfflineButton.setEnabled(true);
				return;
			} else {
				if (workOfflineButton == null) return;
				workOfflineButton.setVisibility(View.GONE);
			}
		}
		// Reached only when the config does not allow the switch, so the button is visible but
		// disabled while offline and hidden while online.
		workOfflineButton.setEnabled(false);
	}

	/**
	 * currentAllowances still holds the old config throughout and is replaced only at the end.
	 * That order lets the WiFi check detect the change from cannot-proceed to can-proceed.
	 */
	private void onTransactionsChanged(ReaderConfig transactionAllowances) {
		// If allowances info has changed, we need to rebuild the entire UI
		if (currentAllowances == null
				|| currentAllowances.ActivitiesAllowed != transactionAllowances.ActivitiesAllowed
				|| currentAllowances.SvcAllowed != transactionAllowances.SvcAllowed
				|| currentAllowances.MealsAllowed != transactionAllowances.MealsAllowed
				|| actionBar.getTabCount() == 0) {
			setupTransactionChoices(transactionAllowances);
		} else {
			// Only update the Choose Transaction fragment for changes in purchase allowance
			if (transactionFragment != null) {
				transactionFragment.setConfig(transactionAllowances);
			}
		}

		// Check if we need to enable WiFi
		if (Utils.canProceed(transactionAllowances) && !Utils.canProceed(currentAllowances) && !wifiManager.isWifiEnabled()) {
			promptEnableWifi();
		}

		currentAllowances = transactionAllowances;
	}

	private void promptEnableWifi() {
		// If we haven't shown a prompt to enable WiFi yet, do it now
		if (!wifiPromptShown) {
			// Build the permission popup to enable WiFi
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			builder.setMessage(getString(R.string.wifi_location_message)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					wifiManager.setWifiEnabled(true);
				}
			}).setNegativeButton(android.R.string.no, null).show();
			wifiPromptShown = true;
		}
	}

	/**
	 * Only the three request codes owned by this screen get the denied dialog here, and every code
	 * is still passed to the base class.
	 */
	@Override
	protected void handlePermissionDenied(int requestCode) {
		if ((ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_IDTECHREADER_STATE_CHANGE.getId() == requestCode)
				|| (ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_NFC_EXTERNAL.getId() == requestCode)
				|| (ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_PROCESS_MEDIA.getId() == requestCode)) {
			ErrorDialogs.showDeniedDialog(this, this, requestCode);
		}
		super.handlePermissionDenied(requestCode);
	}	

	/**
	 * The audio code reapplies the reader state with the re-plug hint, and the external-media code
	 * continues in handleNfcExternal. The process-media code has no follow-up here.
	 */
	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		if (requestCode == ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_IDTECHREADER_STATE_CHANGE.getId()) {
			updateReaderStatus(true);
		} else if (requestCode == ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_NFC_EXTERNAL.getId()) {
			handleNfcExternal();
		}
	}

	/**
	 * Without phone-state permission the data is dropped and false is returned; only the denial
	 * dialog is shown and no request is made. Otherwise the fragment's typed input is cleared
	 * before the base class processes the data.
	 */
	@Override
	protected boolean processSwipeData(String s) {
		if (!PermissionHelper.hasPermission(this, "android.permission.READ_PHONE_STATE")) {
			handlePermissionDenied(ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_PROCESS_MEDIA.getId());
			return false;
		}
		
		if (transactionFragment != null) {
			transactionFragment.clearInput();
		}
		return super.processSwipeData(s);
	}

	@Override
	public void onCommentRequested() {
		startActivity(new Intent(this, CommentActivity.class));
	}

	/**
	 * The media is processed only after the permission result comes back through
	 * onPermissionGranted.
	 */
	@Override
	protected void onExternalMedia(String s) {
		pendingMedia = s;
		requestPermission("android.permission.READ_PHONE_STATE",
				ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_NFC_EXTERNAL.getId());
	}

	public ReaderConfig getCurrentAllowances() {
		return this.currentAllowances;
	}

	public EntryKind getTransactionType() {
		return session.getTransactionType();
	}

	/**
	 * Without audio permission only CONNECTING triggers a request. Other states are stored, but
	 * the UI is not updated until the permission exists.
	 */
	@Override
	public void onReaderStateChanged(IdTechService.ConnectionState state) {
		// Store the device status even if we lack permission.
		readerState = state; 
		
		boolean hasPerm = PermissionHelper.hasPermission(this, "android.permission.RECORD_AUDIO");
		if (IdTechService.ConnectionState.CONNECTING == state && !hasPerm) {
			// This ends up calling onPermissionGranted when it finishes, which ends up calling
			// updateReaderStatus
			requestPermission("android.permission.RECORD_AUDIO",
					ErrorDialogs.PermissionPopup.CHOOSE_TRANSACTION_ACTIVITY_ON_IDTECHREADER_STATE_CHANGE.getId());
		}
		else if (hasPerm ) {
			updateReaderStatus(false);
		}

	}

	/**
	 * Typed data takes the same path as a swipe, with the entry mode set to hand entry first.
	 */
	@Override
	public void onSubmit(String data) {
		session.setEntryMode(TransactionSession.EntryMode.HANDENTRY);
		processSwipeData(data);
	}

	/**
	 * Keeps the session and the fragment, when one exists, on the same type.
	 */
	public void selectTransactionType(EntryKind newType) {
		session.setTransactionType(newType);
		if (transactionFragment != null) {
			transactionFragment.setTransactionType(newType);
		}
	}

	/**
	 * The fragment is recovered and the action bar set up before setupTransactionChoices, which
	 * uses both. The offline queue is created after the config block.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default socket factory for every HttpsURLConnection created afterwards in
		// the process.
		HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());

		setContentView(R.layout.activity_choose_transaction);

		// Recovers the fragment added under this tag by the tab listener or the single-choice setup
		// when the activity is recreated.
		transactionFragment = (ChooseTransactionFragment)getSupportFragmentManager().findFragmentByTag(CARD_READER_FRAGMENT_TAG);


		activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

		currentAllowances = session.getReaderConfig();
		wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

		Utils.checkNotNull(actionBar = getSupportActionBar());
		actionBar.setTitle("CS Gold Mobile Reader\u2122");
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

		readerImage = (ImageView)findViewById(R.id.img_reader);
		ledDrawableId = R.drawable.led_red_flat; // default value
		readerImage.setImageBitmap(decodeLedBitmap(ledDrawableId));

		readerProgress = (ProgressBar)findViewById(R.id.prg_reader);

		setRootBackground(R.drawable.background_blue_low_contrast);
		
		String defaultName = getString(R.string.reader_type_shuttle);
		SharedPreferences prefs = app.getPreferences();
		String rName = prefs.getString(READER_TYPE_PREF_KEY, defaultName);
		readerTypeText = (TextView)findViewById(R.id.txt_reader);
		readerTypeText.setText(rName);

		// With no config, no choices are built here; onStart or sendSettingsTrack builds them once
		// a differing config arrives.
		if (currentAllowances != null) {
			// If configuration error, ask for an update
			String errMsg = Utils.getConfigError(currentAllowances);
			if (errMsg != null) {
				// Setting this flag suppresses requestPhoneStatePermission until onResume clears it.
				offlineDataShown = true;
				super.showSettingsError(new Exception(errMsg));
			} else {
				setupTransactionChoices(currentAllowances);
				session.reset();
				if (Utils.canProceed(currentAllowances) && !wifiManager.isWifiEnabled()) {
					promptEnableWifi();
				}
				// A device media value held by the app is used only once: it is cleared before
				// being processed as external media.
				String deviceMedia = app.getDeviceName();
				if (deviceMedia != null) {
					app.setDeviceName(null);
					onExternalMedia(deviceMedia);
				}
			}
		}

		// The session gets the same queue instance that the upload and count tasks read through
		// this field.
		offlineQueue = new OfflineQueue(this);
		session.setOfflineQueue(offlineQueue);

		applyNfcPreference();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving the screen requests cancellation of a running upload; the post in progress still
	 * completes, and onCancelled resets the controls.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (offlineUploadTask != null)
			offlineUploadTask.cancel(false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved index applies only in tab mode, which the bar enters only when more than one
		// kind is allowed.
		if (savedInstanceState.containsKey(STATE_SELECTED_TAB) && actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			int tabPosition = savedInstanceState.getInt(STATE_SELECTED_TAB);
			// The saved position is applied only in tab mode and only when it is between 0 and
			// actionBar.getNavigationItemCount().
			if ((tabPosition >= 0) && (tabPosition < actionBar.getNavigationItemCount()))
				actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_TAB));
		}
	}

	/**
	 * Clearing offlineDataShown lets later onStart calls request phone-state permission again. The
	 * controls refresh at once and again when the background count arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		offlineDataShown = false;
		refreshOfflineControls();
		// Register for the reader status so that we are notified if we are in the connecting state
		registerReaderStatus();
		new RefreshCountTask().execute();
	}

	/**
	 * The index is saved whatever the navigation mode, and the restore step ignores it unless the
	 * bar is in tab mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (actionBar != null) {
			outState.putInt(STATE_SELECTED_TAB, actionBar.getSelectedNavigationIndex());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * This work runs before super.onStart. In offline mode the config is not checked; otherwise a
	 * stale config requests phone-state permission and a changed config updates the UI.
	 */
	@Override
	protected void onStart() {
		// Reset the current state to Awaiting Media
		session.setReaderState(ReaderState.AWAITING_MEDIA);
		ReaderConfig transactionAllowances = session.getReaderConfig();
		if (transactionAllowances != null && !session.isOfflineMode()) {
			if (!offlineDataShown && isOfflineDataStale(transactionAllowances)) {
				requestPhoneStatePermission();
			}
			if (!transactionAllowances.equals(currentAllowances)) {
				onTransactionsChanged(transactionAllowances);
			}
		}

		super.onStart();
	}

	/**
	 * Suppressed while offlineDataShown is set.
	 */
	@Override
	protected void requestPhoneStatePermission() {
		if (!offlineDataShown) {
			super.requestPhoneStatePermission();
		}
	}

	/**
	 * Only the confirm button writes "1" to the offline preference and refreshes the controls;
	 * cancel leaves the mode unchanged.
	 */
	protected void confirmGoOffline(OfflineReason reason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle(getString(R.string.go_offline_title));
		builder.setMessage(getString(R.string.go_offline_message));

		builder.setPositiveButton(getString(R.string.go_offline_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				SharedPreferences prefs = ChooseTransactionActivity.this.app.getPreferences();
				prefs.edit().putString(TransactionSession.OFFLINE_PREF_KEY, "1").commit();
				refreshOfflineControls();
			}
		});
		builder.setNegativeButton(getString(R.string.go_offline_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * A newly tracked config is applied to the UI only when it differs from the one already
	 * applied.
	 */
	@Override
	protected void sendSettingsTrack(ReaderConfig config)
	{
		super.sendSettingsTrack(config);

		if (!config.equals(currentAllowances)) {
			onTransactionsChanged(config);
		}
	}

	/**
	 * Uploads queued records one at a time, deleting each only after its post succeeds and
	 * publishing the running count. The first error or cancellation stops the loop and records a
	 * message. The result is the count still queued, which both completion paths store in the
	 * session.
	 */
	private class PostOfflineTask extends AsyncTask<Void, Integer, Integer> {
		String errorMessage = "";
		/**
		 * Queue size when the task starts, used as the denominator for progress.
		 */
		Integer total;

		@Override
		protected Integer doInBackground(java.lang.Void... voids) {
			int progress = 0;
			int offlineCount = offlineQueue.getCount();
			ContentValues offlineStmt;
			while (offlineCount > 0) {
				offlineStmt = offlineQueue.getNextRecord();
				// An empty record ends the loop even if the count said records remained.
				if (offlineStmt.size() == 0) {
					break;
				}
				if (isCancelled()) {
					errorMessage = getString(R.string.upload_cancelled);
					break;
				}

				try {
					postOfflineTransaction(offlineStmt);
				} catch (ReaderException ex) {
					errorMessage = getString(R.string.server_error_posting);
					Throwable cause = ex.getCause();
					if (cause == null) {
						errorMessage += ": " + ex.getMessage();
					} else {
						// Reports the message from up to two cause levels down. Example: a
						// ReaderException wrapping an exception that wraps an IOException reports
						// the IOException's message.
						errorMessage += ": " + (cause.getCause() != null ? cause.getCause() : cause).getMessage();
					}
					break;
				} catch (JsonProcessingException e1) {
					errorMessage = "Could not parse response from server";
					break;
				} catch (Exception ex) {
					errorMessage = "Error posting offline";
					Throwable cause = ex.getCause();
					if (cause == null) {
						errorMessage += ": " + ex.getMessage();
					} else {
						errorMessage += ": " + cause.getMessage();
					}
					break;
				}

				// As long as the upload succeeded, remove this one from the queue
				String recordKey = offlineStmt.getAsString("_id");
				offlineQueue.delete(recordKey);
				++progress;
				publishProgress(progress);

				// Checking again after the delete stops promptly when cancellation arrived during
				// the post, with the finished record already removed.
				if (isCancelled()) {
					errorMessage = getString(R.string.upload_cancelled);
					break;
				}
				offlineCount = offlineQueue.getCount();
			}

			// The remaining count is read from the queue again so it reflects every deletion.
			offlineCount = offlineQueue.getCount();
			return offlineCount;
		}

		/**
		 * Runs instead of onPostExecute after cancel, receiving the result of doInBackground. A
		 * zero count goes back online when the config allows it; otherwise any message, the cancel
		 * notice included, shows as a toast. The label is reset here because it still reads stop.
		 */
		@Override
		protected void onCancelled(Integer offlineCount) {
			ChooseTransactionActivity.this.session.setOfflineCount(offlineCount);
			if (offlineCount == 0) {
				// If everything's uploaded, go back online if we can
				ReaderConfig transactionAllowances = TransactionSession.getInstance().getReaderConfig();
				if (transactionAllowances != null && transactionAllowances.CanBringReaderOnline == 1) {
					SharedPreferences prefs = ChooseTransactionActivity.this.app.getPreferences();
					prefs.edit().putString(TransactionSession.OFFLINE_PREF_KEY, "0").commit();
				}
			} else if (!errorMessage.equals("")) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}

			if (ChooseTransactionActivity.this.postOfflineButton != null) {
				ChooseTransactionActivity.this.postOfflineButton.setEnabled(false);
				ChooseTransactionActivity.this.postOfflineButton.setText(getString(R.string.lbl_postOfflines));
			}

			if (ChooseTransactionActivity.this.postOfflineBar != null) {
				ChooseTransactionActivity.this.postOfflineBar.setProgress(0);
			}

			if (ChooseTransactionActivity.this.postOfflineCircle != null) {
				ChooseTransactionActivity.this.postOfflineCircle.setVisibility(View.GONE);
			}

			ChooseTransactionActivity.this.offlineUploadTask = null;
			refreshOfflineControls();
		}

		/**
		 * Same cleanup as onCancelled. Clearing offlineUploadTask before refreshOfflineControls
		 * makes the button label read post again.
		 */
		@Override
		protected void onPostExecute(Integer offlineCount) {
			ChooseTransactionActivity.this.session.setOfflineCount(offlineCount);

			if (offlineCount == 0) {
				// If everything's uploaded, go back online if we can
				ReaderConfig transactionAllowances = TransactionSession.getInstance().getReaderConfig();
				if (transactionAllowances != null && transactionAllowances.CanBringReaderOnline == 1) {
					SharedPreferences prefs = ChooseTransactionActivity.this.app.getPreferences();
					prefs.edit().putString(TransactionSession.OFFLINE_PREF_KEY, "0").commit();
				}
			} else if (!errorMessage.equals("")) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}

			if (ChooseTransactionActivity.this.postOfflineButton != null) {
				ChooseTransactionActivity.this.postOfflineButton.setEnabled(false);
			}

			if (ChooseTransactionActivity.this.postOfflineBar != null) {
				ChooseTransactionActivity.this.postOfflineBar.setProgress(0);
			}

			if (ChooseTransactionActivity.this.postOfflineCircle != null) {
				ChooseTransactionActivity.this.postOfflineCircle.setVisibility(View.GONE);
			}

			ChooseTransactionActivity.this.offlineUploadTask = null;
			refreshOfflineControls();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			showUploadProgress(progress[0], total);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (ChooseTransactionActivity.this.postOfflineButton != null) {
				ChooseTransactionActivity.this.postOfflineButton.setText(getString(R.string.lbl_postOfflinesStop));
			}
			total = ChooseTransactionActivity.this.offlineQueue.getCount();
			showUploadProgress(0, total);
		}
	}

	/**
	 * Started on every resume so the offline controls match the queue's current size.
	 */
	private class RefreshCountTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(java.lang.Void... voids) {
			// Counted off the UI thread. The offline count is updated before the refresh so the
			// controls reflect it.
			return ChooseTransactionActivity.this.offlineQueue.getCount();
		}

		@Override
		protected void onPostExecute(Integer offlineCount) {
			ChooseTransactionActivity.this.session.setOfflineCount(offlineCount);
			refreshOfflineControls();
		}
	}

	/**
	 * One listener per tab, each bound to the kind that its tab selects.
	 */
	private class TransactionTabListener implements ActionBar.TabListener {
		private EntryKind transactionType;
		public TransactionTabListener(EntryKind t) {
			this.transactionType = t;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction txn) {

		}

		/**
		 * The first selected tab creates the retained fragment and adds it through the supplied
		 * transaction; later selections reuse it and only change the type.
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction txn) {
			if (transactionFragment == null) {
				// Insert the Fragment into the Activity through the Fragment Manager
				String fragName = ChooseTransactionFragment.class.getName();
				transactionFragment = (ChooseTransactionFragment) Fragment.instantiate(ChooseTransactionActivity.this, fragName, null);
				transactionFragment.setRetainInstance(true);
				txn.replace(android.R.id.content, transactionFragment, CARD_READER_FRAGMENT_TAG);
			}

			// The transaction type has been changed by switching tabs
			selectTransactionType(transactionType);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction txn) {

		}
	}
}
