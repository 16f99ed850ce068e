/*
 * Makes HTTP calls to the service's REST API through Apache HttpClient and holds the endpoint URLs
 * and the JSON field names that callers read from responses. get, post and delete can attach the
 * stored account id and access token: as query parameters for GET and DELETE, and as form fields
 * for POST. On a 401 they call handleAuthFail, which requests and saves new tokens through
 * refreshTokens at most once per 20 seconds, and then they repeat the request once. Credentials
 * and the last refresh time are read from the login preferences file through Settings on every
 * request.
 */
package com.cyravex.aisle.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Web {

    /**
     * The API host; the system property "aisle.api" points the app at another one, such as the
     * stand-in in stubs/api on this machine.
     */
    private static final String HOST = System.getProperty("aisle.api", "https://api.shopboard.example");

    /**
     * Every endpoint is joined to HOST when the class loads, so the property must be set before
     * first use. The refresh endpoint is also matched by prefix in post.
     */
    public static final String ENDPOINT_GOOGLE_SIGN_IN = HOST + "/v1/auth/token/google?client=native";
    public static final String ENDPOINT_EMAIL_SIGN_IN = HOST + "/v1/auth/token/password";
    public static final String ENDPOINT_REFRESH_TOKENS = HOST + "/v1/auth/token/refresh";
    public static final String ENDPOINT_SIGN_OUT = HOST + "/v1/auth/signout";

    public static final String ENDPOINT_ACCOUNTS = HOST + "/v1/data/accounts/";

    public static final String ENDPOINT_NOTIFICATIONS = HOST + "/v1/data/notifications/";
    /**
     * RES_ constants are JSON keys read from response bodies. Several share a string such as "id"
     * because they belong to different objects.
     */
    public static final String RES_NOTIFICATION_ID = "id";
    public static final String RES_NOTIFICATION_TYPE = "type";
    public static final String RES_NOTIFICATION_TRIGGERED_AT = "triggered_at";
    public static final String RES_NOTIFICATION_TRIGGERED_BY = "triggered_by";
    public static final String RES_NOTIFICATION_CARD_ID = "card_id";
    public static final String RES_NOTIFICATION_COLLECTION_ID = "collection_id";
    public static final String RES_NOTIFICATION_COMMENT_ID = "comment_id";
    public static final String RES_NOTIFICATION_TAG_ID = "tag_id";
    public static final String RES_NOTIFICATION_REGISTRATION_ID = "registration_id";

    public static final String ENDPOINT_TAG = HOST + "/v1/data/tags/";
    public static final String RES_TAG_ID = "id";
    public static final String RES_TAG_TITLE = "title";
    public static final String RES_TAG_DESCRIPTION = "description";
    public static final String RES_TAG_TYPE = "type";
    public static final String RES_TAG_IMAGE = "image";
    public static final String RES_TAG_LOCATION = "location";
    public static final String RES_TAG_PRIVACY_LEVEL = "privacy_level";
    public static final String RES_TAG_CREATED_AT = "created_at";
    public static final String RES_TAG_FOLLOWED_AT = "followed_at";
    public static final String RES_TAG_ACCOUNT_ID = "account_id";
    public static final String RES_TAG_LABELS = "labels";
    public static final String RES_TAG_COLLECTIONS = "collections";
    public static final String RES_TAG_HEARTED = "hearted";
    public static final String RES_TAG_HEART_COUNT = "heart_count";
    public static final String RES_TAG_FOLLOWING = "following";
    public static final String RES_TAG_FOLLOWER_COUNT = "follower_count";

    public static final String RES_CARD_TITLE = "title";
    public static final String RES_CARD_DESCRIPTION = "description";
    public static final String RES_CARD_IMAGE = "image";
    public static final String RES_CARD_CONTENT = "content";
    public static final String RES_CARD_HEARTED = "hearted";
    public static final String RES_CARD_HEART_COUNT = "heart_count";
    public static final String RES_CARD_COMMENT_COUNT = "comment_count";
    public static final String RES_CARD_ID = "id";

    public static final String RES_ACCOUNT_ID = "id";
    public static final String RES_ACCOUNT_NAME = "name";
    public static final String RES_ACCOUNT_DISPLAY_NAME = "display_name";
    public static final String RES_ACCOUNT_IMAGE = "image";
    public static final String RES_ACCOUNT_HEARTED = "hearted";
    public static final String RES_ACCOUNT_HEARTED_COUNT = "hearted_count";
    public static final String RES_ACCOUNT_FOLLOWING = "following";
    public static final String RES_ACCOUNT_FOLLOWING_COUNT = "following_count";

    public static final String RES_LAYOUT_NAME = "name";
    public static final String RES_LAYOUT_DATA = "data";
    public static final String RES_LAYOUT_TYPE = "type";
    public static final String RES_LAYOUT_COLUMNS = "col_defs";
    public static final String RES_LAYOUT_COLS = "cols";
    public static final String RES_LAYOUT_DISPLAY_NAME = "display_name";

    public static final String RES_COLLECTION_TITLE = "title";
    public static final String RES_COLLECTION_DESCRIPTION = "description";
    public static final String RES_COLLECTION_IMAGE = "image";
    public static final String RES_COLLECTION_ID = "id";
    public static final String RES_COLLECTION_LAYOUT = "layout";
    public static final String RES_COLLECTION_CARDS = "cards";

    public static final String RES_COMMENT_ID = "id";
    public static final String RES_COMMENT_CREATOR_ID = "creator_id";
    public static final String RES_COMMENT_CREATED_AT = "created_at";
    public static final String RES_COMMENT_CONTENT = "content";
    public static final String RES_COMMENT_COMMENTS = "comments";
    public static final String RES_COMMENT_HEARTED = "hearted";
    public static final String RES_COMMENT_HEART_COUNT = "heart_count";
    public static final String RES_COMMENT_COUNT = "count";

    public static final String RES_BODY = "body";

    public static final String RES_AUTH_ACCOUNT_ID = "account_id";
    public static final String RES_AUTH_ACCESS_TOKEN = "access_token";
    public static final String RES_AUTH_REFRESH_TOKEN = "refresh_token";

    /**
     * Only these three status codes get handling; any other status leaves the result null.
     */
    public static final int RES_HEADER_CODE_OK = 200;
    public static final int RES_HEADER_CODE_CREATED = 201;
    public static final int RES_HEADER_CODE_UNAUTHORIZED = 401;

    public static final String ENDPOINT_IMAGE = HOST + "/v1/data/images/";
    public static final String RES_IMAGE_BASE64 = "base64";

    public static final String ENDPOINT_LOCATION = HOST + "/v1/data/apis/gplaces/";
    public static final String RES_LOCATION_NAME = "name";
    public static final String RES_LOCATION_ADDRESS = "formatted_address";
    public static final String RES_LOCATION_GEOMETRY = "geometry";
    public static final String RES_LOCATION_GEOMETRY_LOCATION = "location";
    public static final String RES_LOCATION_GEOMETRY_LAT = "lat";
    public static final String RES_LOCATION_GEOMETRY_LNG = "lng";

    public static final String AISLE = HOST + "/v1";
    public static final String AISLE_PRIVACY_POLICY = "https://www.shopboard.example/privacy_policy.html";

    /**
     * Minimum gap in milliseconds between token refreshes, checked in handleAuthFail against the
     * time stored under KEY_LOGIN_TOKENS_REFRESH_TIME.
     */
    private static final long REFRESH_DELAY = 20000;

    private Settings authSettings;

    public Web(Context context) {
        // Settings is re-read on each call, so a token saved by refreshTokens is used by the very
        // next request.
        authSettings = new Settings(context, Settings.PREF_LOGIN);
    }

    private String addAuthToURL(String url, String params) {
        String accountId = authSettings.retrieve(Settings.KEY_LOGIN_ACCOUNT_ID);
        String token = authSettings.retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN);
        // params only decides the separator: with no params the credentials start a query with
        // "?"; otherwise they follow with "&". So a base plus "?q=x" becomes
        // base?q=x&account_id=…&access_token=….
        return params == null ? url + "?account_id=" + accountId + "&access_token=" + token : url + "&account_id=" + accountId + "&access_token=" + token;
    }

    private void handleAuthFail() {
        long lastRefreshed = Long.parseLong(authSettings.retrieve(Settings.KEY_LOGIN_TOKENS_REFRESH_TIME));
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // For example, a refresh stored at 100000 ms and a current time of 115000 ms gives 15000,
        // under 20000, so no refresh happens.
        if (currentTime - lastRefreshed < REFRESH_DELAY)
            return;
        // The time is saved before refreshing, so any 401 within the next 20 seconds skips
        // refreshing, whether or not this refresh succeeded.
        authSettings.persist(new String[]{Settings.KEY_LOGIN_TOKENS_REFRESH_TIME}, new String[]{String.valueOf(currentTime)});
        refreshTokens();
    }

    public String get(String baseURL, String params, boolean auth) {
        return get(baseURL, params, auth, true);
    }

    /**
     * retry is false for the repeat after a 401, so a token that stays refused ends there.
     */
    private String get(String baseURL, String params, boolean auth, boolean retry) {
        String result = null;
        HttpClient client = new DefaultHttpClient();
        // params is appended as is, so it must carry its own leading "?" for the query to form.
        String totalURL = baseURL + (params == null ? "" : params);
        if (auth)
            totalURL = addAuthToURL(totalURL, params);
        HttpGet method = new HttpGet(totalURL);

        try {
            HttpResponse response = client.execute(method);
            switch (response.getStatusLine().getStatusCode()) {
                // A 200 or a 201 returns the body decoded as UTF-8.
                case RES_HEADER_CODE_OK:
                    result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    break;
                case RES_HEADER_CODE_CREATED:
                    result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    break;
                case RES_HEADER_CODE_UNAUTHORIZED:
                    if (!retry)
                        break;
                    // After the refresh attempt the request is repeated with retry false. A second
                    // 401 then reaches the break and returns null.
                    handleAuthFail();
                    result = get(baseURL, params, auth, false);
            }
        } catch (IOException e) {
            Log.e("aisle.web", "Error in handling response of GET: " + e.getMessage());
            // Network errors return null, the same as an unhandled status.
            result = null;
        }
        return result;
    }

    public String post(String baseURL, ArrayList<NameValuePair> nvps, boolean auth) throws URISyntaxException, IOException {
        return post(baseURL, nvps, auth, true);
    }

    private String post(String baseURL, ArrayList<NameValuePair> nvps, boolean auth, boolean retry) throws URISyntaxException, IOException {
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        // Copies the caller's list so that the credential fields are never added to it. The retry
        // passes the original nvps, so the credentials are read and appended again, now with the
        // refreshed token.
        ArrayList<NameValuePair> finalList = new ArrayList<>();
        for (NameValuePair nvp : nvps) {
            finalList.add(nvp);
        }
        if (auth) {
            // A missing credential is sent as the literal string "null".
            finalList.add(new BasicNameValuePair(RES_AUTH_ACCOUNT_ID, authSettings.retrieve(Settings.KEY_LOGIN_ACCOUNT_ID, "null")));
            finalList.add(new BasicNameValuePair(RES_AUTH_ACCESS_TOKEN, authSettings.retrieve(Settings.KEY_LOGIN_ACCESS_TOKEN, "null")));
        }
        HttpPost httppost = new HttpPost(baseURL);
        // Building the entity sits outside the try, so an encoding exception from it reaches the
        // caller instead of becoming null.
        httppost.setEntity(new UrlEncodedFormEntity(finalList, HTTP.UTF_8));

        try {
            HttpResponse response = httpclient.execute(httppost);
            switch (response.getStatusLine().getStatusCode()) {
                case RES_HEADER_CODE_OK:
                    result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    break;
                case RES_HEADER_CODE_CREATED:
                    result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    break;
                case RES_HEADER_CODE_UNAUTHORIZED:
                    // A 401 from the refresh endpoint hands the refusal body back to refreshTokens
                    // instead of starting another refresh and retry inside a refresh.
                    if (!baseURL.startsWith(ENDPOINT_REFRESH_TOKENS)) {
                        if (!retry)
                            break;
                        handleAuthFail();
                        result = post(baseURL, nvps, auth, false);
                    } else
                        result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
        } catch (IOException e) {
            Log.e("aisle.web", "Error in handling response of POST: " + e.getMessage());
            result = null;
        }
        return result;
    }

    public void delete(String baseURL, String params, boolean auth) throws IOException {
        delete(baseURL, params, auth, true);
    }

    private void delete(String baseURL, String params, boolean auth, boolean retry) throws IOException {
        HttpClient client = new DefaultHttpClient();
        String totalURL = baseURL + (params == null ? "" : params);
        if (auth)
            totalURL = addAuthToURL(totalURL, params);
        HttpDelete method = new HttpDelete(totalURL);

        try {
            HttpResponse response = client.execute(method);
            // Only a 401 is acted on. The body is never read and nothing reports the outcome to
            // the caller.
            switch (response.getStatusLine().getStatusCode()) {
                case RES_HEADER_CODE_UNAUTHORIZED:
                    if (!retry)
                        break;
                    handleAuthFail();
                    // Repeats once with retry false, so a second refusal ends here.
                    delete(baseURL, params, auth, false);
            }
        } catch (IOException e) {
            Log.e("aisle.web", "Error in handling response of DELETE: " + e.getMessage());
        }
    }

    private void refreshTokens() {
        try {

            // These fallback strings are sent as literal values when no login is stored.
            String accountId = authSettings.retrieve(Settings.KEY_LOGIN_ACCOUNT_ID, "no_account_id");
            String refreshToken = authSettings.retrieve(Settings.KEY_LOGIN_REFRESH_TOKEN, "no_refresh_token");

            ArrayList<NameValuePair> nvps = new ArrayList<>(2);
            nvps.add(new BasicNameValuePair(RES_AUTH_ACCOUNT_ID, accountId));
            nvps.add(new BasicNameValuePair(RES_AUTH_REFRESH_TOKEN, refreshToken));

            // auth is false because this request proves identity with the refresh token, not the
            // access token.
            String result = post(ENDPOINT_REFRESH_TOKENS, nvps, false);
            // Reads the access and refresh tokens from inside the "body" object, and indexes
            // values in the order the names are passed.
            String[] values = JSON.getValues(JSON.getValue(result, Web.RES_BODY), RES_AUTH_ACCESS_TOKEN, RES_AUTH_REFRESH_TOKEN);
            // Both tokens are replaced in one commit.
            authSettings.persist(new String[]{Settings.KEY_LOGIN_ACCESS_TOKEN, Settings.KEY_LOGIN_REFRESH_TOKEN}, new String[]{values[0], values[1]});

        } catch (Exception ex) {
            // Any exception is logged and swallowed. The caller's retry then goes ahead with
            // whatever token is still stored.
            Log.e("aisle.web", "Error while refreshing tokens: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

}
