package com.huawei.fusionstage.middleware.dtm.common.util;

/**
 * String checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace only.
     *
     * @param str string
     * @return whether it is blank
     */
    public static boolean isBlank(String str) {
        // trim() strips only characters up to U+0020, so a string of non-breaking spaces is not
        // blank.
        return str == null || str.trim().isEmpty();
    }
}
