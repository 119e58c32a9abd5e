/*
 * Runs an OAuth 1 sign-in against a server URL passed in the launching intent, shows the server's
 * authorization page in a WebView, and reports the outcome to the caller as an activity result.
 * onCreate trims the URL, drops one trailing slash and adds a scheme when none was typed, which
 * also arms a single scheme fallback. startConnection then sets the client's base URL and requests
 * the phone-state permission, and the request token is fetched on a background task only once that
 * permission is granted. The WebView client arms a load timeout on each page start and hands one
 * custom URL scheme to another app. When the callback URL is reached, it trades the verifier for
 * an access token and returns RESULT_OK with the server URL.
 */
package com.solsalor.csg.mobilereader;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.reader.model.OAuthClient;

import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.model.OAuth1RequestToken;

import java.net.UnknownHostException;

public class AuthenticateActivity extends MobileReaderBaseActivity {

    public static final String SESSION_TAG = "FBD96250";
    /**
     * Converted to milliseconds when posted, so the timeout fires 45 * 1000 = 45000 ms after the
     * latest page start that has not finished.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 45;
    public static final String EXTRA_URL = "url";
    private WebView webView;
    private String url;
    /**
     * Result code set by finishWithError together with an EXTRA_FAILURE_MESSAGE extra, so callers
     * can tell it apart from RESULT_OK.
     */
    public static final int RESULT_FAILURE = 500;
    public static final String EXTRA_FAILURE_MESSAGE = "failureMessage";
    private OAuthClient oauthClient;
    /**
     * True only while an attempt built from a scheme-less URL may still be retried once; a failure
     * or a received request token clears it.
     */
    private boolean httpFallback;

