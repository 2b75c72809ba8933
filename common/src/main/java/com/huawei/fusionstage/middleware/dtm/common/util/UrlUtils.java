package com.huawei.fusionstage.middleware.dtm.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Query parts of (JDBC) URLs.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The URL up to its query part: "jdbc:postgresql://h:5432/db?currentSchema=s" gives
     * "jdbc:postgresql://h:5432/db".
     *
     * @param url url
     * @return url without query
     */
    public static String getUrlWithoutQueryParam(String url) {
        // Only the first '?' counts. A url without one comes back unchanged.
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * The query parameters of the URL, decoded; a parameter without '=' maps to "".
     *
     * @param url url
     * @return parameter name to value, empty when there is no query
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> params = new HashMap<>();
        int index = url.indexOf('?');
        if (index < 0) {
            return params;
        }
        // split drops trailing empty pieces but keeps inner ones: "a=1&&b" gives "a=1", "" and
        // "b". The empty piece is skipped below.
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Splits at the first '=', so "k=a=b" maps k to "a=b". A repeated name keeps its last
            // value, and '+' decodes to a space.
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
