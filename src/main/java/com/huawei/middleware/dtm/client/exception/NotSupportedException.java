package com.huawei.middleware.dtm.client.exception;

/**
 * Unchecked, thrown where a kind of transaction or statement is not supported.
 */
public class NotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1213133312331L;

    /**
     * Message only; no cause is attached.
     */
    public NotSupportedException(String message) {
        super(message);
    }
}
