/*
 * Runs an OAuth 1.0a client against a server whose base URL is kept in private preferences, and
 * signs and posts form requests to it. The constructor builds one scribejava service over an
 * OkHttp client with 45-second timeouts and a fixed User-Agent. It also assembles and decrypts the
 * consumer key and secret from string parts spread across the app, and restores an access token
 * saved in encrypted form. Authorization runs in this order: setBaseUrl if none is stored,
 * fetchRequestToken, buildAuthorizationUrl for the user, then fetchAccessToken with the code the
 * server returns, which saves the token. After that, postParameters and executeSigned sign each
 * request with the current access token.
 */
package app.reader.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsalor.csg.mobilereader.AuthenticateActivity;
import com.solsalor.csg.mobilereader.CardReadActivity;
import com.solsalor.csg.mobilereader.ChooseTransactionActivity;
import com.solsalor.csg.mobilereader.CommentActivity;
import com.solsalor.csg.mobilereader.LocationService;
import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.MobileReaderBaseActivity;
import com.solsalor.csg.mobilereader.OfflineQueue;
import com.solsalor.csg.mobilereader.PermissionHelper;
import com.solsalor.csg.mobilereader.ReaderException;
import com.solsalor.csg.mobilereader.ServerException;
import com.solsalor.csg.mobilereader.SettingsActivity;
import com.solsalor.csg.mobilereader.SplashActivity;
import com.solsalor.csg.mobilereader.SquareFrameLayout;
import com.solsalor.csg.mobilereader.TlsSocketFactory;
import com.solsalor.csg.mobilereader.TransactionTask;
import com.solsalor.csg.mobilereader.Utils;
import com.solsalor.csg.mobilereader.fragments.AutoconfigDialogFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.ParameterList;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClientConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.screens.BackgroundFragment;
import app.screens.PaymentFragment;
import app.screens.VerificationFragment;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OAuthClient {
    /**
     * Each is one eight-character piece of the concatenations in buildApiKey and buildApiSecret.
     */
    public static final String CONSUMER_KEY = "5DDCE248",
                                CONSUMER_SECRET_PART = "15389A3B",
                                SIGNING_KEY_PART = "0F987BED",
                                SECRET_PART = "CAB1BED2";

    private static final int TIMEOUT_SECONDS = 45;

    /**
     * Changing any of these names leaves the values already stored under the old names unread.
     */
    private static final String PREFS_NAME = "prefs_oauth",
                                TOKEN_PREF_KEY = "y",
                                TOKEN_SECRET_PREF_KEY = "x",
                                BASE_URL_PREF_KEY = "z";

    /**
     * Shared by both token passphrases. Each passphrase joins this seed with a different fixed
     * string, and load and save must join them identically or stored tokens stop decrypting.
     */
    private static final String SECRET_SEED = "8x2hexPghaaInpqj11c69fp2gRHx5k";

    /**
     * Used as the passphrase when decrypting the assembled consumer key and secret.
     */
    private static final String VERSION_PREFIX = "Version number:";

    public static final String CALLBACK_URL = "authenticateactivity://oauth",
            DEVICE_ID_PARAM = "deviceid",
            CALLBACK_PARAM = "oauth_callback",
            ACTION_PARAM = "action",
            ACTION_REVOKE = "revoke",
            FETCH_PATH = "/common/paymentapp_fetch.php";

    /**
     * Unchecked because it extends NullPointerException, so fetchRequestToken does not declare it.
     */
    private class MissingTokenException extends NullPointerException { }
    /**
     * Checked; fetchAccessToken wraps network and execution failures in it.
     */
    private class OAuthTokenException extends Exception { }

    /**
     * Sets the User-Agent header on every outgoing request, replacing any value already present.
     */
    private class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        private UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            return chain.proceed(chain.request()
                                .newBuilder()
                                .header("User-Agent", userAgent)
                                .build());
        }
    }

    /**
     * Built once in the constructor; its OAuthEndpoints instance holds the base URL that
     * setBaseUrl changes.
     */
    private OAuth10aService service;
    /**
     * Set by fetchRequestToken and required by fetchAccessToken.
     */
    private OAuth1RequestToken requestToken;
    /**
     * Null until a token is restored from preferences or fetched, and set back to null by
     * revokeAccess.
     */
    private OAuth1AccessToken accessToken;
    private final MobileReaderApplication application;

    public OAuthClient(MobileReaderApplication application, String userAgent) {
        this.application = application;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                           .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                           .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                           .addInterceptor(new UserAgentInterceptor(userAgent));

        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null before any setBaseUrl. In that case the endpoints have no URLs and
        // fetchRequestToken refuses to run.
        String baseUrl = prefs.getString(BASE_URL_PREF_KEY, null);

        service = new ServiceBuilder(buildApiKey())
                            .httpClientConfig(new OkHttpHttpClientConfig(httpClientBuilder))
                            .apiSecret(buildApiSecret())
                            .callback(CALLBACK_URL)
                            .build(new OAuthEndpoints(baseUrl));

        String token = loadTokenKey();
        String tokenSecret = loadTokenSecret();
        // A stored value that fails to decrypt comes back as "" rather than null, so a token is
        // still built from it.
        if (token != null && tokenSecret != null) {
            accessToken = new OAuth1AccessToken(token, tokenSecret);
        }
    }

    private String loadTokenKey() {
        String encryptedTokenKey = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                    .getString(TOKEN_PREF_KEY, null);

        if (encryptedTokenKey == null) {
            return null;
        }

        // Must match tokenSeed in fetchAccessToken.
        String seed = SECRET_SEED + "W2BdJTtyhlxAHjOm";
        return CipherUtil.decryptAes(seed, encryptedTokenKey);
    }

    private String loadTokenSecret() {
        String encryptedTokenSecret = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                    .getString(TOKEN_SECRET_PREF_KEY, null);

        if (encryptedTokenSecret == null) {
            return null;
        }

        // Must match tokenSecretSeed in fetchAccessToken.
        String seed = "W2ArGIqcecde6HuJ6NX1AmLqZHLb44zM" + SECRET_SEED;
        return CipherUtil.decryptAes(seed, encryptedTokenSecret);
    }

    // assembles the consumer key from its scattered parts and decrypts it
    private String buildApiKey() {
        String apiKey = CipherUtil.scrambleText(PaymentFragment.PAYMENT_KEY)
                      + Version.tag
                      + MobileReaderBaseActivity.buildTag
                      + TransactionTask.REQUEST_TAG
                      + CipherUtil.scrambleText(Utils.CODE)
                      + SplashActivity.SPLASH_CONST
                      + CONSUMER_KEY
                      + EntryKind.tag
                      + AuthenticateActivity.SESSION_TAG
                      + CipherUtil.scrambleText(CipherUtil.KEY_SALT)
                      + OAuthEndpoints.API_KEY
                      + AutoconfigDialogFragment.KEY_PART
                      + CONSUMER_SECRET_PART;

        // Undoes scrambleText on windows 0–8, 32–40 and 72–80, where the three scrambled parts sit
        // when every part is eight characters long. Everything from index 96 on is dropped. A
        // concatenation shorter than 96 characters throws StringIndexOutOfBoundsException.
        apiKey = CipherUtil.unscrambleText(apiKey.substring(0, 8))
               + apiKey.substring(8, 32)
               + CipherUtil.unscrambleText(apiKey.substring(32, 40))
               + apiKey.substring(40, 72)
               + CipherUtil.unscrambleText(apiKey.substring(72, 80))
               + apiKey.substring(80, 96);

        // The 96 hex characters are 48 bytes of ciphertext. A failed decryption makes the key "".
        apiKey = CipherUtil.decryptAes(VERSION_PREFIX, apiKey);
        return apiKey;
    }

    // assembles the consumer secret from its scattered parts and decrypts it
    private String buildApiSecret() {
        String secret = PermissionHelper.HELPER_ID
                      + SquareFrameLayout.SQUARE_CONST
                      + ReaderException.CODE
                      + TlsSocketFactory.ENCODED_CODE
                      + SettingsActivity.TOKEN_CONST
                      + OfflineQueue.KEY_PART
                      + SIGNING_KEY_PART
                      + ChooseTransactionActivity.KEY_MARKER
                      + CardReadActivity.buildId
                      + LocationService.SERVICE_TAG
                      + CommentActivity.COMMENT_TAG
                      + VerificationFragment.TOKEN
                      + BackgroundFragment.CODE_KEY
                      + SECRET_PART;

        // Takes characters 0–48 and 56–104 of the decoded text, skipping the eight in between, to
        // give 96 hex characters. Decoded text shorter than 104 characters throws
        // StringIndexOutOfBoundsException.
        secret = CipherUtil.decryptAes(VERSION_PREFIX, CipherUtil.decodeText(secret).substring(0, 48) +
                                                       CipherUtil.decodeText(secret).substring(56, 104));
        return secret;
    }

    /**
     * Signs with the current access token and runs the request synchronously. A 401 opens
     * SettingsActivity with the auth extra set and finishes the calling activity. The response is
     * still returned, so callers see the 401 as well.
     */
    public Response executeSigned(Activity activity, OAuthRequest request) throws IOException, InterruptedException, ExecutionException  {
        service.signRequest(accessToken, request);
        Response response = service.execute(request);

        if (response.getCode() == 401) {
            Intent intent = new Intent(application, SettingsActivity.class);
            intent.putExtra(SettingsActivity.AUTH_EXTRA_KEY, true);
            activity.startActivity(intent);
            activity.finish();
        }

        return response;
    }

    /**
     * Adds the callback URL and the app's device id as query parameters to the server's authorize
     * URL; a null token yields null.
     */
    public String buildAuthorizationUrl(OAuth1RequestToken token) {
        if (token == null) {
            return null;
        }

        String authUrl = service.getAuthorizationUrl(token);
        ParameterList params = new ParameterList();
        params.add(CALLBACK_PARAM, service.getCallback());
        params.add(DEVICE_ID_PARAM, application.getOrCreateDeviceId());
        authUrl = params.appendTo(authUrl);
        return authUrl;
    }

    public String getBaseUrl() {
        return ((OAuthEndpoints)service.getApi()).getBaseUrl();
    }

    /**
     * Throws MissingTokenException when no base URL is set, since every endpoint would then be
     * null. Otherwise it stores the request token for fetchAccessToken.
     */
    public OAuth1RequestToken fetchRequestToken() throws IOException, InterruptedException, ExecutionException {
        if (getBaseUrl() == null) {
            throw new MissingTokenException();
        }

        requestToken = service.getRequestToken();

        return requestToken;
    }

    /**
     * Posts action=revoke, signed, to the fetch path. If the post throws, the token is kept.
     * Otherwise the in-memory token is cleared whatever the response code, and the encrypted
     * copies in preferences are not touched here.
     */
    public void revokeAccess(Activity activity) throws IOException, InterruptedException, ExecutionException {
        String fetchUrl = getBaseUrl() + FETCH_PATH;

        OAuthRequest request = new OAuthRequest(Verb.POST, fetchUrl);
        request.setCharset(Utils.ENCODING);
        request.addBodyParameter(ACTION_PARAM, ACTION_REVOKE);
        executeSigned(activity, request);

        accessToken = null;
    }

    /**
     * Exchanges the stored request token and the server's code for an access token. It then
     * encrypts the token and its secret under their fixed passphrases and commits both
     * synchronously, so the constructor can restore them later.
     */
    public void fetchAccessToken(String code) throws OAuthTokenException {
        if (requestToken == null) {
            accessToken = null;
            throw new IllegalArgumentException("token must not be null");
        }

        try {
            // On failure the previous access token stays in place, and OAuthTokenException is
            // thrown before anything is saved.
            accessToken = service.getAccessToken(requestToken, code);
        }
        catch(IOException | InterruptedException | ExecutionException e) {
            throw new OAuthTokenException();
        }

        String tokenSeed = SECRET_SEED + "W2BdJTtyhlxAHjOm";
        String tokenKey = CipherUtil.encryptAes(tokenSeed, accessToken.getToken());

        String tokenSecretSeed = "W2ArGIqcecde6HuJ6NX1AmLqZHLb44zM" + SECRET_SEED;
        String tokenSecret = CipherUtil.encryptAes(tokenSecretSeed, accessToken.getTokenSecret());

        SharedPreferences.Editor editor = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN_PREF_KEY, tokenKey);
        editor.putString(TOKEN_SECRET_PREF_KEY, tokenSecret);
        editor.commit();
    }

    /**
     * Strips one trailing slash, so a value ending in two slashes keeps one. It then updates the
     * live endpoints and persists the value for the next construction. A null argument throws
     * NullPointerException.
     */
    public void setBaseUrl(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        ((OAuthEndpoints)service.getApi()).setBaseUrl(baseUrl);

        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                   .edit()
                   .putString(BASE_URL_PREF_KEY, baseUrl)
                   .commit();
    }

    /**
     * Posts the map as form fields to the base URL plus path and returns the trimmed body.
     */
    public String postParameters(Activity activity, String path, HashMap<String, String> params) throws ReaderException, ServerException, IOException, InterruptedException, ExecutionException {
        OAuthRequest request = new OAuthRequest(Verb.POST, getBaseUrl() + path);
        request.setCharset(Utils.ENCODING);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            request.addBodyParameter(entry.getKey(), entry.getValue());
        }

        Response response = executeSigned(activity, request);
        int statusCode = response.getCode();
        // Only 404 and 5xx become exceptions here. Other codes, including a 401 after
        // executeSigned has redirected, go on to be parsed as JSON.
        if (statusCode == 404) {
            throw new FileNotFoundException("Could not connect to server");
        }
        else if (statusCode >= 500 && statusCode <= 599) {
            throw new ServerException("Server error " + statusCode);
        }

        String result = Utils.readUtf8(response.getStream()).trim();
        // A body that is not JSON makes readTree throw an IOException subclass.
        JsonNode node = new ObjectMapper().readTree(result);
        if (node.has("Error")) {
            // toString gives the JSON form of the value, so a text error keeps its surrounding
            // quotes.
            throw new ReaderException(node.findValue("Error").toString());
        }

        return result;
    }
}
