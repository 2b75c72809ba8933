package com.huawei.paas.dtm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Plain HTTP calls to the DTM proxy.
 */
public final class HttpUtil {
    /**
     * Applies separately to connecting and to each read, so one call can take longer than 5
     * seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private HttpUtil() {
    }

    /**
     * GET of the url with the query parameters (URL-encoded) and headers given.
     *
     * @param url url without query
     * @param headers request headers, may be null
     * @param params query parameters, may be null
     * @return response body (UTF-8)
     * @throws UncheckedIOException when the request fails or the status is not 2xx
     */
    public static String get(String url, Map<String, String> headers, Map<String, String> params) {
        // Both key and value are encoded, and a null value becomes empty: {a=null} gives "a=".
        // Parameter order follows the map's iteration order.
        String query = params == null ? "" : params.entrySet().stream()
            .map(param -> encode(param.getKey()) + "=" + encode(param.getValue()))
            .collect(Collectors.joining("&"));
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                // This call sends the request, so the timeouts and headers must be set before it.
                int status = connection.getResponseCode();
                // Integer division maps 200 to 299 onto 2, and any other status fails.
                if (status / 100 != 2) {
                    throw new IOException("GET " + fullUrl + " answered " + status);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream. A read of 0 bytes just writes nothing.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        body.write(buffer, 0, n);
                    }
                    // Always decoded as UTF-8, whatever charset the response declares.
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // Runs on every path, including the non-2xx throw.
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("GET " + fullUrl + " failed: " + e.getMessage(), e);
        }
    }

    private static String encode(String value) {
        try {
            // Form encoding, so a space becomes +.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
