/*
 * Turns URL strings into java.net.URL objects or OkHttp requests. normalizeUrlPath is the shared
 * first step: it encodes spaces, turns backslashes into slashes and strips leading slashes.
 * createRequestFromUrl uses parseUrlCredentials to pull any user:password out of the URL, moves it
 * into a Basic authenticator on a derived client and requests the URL without the user info.
 * createAuthenticatedRequest does the same for credentials given as a map with the same keys. Both
 * return the client to use together with a Request.Builder already holding the URL and a
 * User-Agent header.
 */
package com.braririx.iviewercore.util;

import android.util.Pair;

import com.braririx.iviewercore.AppInfo;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.braririx.iviewercore.DebugUtils.DEBUG;
import static com.braririx.iviewercore.DebugUtils.logger;

public class UrlUtils {
    /**
     * Same result as parseUrl.
     */
    public static URL toUrl(String url) {
        return parseUrl(url);
    }

    /**
     * Returns null for null input or when the normalized text is not a valid absolute URL; the
     * exception is only logged in debug builds.
     */
    public static URL parseUrl(String str) {
        if (str == null)
            return null;

        try {
            return new URL(normalizeUrlPath(str));
        } catch (MalformedURLException e) {
            if (DEBUG) {
                logger.logException(e);
            }
            return null;
        }
    }