    /**
     * Throws when the url extra is absent, so onCreate can read the extra later without a null
     * check.
     */
    private void checkIntentExtras() {
        Intent intent = getIntent();
        if (intent == null || intent.getStringExtra(EXTRA_URL) == null) {
            String message = String.format("missing intent extra. required params: %s", EXTRA_URL);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Also called from the access-token background task, so finish is posted to the UI thread,
     * while setResult runs on whichever thread calls this.
     */
    private void finishWithError(String message) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_FAILURE_MESSAGE, message);
        setResult(RESULT_FAILURE, intent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void fetchRequestToken() {
        new AsyncTask<Void, Void, OAuth1RequestToken>() {

            // Holds the failure instead of throwing, so onPostExecute on the UI thread can choose
            // the message.
            private Exception error;

            @Override
            protected OAuth1RequestToken doInBackground(Void... params) {
                OAuth1RequestToken token = null;
                try {
                    token = oauthClient.fetchRequestToken();
                } catch (Exception e) {
                    error = e;
                }
                return token;
            }

            @Override
            protected void onPostExecute(OAuth1RequestToken requestToken) {
                // Errors are handled before the token. With fallback armed, any error retries once
                // with the other scheme. Otherwise UnknownHostException gives the network message,
                // OAuthException gives the compatibility message, and any other exception passes
                // on its own message.
                if (error != null) {
                    if (httpFallback) {
                        httpFallback = false; // don't retry indefinitely
                        // Goes through startConnection again, so the base URL is reset and the
                        // permission step is repeated before the second fetch.
                        startConnection(Utils.applyScheme(url, false));
                        return;
                    } else if (error instanceof UnknownHostException) {
                        finishWithError("Could not connect. Check the server URL and your network connection.");
                    } else if (error instanceof OAuthException) {
                        finishWithError("That server does not seem to be compatible with Mobile Reader. Check the server URL.");
                    } else {
                        finishWithError(error.getMessage());
                    }
                    return;
                }
                if (requestToken != null) {
                    // A received token ends the chance to fall back, so a later error cannot
                    // switch scheme.
                    httpFallback = false;
                    // This local shadows the field, which keeps the server base URL that is
                    // returned on success.
                    String url = oauthClient.buildAuthorizationUrl(requestToken);
                    webView.loadUrl(url);
                } else {
                    finishWithError("Authorization URL is null.");
                }
            }
        }.execute();
    }

    private void setupWebView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        // The handler is created on the first page start and reused after that, so onPageFinished
        // relies on a start having come first.
        webView.setWebViewClient(new WebViewClient() {

            private Handler handler;
            private Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    showTimeoutMessage();
                    finishWithError("Connection timed out.");
                }
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                handler.removeCallbacks(timeoutRunnable);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any pending timeout is removed before a new one is posted, so at most one is
                // queued at a time.
                if (handler == null) {
                    handler = new Handler();
                } else {
                    handler.removeCallbacks(timeoutRunnable);
                }
                handler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT_SECONDS * 1000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String requestUrl) {
                // Returning true here keeps the WebView from loading the URL itself.
                Uri requestUri = Uri.parse(requestUrl);
                String scheme = requestUri.getScheme();
                if (scheme.equals("duo")) {
                    // Trying to log into Duo Mobile for authentication
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(requestUrl));
                    // When no installed app handles the scheme, a store page for the handling app
                    // is opened instead; the flag starts it in a new task.
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.duosecurity.duomobile"));
                    }
                    startActivity(intent);
                    return true;
                } else if (requestUrl.startsWith(OAuthClient.CALLBACK_URL)) {
                    // The token exchange is a network call, so it runs off the UI thread. The
                    // verifier comes from the oauth_verifier query parameter of the callback URL.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            String oauthVerifier = Uri.parse(requestUrl).getQueryParameter("oauth_verifier");
                            try {
                                oauthClient.fetchAccessToken(oauthVerifier);
                                Intent data = new Intent();
                                data.putExtra(AuthenticateActivity.EXTRA_URL, url);
                                // On an exception, finishWithError replaces this with
                                // RESULT_FAILURE and a message. onPostExecute finishes the
                                // activity in both cases.
                                setResult(AuthenticateActivity.RESULT_OK, data);
                            } catch (Exception e) {
                                finishWithError(e.getMessage());
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            finish();
                        }
                    }.execute();
                    // The callback URL is consumed here and is never loaded in the WebView.
                    return true;
                }
                // not loading a URL of interest to WebViews in this activity, continuing with WebView default handling
                return false;
            }
        });
    }

    private void showTimeoutMessage() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.connection_timeout, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Used for both the first attempt and the fallback. Fetching only starts from
     * onPermissionGranted, so nothing happens until the permission result arrives.
     */
    private void startConnection(String url) {
        this.url = url;
        oauthClient.setBaseUrl(url);
        requestPermission(Manifest.permission.READ_PHONE_STATE, ErrorDialogs.PermissionPopup.AUTHENTICATE_ACTIVITY_TRY_CONNECT_ACTIVITY_RESULT.getId());
    }

    @Override
    protected void handlePermissionDenied(int requestCode) {
        super.handlePermissionDenied(requestCode);
        // Only this request code shows the denial dialog, and no token fetch is started
        // afterwards.
        if (ErrorDialogs.PermissionPopup.AUTHENTICATE_ACTIVITY_TRY_CONNECT_ACTIVITY_RESULT.getId() == requestCode) {
            ErrorDialogs.showDeniedDialog(this, this, requestCode);
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == ErrorDialogs.PermissionPopup.AUTHENTICATE_ACTIVITY_TRY_CONNECT_ACTIVITY_RESULT.getId()) {
            fetchRequestToken();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        checkIntentExtras();

        setupWebView();
        setContentView(webView);

        // Display the progress bar
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        // Keep the progress bar updated as the URL loads:
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // update the progress indicator
                setProgress(progress * 100);
            }
        });

        MobileReaderApplication app = (MobileReaderApplication) getApplication();
        // This is non-null because checkIntentExtras would otherwise have thrown. For example, "
        // host.example/ " becomes "host.example", and only one trailing slash is removed.
        url = getIntent().getStringExtra(EXTRA_URL).trim();
        if (url.endsWith("/")) {
            // remove trailing slash if typed accidentally
            url = url.substring(0, url.length() - 1);
        }

        oauthClient = app.getOAuthClient();
        String fullUrl;
        // A value such as "host.example" has neither prefix, so it gets the first scheme and the
        // fallback is armed.
        if (url.startsWith(Utils.HTTP_PREFIX) || url.startsWith(Utils.HTTPS_PREFIX)) {
            fullUrl = url;
        } else {
            // prepend https scheme. if request fails, an address formed with
            // http will be tried
            httpFallback = true;
            fullUrl = Utils.applyScheme(url, true);
        }
        startConnection(fullUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation is reported to the caller as RESULT_FAILURE with a cancellation
                // message rather than as a plain cancel.
                finishWithError("Authentication cancelled.");
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
