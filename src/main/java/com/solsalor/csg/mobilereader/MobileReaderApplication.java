/*
 * Holds process-wide services for the reader app. On start it gives the shared transaction session
 * a stored device id, and tracks the installed version in preferences to refresh the bundled ID
 * TECH config file. It also loads three sound effects and an icon font, and binds the location
 * service. A process lifecycle observer calls onForegrounded and onBackgrounded, which trade the
 * music and notification stream levels between in-app and outside values and start or stop
 * location tracking. Location fixes flow from the bound service through LocationServiceConnection
 * into the session, which loses a fix once updates stop arriving. Sounds play on one worker
 * thread, and patron photos load over signed requests through a one-entry cache.
 */
package com.solsalor.csg.mobilereader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.reader.model.OAuthClient;
import app.reader.model.TransactionSession;
import app.reader.model.Version;

import com.solsalor.csg.idtech.IdTechService;
import com.solsalor.csg.nfc.ExternalNfcReadActivity;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class MobileReaderApplication extends Application implements ExternalNfcReadActivity.Host {
	/**
	 * The process-wide session: onCreate initialises it, and the location connection writes fixes
	 * into it.
	 */
	final TransactionSession appState = TransactionSession.getInstance();
	
	public static int dndPromptsShown = 0;
	
	/**
	 * A single worker thread, so playSound tasks run one at a time in arrival order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private String deviceName;
	private Typeface iconFont;
	private AudioManager audioManager;
	private SoundPool soundPool;
	
	// Reference to the background service which handles receiving location updates.
	LocationService locationService;
	
	/**
	 * foregroundMusicVolume holds the music level found when the app comes forward and is put back
	 * when it leaves; backgroundMusicVolume holds the level in use when the app left and is put
	 * back when it returns; savedNotificationVolume is the notification level found on
	 * foregrounding and restored on backgrounding.
	 */
	private int foregroundMusicVolume;
	private int savedNotificationVolume;
	private int backgroundMusicVolume;
	private int notificationVolume;
	/**
	 * Whether location updates are wanted; it is kept even while the service is unbound, so
	 * onServiceConnected can start updates requested before the bind finished.
	 */
	boolean locationActive;
	// The started screen of this app, set and cleared by MobileReaderBaseActivity; the NFC prompt
	// needs a screen's window.
	Activity startedActivity;
	
	/**
	 * A one-entry photo cache keyed by id and size, written from the AsyncTask worker in
	 * loadPhoto.
	 */
	private int cachedPhotoId, cachedPhotoSize;
	private Bitmap cachedPhoto;
	
	/**
	 * Null until initOAuthClient runs with phone state permission; loadPhoto reads this field
	 * directly rather than through getOAuthClient.
	 */
	private OAuthClient oauthClient;
	
	/**
	 * Sound effects whose pool ids are assigned in onCreate; getSoundId returns 0 until then.
	 */
	public enum SoundEffect {
		Succeeded, Failed, GoodRead;
		
		private int soundId;
		
		public int getSoundId() { return soundId; }
		
		public void setSoundId(int soundId) { this.soundId = soundId; }
	}
	
	/**
	 * Runs on each process ON_STOP: stops location updates, returns the streams to their outside
	 * levels and releases audio focus.
	 */
	private void onBackgrounded() {
		stopLocationTracking();
		
		// For example, if music was at 5 when the app came forward and the user raised it to 9 in
		// the app, 9 is kept here and the stream goes back to 5.
		backgroundMusicVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
		if (backgroundMusicVolume != foregroundMusicVolume) {
			getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, foregroundMusicVolume, 0);
		}
		
		notificationVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (notificationVolume != savedNotificationVolume) {
			// Moving a stream to or from zero can switch Do Not Disturb. From Marshmallow on that
			// switch needs notification policy access, so there it is only attempted when access
			// is granted.
			boolean okToRestoreVolume = (notificationVolume != 0 && savedNotificationVolume != 0)
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
			
			// "Do Not Disturb" requires additional permission on Marshmallow and up.
			if (!okToRestoreVolume && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager notificationManager =
						(NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
				// A missing NotificationManager counts as access granted.
				okToRestoreVolume |=
						notificationManager == null || notificationManager.isNotificationPolicyAccessGranted();
			}
			
			if (okToRestoreVolume) {
				getAudioManager().setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
			}
		}
		
		// Releases any focus playSound may still hold, using the same null listener.
		getAudioManager().abandonAudioFocus(null);
	}
	
	/**
	 * Runs on first install: the NFC preference starts as whether the device has NFC switched on
	 * now, and the awake preference starts off; commit writes synchronously before the config
	 * copy.
	 */
	private void resetNfcPreferences() {
		boolean canUseNfc = hasNfc() && isNfcEnabled();
		SharedPreferences sp = getPreferences();
		sp.edit()
				.putBoolean(getString(R.string.pref_nfc), canUseNfc)
				.putBoolean(getString(R.string.pref_awake), false)
				.commit();
		
		copyIdTechConfig();
	}
	
	/**
	 * The bind completes asynchronously, so locationService stays null until
	 * LocationServiceConnection stores it.
	 */
	private void bindLocationService() {
		Intent locationServiceIntent = new Intent(this, LocationService.class);
		bindService(locationServiceIntent, new LocationServiceConnection(this), Context.BIND_AUTO_CREATE);
	}
	
	private void onVersionChanged(Version oldVersion) {
		// Refresh the bundled ID TECH configuration after an update.
		copyIdTechConfig();
	}
	
	/**
	 * Replaces the private file named by IdTechService.CONFIG_FILE_NAME with the raw resource,
	 * deleting any previous copy and then streaming 1 KB at a time.
	 */
	private void copyIdTechConfig() {
		try {
			InputStream in = getResources().openRawResource(R.raw.idtechconfig);
			String fileName = IdTechService.CONFIG_FILE_NAME;
			deleteFile(fileName);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		// Errors while copying the file are ignored.
		catch(IOException e) { }
	}
	
	/**
	 * Produces MODEL/RELEASE package/appVersion carrier/operator deviceid/hashPrefix for the OAuth
	 * client; the carrier is "unknown" when there is no TelephonyManager.
	 */
	private String buildUserAgent() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm != null ? tm.getNetworkOperatorName() : "unknown";
		
		return String.format("%s/%s %s/%s carrier/%s deviceid/%s",
				Build.MODEL, Build.VERSION.RELEASE, getPackageName(), getAppVersion().toString(), carrier, appState.getHashPrefix());
	}
	
	protected void onForegrounded() {
		foregroundMusicVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
		// For example, coming forward at level 5 with 9 left from the last visit records 5 and
		// sets the stream to 9.
		if (foregroundMusicVolume != backgroundMusicVolume) {
			getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, backgroundMusicVolume, 0);
		}
		
		savedNotificationVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// A level already at zero needs no muting and is later restored as zero.
		if (savedNotificationVolume != 0) {
			boolean okToMuteNotifications = true;
			// From Marshmallow, muting can switch on Do Not Disturb, so it is skipped without
			// policy access; a null manager does not block it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager notificationManager =
						(NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
				if (notificationManager != null &&
						!notificationManager.isNotificationPolicyAccessGranted()) {
					okToMuteNotifications = false;
				}
			}
			
			if (okToMuteNotifications) {
				getAudioManager().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
			}
		}
		
		// Location tracking and the NFC prompt are handled only with fine location permission; the
		// prompt also needs startedActivity, which may be null.
		if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			updateLocationSetting();
			showNfcDisabledDialog(startedActivity);
		}
	}
	
	/**
	 * The device id goes into the session before the OAuth client can read it for its user agent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appState.init(this);
		appState.setHashPrefix(getOrCreateDeviceId());
		
		Version curVersion = getAppVersion();
		SharedPreferences sp = getPreferences();
		// First install is detected by a missing pref_version; on later launches the stored string
		// is compared with the installed version, and the config is recopied when they differ.
		boolean firstInstall = sp.getString("pref_version", null) == null;
		if (firstInstall) {
			resetNfcPreferences();
			sp.edit().putString("pref_version", curVersion.toString()).commit();
		}
		else {
			Version lastVersion = new Version(sp.getString("pref_version", null));
			if (!curVersion.equals(lastVersion)) {
				onVersionChanged(lastVersion);
				sp.edit().putString("pref_version", curVersion.toString()).commit();
			}
		}
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		//noinspection deprecation
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		//noinspection deprecation
		SoundEffect.Succeeded.setSoundId(soundPool.load(this, R.raw.transaction_success, 0));
		//noinspection deprecation
		SoundEffect.Failed.setSoundId(soundPool.load(this, R.raw.transaction_fail, 0));
		//noinspection deprecation
		SoundEffect.GoodRead.setSoundId(soundPool.load(this, R.raw.read_good, 0));
		iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		
		bindLocationService();
		
		oauthClient = null;
		
		// The process lifecycle gives one ON_START/ON_STOP pair for the whole app, not one per
		// screen.
		ProcessLifecycleOwner.get()
				.getLifecycle()
				.addObserver(new LifecycleObserver() {
					@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
					void onMoveToBackground() {
						onBackgrounded();
					}
					
					@OnLifecycleEvent(Lifecycle.Event.ON_START)
					void onMoveToForeground() {
						onForegrounded();
					}
				});
	}
	
	public boolean hasNfc() {
		PackageManager pm = getPackageManager();
		return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC);
	}
	
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	public AudioManager getAudioManager() { return audioManager; }
	
	/**
	 * Throws IllegalArgumentException when the package manager is absent or the package lookup
	 * fails; onCreate and buildUserAgent do not catch it.
	 */
	public Version getAppVersion() {
		try {
			PackageManager pm = getPackageManager();
			if (pm != null) {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				return new Version(info.versionName);
			}
		}
		catch(PackageManager.NameNotFoundException e) { }
		throw new IllegalArgumentException("issue with version number string");
	}
	
	/**
	 * Creates a random UUID on the first call and persists it, so later launches return the same
	 * id until preferences are cleared.
	 */
	public String getOrCreateDeviceId() {
		SharedPreferences sp = getPreferences();
		String deviceId = sp.getString(TransactionSession.DEVICE_ID_KEY, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			sp.edit().putString(TransactionSession.DEVICE_ID_KEY, deviceId).commit();
		}
		
		return deviceId;
	}
	
	/**
	 * Part of ExternalNfcReadActivity.Host; getNextActivity sends that NFC flow on to
	 * ChooseTransactionActivity.
	 */
	@Override
	public void setDeviceName(String name) {
		deviceName = name;
	}
	
	@Override
	public Class<? extends Activity> getNextActivity() {
		return ChooseTransactionActivity.class;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public Typeface getIconFont() { return iconFont; }
	
	/**
	 * This method can return null.
	 */
	public OAuthClient getOAuthClient() {
		// Each call retries while the phone state permission is missing, so the client appears
		// once the permission has been granted.
		if (oauthClient == null) {
			initOAuthClient();
		}
		return oauthClient;
	}
	
	/**
	 * Creates the OAuth client, but only once the phone state permission has been granted.
	 */
	public void initOAuthClient() {
		if (PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			oauthClient = new OAuthClient(this, buildUserAgent());
		}
	}
	
	/**
	 * Returns whether the device has an NFC adapter that is currently enabled.
	 */
	public boolean isNfcEnabled() {
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		if (nfcManager == null) { return false; }
		NfcAdapter adapter = nfcManager.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
	
	protected void updateLocationSetting() {
		// Tracking follows Utils.canProceed on the session's current reader config.
		boolean enable = Utils.canProceed(TransactionSession.getInstance().getReaderConfig());
		setLocationTracking(enable);
	}
	
	/**
	 * Enabling twice does nothing more. If the service is not bound yet, only the flag is set and
	 * onServiceConnected starts the updates; disabling always stops updates when bound.
	 */
	public void setLocationTracking(boolean enable) {
		if (enable) {
			if (locationActive) { return; }
			if (locationService != null) {
				locationService.startUpdates();
			}
			locationActive = true;
		}
		else {
			if (locationService != null) {
				locationService.stopUpdates();
			}
			
			locationActive = false;
		}
	}
	
	public void stopLocationTracking() {
		if (locationService != null) {
			locationService.stopUpdates();
		}
		
		locationActive = false;
	}
	
	protected void showNfcDisabledDialog(final Activity activity) {
		final SharedPreferences sp = getPreferences();
		final String key = getString(R.string.pref_nfc);
		boolean nfcRequested = sp.getBoolean(key, false);
		// Shown on the given screen, when there is one, only when the NFC preference is on but NFC
		// is missing or turned off. Cancel turns the preference off so the prompt is not shown
		// again.
		if (activity != null && nfcRequested && (!hasNfc() || !isNfcEnabled())) {
			new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
					.setMessage(getString(R.string.nfc_disabled_message))
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							activity.startActivity(intent);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sp.edit().putBoolean(key, false).commit();
						}
					})
					.show();
		}
	}
	
	/**
	 * Blocks the caller for up to three seconds while the worker plays the sound; invokeAll
	 * cancels the task if it is still running then, and an interrupt simply returns.
	 */
	public void playSound(final SoundEffect effect) {
		//noinspection Anonymous2MethodRef
		Callable<Void> cb = new Callable<Void>() {
			//noinspection deprecation
			@Override
			public Void call() {
				getAudioManager().requestAudioFocus(null, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				
				float streamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Plays at the music stream's share of its maximum; for example, level 6 of 15
				// gives 0.4 on both channels.
				float volume = streamVolume / maxVolume;
				soundPool.play(effect.getSoundId(), volume, volume, 1, 0, 1.f);
				
				getAudioManager().abandonAudioFocus(null);
				return null;
			}
		};
		
		try {
			executor.invokeAll(Collections.singleton(cb), 3, TimeUnit.SECONDS);
		}
		catch(InterruptedException e) {
		}
	}
	
	public interface PhotoCallback {
		void onPhotoLoaded(Bitmap b);
	}
	
	/**
	 * Delivers a bitmap to callback: null at once when the offline preference is "1", the cached
	 * bitmap at once on a cache hit, and otherwise a signed download on an AsyncTask whose result
	 * arrives on the main thread. Any exception yields null, and then the callback is never
	 * called.
	 */
	public void loadPhoto(final Activity activity, final int photoId, final int size, final PhotoCallback callback) {
		boolean offline = getPreferences().getString(TransactionSession.OFFLINE_PREF_KEY, "0").equals("1");
		if (offline) {
			callback.onPhotoLoaded(null);
			return;
		}
		
		if (photoId == cachedPhotoId && size == cachedPhotoSize) {
			callback.onPhotoLoaded(cachedPhoto);
			return;
		}
		
		//noinspection Anonymous2MethodRef
		new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... nothing) {
				String url = oauthClient.getBaseUrl() + "/common/photo_download.php";
				
				String sizeStr = Integer.toString(size);
				OAuthRequest request = new OAuthRequest(Verb.GET, url);
				// Width and height are both size, so a size-by-size image is requested.
				request.addQuerystringParameter("pid", Integer.toString(photoId));
				request.addQuerystringParameter("w", sizeStr);
				request.addQuerystringParameter("h", sizeStr);
				request.addQuerystringParameter("a", "3");
				
				try {
					byte[] bytes = Utils.readBytes(oauthClient.executeSigned(activity, request).getStream());
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions so inSampleSize can shrink the
					// real decode toward size; RGB_565 uses two bytes per pixel.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					options.inSampleSize = Utils.calculateInSampleSize(options, size, size);
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					
					Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
					// The cache is filled on the worker thread.
					cachedPhoto = bmp;
					cachedPhotoId = photoId;
					cachedPhotoSize = size;
					return bmp;
				}
				catch(Exception e) {
					return null;
				}
			}
			
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Bitmap bmp) {
				if (bmp != null && callback != null) {
					callback.onPhotoLoaded(bmp);
				}
			}
		}.execute();
	}
	
	public void loadDefaultPhoto(Activity activity, int patronId, PhotoCallback callback) {
		// The patron id serves as the photo id, at 600 pixels.
		loadPhoto(activity, patronId, 600, callback);
	}
	
	@SuppressWarnings("deprecation")
	public void setViewBackgroundBitmap(View view, int resid) {
		// Decodes resid at full scale into RGB_565. When the view already has a bitmap background,
		// inBitmap asks the decoder to reuse that bitmap's memory, which needs inMutable.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inMutable = true;
		options.inSampleSize = 1;
		Drawable d = view.getBackground();
		if (d != null && d instanceof BitmapDrawable) {
			options.inBitmap = ((BitmapDrawable) d).getBitmap();
		}
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid, options);
		// setBackground exists only from Jelly Bean on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
		}
		else {
			view.setBackground(new BitmapDrawable(getResources(), bmp));
		}
	}
	
	/**
	 * Connects to the location service and forwards its location updates to the application state.
	 */
	static class LocationServiceConnection implements ServiceConnection {
		/**
		 * The owning application, whose locationService, locationActive and session this
		 * connection reads and writes.
		 */
		final MobileReaderApplication application;
		/**
		 * A Handler on the thread that built the connection, which is onCreate's; the single
		 * clearLocationRunnable instance is reused so removeCallbacks can find it.
		 */
		Handler handler;
		Runnable clearLocationRunnable;
		
		LocationServiceConnection(MobileReaderApplication application) {
			this.application = application;
			handler = new Handler();
			clearLocationRunnable = new ClearLocationTask(this);
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Gives the service to the application and routes its fixes to LocationUpdateListener;
			// updates requested before the bind completed start here.
			application.locationService = ((LocationService.LocalBinder)service).getService();
			application.locationService.setLocationCallback(new LocationUpdateListener(this));
			if (application.locationActive) {
				application.locationService.startUpdates();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Drops the service and the last fix; setLocationTracking then only toggles the flag
			// until a new connection arrives.
			application.locationService = null;
			application.appState.setLocation(null);
		}
		
		/**
		 * Simply sets the location to null to signal we haven't received a location update in some time.
		 */
		static class ClearLocationTask implements Runnable {
			final LocationServiceConnection connection;
			
			ClearLocationTask(LocationServiceConnection connection) {
				this.connection = connection;
			}
			
			@Override
			public void run() {
				connection.application.appState.setLocation(null);
			}
		}
		
		static class LocationUpdateListener implements LocationService.LocationCallback {
			final LocationServiceConnection connection;
			
			LocationUpdateListener(LocationServiceConnection connection) {
				this.connection = connection;
			}
			
			/**
			 * Stores the received location.
			 * <p>
			 * In addition, posts a delayed Runnable that clears the location
			 * if no further update arrives within 2.5 update intervals.
			 * </p>
			 */
			@Override
			public void onLocation(Location location) {
				connection.application.appState.setLocation(location);
				connection.handler.removeCallbacks(connection.clearLocationRunnable);
				// For example, a 10000 ms interval gives a 25000 ms delay. Removing the pending
				// clear first keeps only one scheduled, so steady fixes keep the location set.
				double intervalMillis = connection.application.locationService.getUpdateIntervalMillis();
				long clearDelayMillis = Math.round(intervalMillis * 2.5);
				connection.handler.postDelayed(connection.clearLocationRunnable, clearDelayMillis);
			}
		}
	}
}
