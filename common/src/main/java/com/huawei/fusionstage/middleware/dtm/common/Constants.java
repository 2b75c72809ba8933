package com.huawei.fusionstage.middleware.dtm.common;

/**
 * Constants shared by the client parts.
 */
public final class Constants {
    /**
     * Client properties file, looked up as a file path first, then on the class path.
     */
    public static final String DTM_CLIENT_CONFIG_FILE = "dtm-client.properties";

    /**
     * Suffix of global app names registered with the server, so they never clash with branch
     * identifiers.
     */
    public static final String CLIENT_GLOBAL_IDENTIFY_POSTFIX = "-dtm-global";

    /**
     * Private so the class only holds constants. The values are compile-time constants, so callers
     * copy them in and must be rebuilt after a change.
     */
    private Constants() {
    }
}
