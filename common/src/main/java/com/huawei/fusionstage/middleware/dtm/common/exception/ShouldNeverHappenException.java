package com.huawei.fusionstage.middleware.dtm.common.exception;

/**
 * A state the code rules out was reached.
 */
public class ShouldNeverHappenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can be thrown anywhere without a throws clause.
     */
    public ShouldNeverHappenException(String message) {
        super(message);
    }
}
