/*
 * Classifies URL strings as plain web addresses, addresses on a ts.net name or in 100.64 to
 * 100.127, or private-network addresses, and extracts an origin. The network checks build on
 * isWebUrl and accept only a bare host with an optional port and an empty or / path, with no query
 * or fragment.
 */
package net.telmevio.panel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class UrlChecks {
    static boolean isWebUrl(String url) {
        // about:blank is accepted before the null check.
        if ("about:blank".equals(url)) return true;
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            // A port of -1 means none was given.
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getPort() >= -1
                    && uri.getPort() <= 65_535;
        } catch (URISyntaxException error) {
            return false;
        }
    }

    static boolean isTailnetUrl(String url) {
        // A URL that passes isWebUrl always parses, so URI.create below cannot throw.
        if (!isWebUrl(url) || "about:blank".equals(url)) return false;
        if (url.length() > 310) return false;
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getPort() == 0) {
            return false;
        }
        if (path != null && !path.isEmpty() && !"/".equals(path)) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.endsWith(".ts.net")) {
            // Requires at least two labels before ts.net.
            return host.length() <= 253 && host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.){2,}ts\\.net");
        }
        // The -1 limit keeps trailing empty parts, so 100.64.1. splits into four parts and the
        // empty last part fails the digit test.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4 || !"100".equals(parts[0])) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        int octet = Integer.parseInt(parts[1]);
        return octet >= 64 && octet <= 127;
    }

    static boolean isTailnetHttpsUrl(String url) {
        if (!isTailnetUrl(url)) return false;
        URI uri = URI.create(url);
        // Only https with a ts.net name passes; a 100.x address fails even over https.
        return "https".equals(uri.getScheme())
                && uri.getHost().toLowerCase(Locale.ROOT).endsWith(".ts.net");
    }

    static boolean isPrivateNetworkUrl(String url) {
        if (!isWebUrl(url) || "about:blank".equals(url)) return false;
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getPort() == 0) {
            return false;
        }
        if (path != null && !path.isEmpty() && !"/".equals(path)) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // .local names pass with no further check of their labels.
        if (host.endsWith(".local")) return true;
        if (host.startsWith("[")) {
            // Only unique-local and link-local IPv6 literals.
            return host.matches("\\[(?:f[cd][0-9a-f]{2}|fe[89ab][0-9a-f]):.+\\]");
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[1]);
        return first == 10
                || first == 172 && second >= 16 && second <= 31
                || first == 192 && second == 168;
    }

    static boolean isPanelUrl(String url) {
        return isPrivateNetworkUrl(url) || isTailnetUrl(url);
    }

    static String originOf(String url) {
        if (!isWebUrl(url) || "about:blank".equals(url)) return "—";
        try {
            URI uri = new URI(url);
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (URISyntaxException error) {
            return "—";
        }
    }
}
