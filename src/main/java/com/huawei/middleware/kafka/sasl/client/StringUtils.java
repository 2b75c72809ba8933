package com.huawei.middleware.kafka.sasl.client;

/**
 * String helpers for the DMS SASL client.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "". A string of spaces counts as non-empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
