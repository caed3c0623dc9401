/*
 * Holds the release site and manifest addresses, and checks whether a link string is an https APK
 * download on one of two hosts, each with its own path prefix.
 */
package ru.dalvora.fireline;

import java.net.URI;

final class ReleaseLinks {
    static final String SITE = "https://site.example/";
    static final String MANIFEST = SITE + "latest.json";

    /** Accepts only https APK links on the known hosts, without query or fragment. */
    static boolean acceptsDownload(String value) {
        // Null or over-long input is refused before any parsing.
        if (value == null || value.length() > 512) return false;
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) {
                return false;
            }
            String prefix;
            // The raw authority must match exactly, so an added port or user info is refused.
            if ("site.example".equals(uri.getRawAuthority())) {
                prefix = "/downloads/";
            } else if ("backend.example".equals(uri.getRawAuthority())) {
                prefix = "/games/downloads/";
            } else {
                return false;
            }
            String path = uri.getRawPath();
            // The match covers the whole path: "/downloads/Zombie-Fireline-1.4.79.apk" passes,
            // while "Zombie-Fireline-.apk" fails because a digit is required.
            if (path == null || !path.matches(
                    prefix + "Zombie-Fireline-[0-9]+(?:[.][0-9]+)*[.]apk")) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
