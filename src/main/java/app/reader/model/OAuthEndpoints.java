/*
 * Supplies scribejava's OAuth 1.0a endpoint URLs, each built from one base URL that can change at
 * runtime. Passing null clears the base URL but leaves the three endpoints at their previous
 * values. Those stay null if no base URL was ever set.
 */
package app.reader.model;

import com.github.scribejava.core.builder.api.DefaultApi10a;

public class OAuthEndpoints extends DefaultApi10a {
    public static final String API_KEY = "F0F74402";
    private String authorizeUrl, requestTokenUrl, accessTokenUrl, baseUrl;

    OAuthEndpoints(String baseUrl) {
        setBaseUrl(baseUrl);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        if (baseUrl != null) {
            authorizeUrl = baseUrl + "/common/oauth/authorize.php";
            requestTokenUrl = baseUrl + "/common/oauth/request_token.php";
            accessTokenUrl = baseUrl + "/common/oauth/access_token.php";
        }
    }

    public String getAccessTokenEndpoint() {
        return accessTokenUrl;
    }

    public String getAuthorizationBaseUrl() {
        return authorizeUrl;
    }

    public String getRequestTokenEndpoint() {
        return requestTokenUrl;
    }
}
