/*
 * Returns a bearer token for OAuth2 platforms. If the stored token is present and valid for more
 * than a minute, it is returned as it is. Otherwise, when a refresh token exists, a refresh_token
 * grant is posted to the given token URL. A successful reply is saved with saveConfigValue as the
 * new token, refresh token and expiry time in milliseconds.
 */
package api.http;

import api.AppUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TokenRefresher {

    private static final Logger logger = Logger.getLogger(TokenRefresher.class.getName());

    private TokenRefresher() {}

    public static String getValidToken(StoreConfig config, String tokenUrl) {
        long now = System.currentTimeMillis();
        String currentToken = config.authToken();

        // A token is reused only if it expires more than 60 seconds from now. An expiry of 0,
        // which means unset or unparsable, always fails this check.
        if (!currentToken.isEmpty() && config.tokenExpiry() > now + 60_000) {
            return currentToken;
        }

        String refreshToken = config.refreshToken();
        if (!refreshToken.isEmpty()) {
            return refreshToken(tokenUrl, config.authKey(), config.authSecret(), refreshToken);
        }

        // With no refresh token, the current token is returned even if it has expired or is empty.
        return currentToken;
    }

    private static String refreshToken(String tokenUrl, String clientId, String clientSecret, String refreshToken) {
        try {
            // Form-encoded grant with the client id and secret taken from the config's key and
            // secret.
            String body = "grant_type=refresh_token"
                    + "&refresh_token=" + JsonHttpClient.urlEncode(refreshToken)
                    + "&client_id=" + JsonHttpClient.urlEncode(clientId)
                    + "&client_secret=" + JsonHttpClient.urlEncode(clientSecret);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenUrl))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = JsonHttpClient.httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                String newToken = json.has("access_token") ? json.get("access_token").getAsString() : "";
                // If the reply has no expires_in, a lifetime of one hour is assumed.
                long expiresIn = json.has("expires_in") ? json.get("expires_in").getAsLong() : 3600;
                // If the server does not rotate the refresh token, the old one is saved again.
                String newRefresh = json.has("refresh_token") ? json.get("refresh_token").getAsString() : refreshToken;

                // Example: expires_in 3600 gives an expiry of now plus 3,600,000 ms, stored as
                // TOKEN_EXPIRA.
                long expiryMillis = System.currentTimeMillis() + (expiresIn * 1000);
                AppUtils.saveConfigValue("AUTH_TOKEN", newToken);
                AppUtils.saveConfigValue("REFRESH_TOKEN", newRefresh);
                AppUtils.saveConfigValue("TOKEN_EXPIRA", String.valueOf(expiryMillis));

                return newToken;
            } else {
                logger.log(Level.WARNING, "OAuth2 refresh fallo: {0} - {1}", new Object[]{response.statusCode(), response.body()});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error refrescando token OAuth2", e);
        }
        // On any failure an empty string is returned, not the old token, and nothing is saved.
        return "";
    }
}
