/*
 * Helpers for filtering WebView requests: isAd matches a URL's host against AD_HOSTS, and
 * createEmptyResource builds a blank text response that can be returned in place of a matched
 * request.
 */
package com.dordatec.goltogel.modul;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

public class AdBlocker {

    // host iklan dan tracking yang dikenal; subdomain-nya ikut diblokir
    static final String[] AD_HOSTS = {"doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "google-analytics.com", "googletagmanager.com", "adservice.google.com", "adnxs.com",
            "popads.net", "popcash.net", "propellerads.com", "taboola.com", "outbrain.com"};

    public static boolean isAd(String url) {
        String host = Uri.parse(url).getHost();
        // URLs with no host part are never treated as ads.
        if (host == null) return false;
        host = host.toLowerCase();
        for (String adHost : AD_HOSTS) {
            // The dot prefix limits matches to subdomains: "ads.adnxs.com" matches, but
            // "badnxs.com" does not.
            if (host.equals(adHost) || host.endsWith("." + adHost)) return true;
        }
        return false;
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
