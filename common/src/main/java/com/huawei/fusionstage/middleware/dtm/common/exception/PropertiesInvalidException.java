package com.huawei.fusionstage.middleware.dtm.common.exception;

/**
 * A required property is missing or invalid.
 */
public class PropertiesInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle or declare a missing property.
     */
    public PropertiesInvalidException(String message) {
        super(message);
    }
}
