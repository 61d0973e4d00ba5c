package com.braririx.iviewercore.util;

import c.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps cookies in memory only. Both methods synchronize on the instance, so a lookup never
 * iterates the map mid-update.
 */
public class MemoryCookieJar implements c.m {
    private final Map<String, c.l> cookies = new HashMap<>();

    @Override
    public synchronized List<c.l> a(u url) {
        final List<c.l> cookies = new ArrayList<>();
        for (c.l cookie : this.cookies.values()) {
            // Only unexpired cookies that match the url
            if (cookie.c() > System.currentTimeMillis() && cookie.d(url)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized void b(u url, List<c.l> cookies) {
        for (c.l cookie : cookies) {
            // Keyed by e(): a later cookie with the same key replaces the earlier one, and entries
            // are never removed.
            this.cookies.put(cookie.e(), cookie);
        }
    }
}
