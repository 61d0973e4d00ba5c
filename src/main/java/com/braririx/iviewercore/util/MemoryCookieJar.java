package com.braririx.iviewercore.util;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps cookies in memory only. Both methods synchronize on the instance, so a lookup never
 * iterates the map mid-update.
 */
public class MemoryCookieJar implements CookieJar {
    private final Map<String, Cookie> cookies = new HashMap<>();

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        final List<Cookie> cookies = new ArrayList<>();
        for (Cookie cookie : this.cookies.values()) {
            // Only unexpired cookies that match the url
            if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // Keyed by name(): a later cookie with the same key replaces the earlier one, and entries
            // are never removed.
            this.cookies.put(cookie.name(), cookie);
        }
    }
}
