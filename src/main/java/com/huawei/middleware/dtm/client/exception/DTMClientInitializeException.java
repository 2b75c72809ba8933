/*
 * Unchecked exception for initialization failures, so callers need not declare or catch it.
 */
package com.huawei.middleware.dtm.client.exception;

public class DTMClientInitializeException extends RuntimeException{
    public DTMClientInitializeException(String message) {
        super(message);
    }

    public DTMClientInitializeException(String message, Throwable throwable) {
        super(message, throwable);
    }

    private static final long serialVersionUID = 12131111312222L;

}