    public static Pair<OkHttpClient, Request.Builder> createAuthenticatedRequest(OkHttpClient client, String url, Map<String, String> credentials) {
        if (credentials != null) {
            final String username = credentials.get("auth_username");
            final String password = credentials.get("auth_password");

            // Automatic authentication
            final OkHttpClient.Builder clientBuilder = client.newBuilder();
            // Answers an authentication challenge by retrying with a Basic Authorization header;
            // if the failed request already carried that exact header it returns null, which makes
            // OkHttp give up instead of resending the same credentials repeatedly.
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String authHeader = Credentials.basic(username, password);
                    if (authHeader.equals(response.request().header("Authorization"))) {
                        return null;
                    }
                    return response.request().newBuilder()
                            .header("Authorization", authHeader)
                            .build();
                }
            });

            // The caller's client is not modified: a new client built from it carries the
            // authenticator, and without credentials the original client is returned as is.
            client = clientBuilder.build();
        }

        final Request.Builder a0Builder = new Request.Builder();
        a0Builder.url(url);
        a0Builder.header("User-Agent", AppInfo.getAppId());

        return new Pair<OkHttpClient, Request.Builder>(client, a0Builder);
    }

    /**
     * Creates a request from the given url, stripping credentials and changing the client if necessary.
     */
    public static Pair<OkHttpClient, Request.Builder> createRequestFromUrl(OkHttpClient client, String url) {
        // Normalizing first means any leading slash is already gone when parseUrlCredentials
        // checks for one.
        String requestUrl = normalizeUrlPath(url);
        Map<String, String> authInfo = parseUrlCredentials(requestUrl);

        if (authInfo != null) {
            // Found an URL with login and password

            // Change client for authentication
            final String username = authInfo.get("auth_username");
            final String password = authInfo.get("auth_password");

            // Automatic authentication
            final OkHttpClient.Builder clientBuilder = client.newBuilder();
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String authHeader = Credentials.basic(username, password);
                    if (authHeader.equals(response.request().header("Authorization"))) {
                        return null;
                    }
                    return response.request().newBuilder()
                            .header("Authorization", authHeader)
                            .build();
                }
            });

            client = clientBuilder.build();

            // Strip credentials from URL
            requestUrl = authInfo.get("url");
        }

        final Request.Builder a0Builder = new Request.Builder();
        a0Builder.url(requestUrl);
        a0Builder.header("User-Agent", AppInfo.getAppId());

        return new Pair<OkHttpClient, Request.Builder>(client, a0Builder);
    }

    /**
     * If the given URL path is absolute, strip leading slashes, and other path normalization where possible
     */
    public static String normalizeUrlPath(String url) {
        if (url == null) {
            return null;
        }

        String normPath = Strings.normalize(url);
        // Spaces are handled in one pass that also converts backslashes; only when there are no
        // spaces is a plain backslash replace needed.
        if (normPath.indexOf(' ') != -1) {
            final StringBuilder sb = new StringBuilder(normPath);

            int len = sb.length();
            for (int i = 0; i < len; ++i) {
                char c = sb.charAt(i);
                if (c == ' ') {
                    // Replace spaces with %20
                    sb.replace(i, i + 1, "%20");
                    // For example, "a b" becomes "a%20b": len grows by 2 and i moves past the
                    // inserted "%20", so the loop's ++i lands on 'b'.
                    len += 2;
                    i += 2;
                } else if (c == '\\') {
                    // Normalize the backslashes onto slashes
                    sb.setCharAt(i, '/');
                }
            }
            normPath = sb.toString();
        } else if (normPath.indexOf('\\') != -1) {
            // Normalize the backslashes onto slashes
            normPath = normPath.replace('\\', '/');
        } else if (normPath.isEmpty()) {
            // Only a string with no space or backslash can reach here empty, and it yields null,
            // so charAt(0) below always has a character.
            return null;
        }

        // "//host/x" becomes "host/x", and a string of only slashes such as "///" yields null.
        if (normPath.charAt(0) == '/') {
            // Remove all leading slashes
            int i = 1;
            final int len = normPath.length();
            while (i < len && normPath.charAt(i) == '/') {
                ++i;
            }

            if (i == len) {
                // The URL was all slashes, does not make any sense
                return null;
            }

            // Drop the leading slashes
            normPath = normPath.substring(i);
        }

        return normPath;
    }

    /**
     * Returns null for null, empty, slash-relative or unparseable input and for a URL without user
     * info. Otherwise it returns a map with auth_username, auth_password, auth_host, auth_scheme,
     * url (the same URL without user info) and urlfull (the input).
     */
    public static Map<String, String> parseUrlCredentials(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        // A relative url has no user info
        if (url.charAt(0) == '/') {
            return null;
        }

        try {
            final URL parsedUrl = new URL(url);

            final String userInfo = parsedUrl.getUserInfo();
            if (userInfo == null) {
                return null;
            }

            // Rebuild the URL without the user info
            final StringBuilder sb = new StringBuilder(url.length());
            sb.append(parsedUrl.getProtocol());
            sb.append("://");
            sb.append(parsedUrl.getHost());
            int port = parsedUrl.getPort();

            // getPort() is -1 when the URL names no port, so the default port stays implicit in
            // the rebuilt URL.
            if (port != -1) {
                sb.append(String.format((Locale) null, ":%d", port));
            }

            String file = parsedUrl.getFile();
            if (!file.isEmpty() && file.charAt(0) != '/') {
                // Make sure the path starts with a slash
                sb.append('/');
            }
            sb.append(file);

            String ref = parsedUrl.getRef();
            if (ref != null) {
                sb.append('#');
                sb.append(ref);
            }

            final Map<String, String> dict = new HashMap<>(8);

            // Splits at the first colon only, so a password may itself contain colons; "user"
            // alone gets an empty password, as does "user:".
            final int ndx = userInfo.indexOf(':');
            if (ndx == -1 || ndx == userInfo.length()) {
                // username only
                dict.put("auth_username", userInfo);
                dict.put("auth_password", "");
            } else {
                dict.put("auth_username", userInfo.substring(0, ndx));
                dict.put("auth_password", userInfo.substring(ndx + 1));
            }

            dict.put("auth_host", parsedUrl.getHost());
            dict.put("auth_scheme", parsedUrl.getProtocol());
            dict.put("url", sb.toString());
            dict.put("urlfull", url);

            return dict;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Same result as normalizeUrlPath.
     */
    public static String sanitizeUrl(String url) {
        return normalizeUrlPath(url);
    }
}
