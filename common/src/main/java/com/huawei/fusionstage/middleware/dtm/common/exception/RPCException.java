package com.huawei.fusionstage.middleware.dtm.common.exception;

/**
 * A remote call failed or timed out.
 */
public class RPCException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every remote call must handle or declare the failure.
     */
    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
