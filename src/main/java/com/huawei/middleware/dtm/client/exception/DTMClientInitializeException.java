package com.huawei.middleware.dtm.client.exception;

/**
 * Unchecked, so it can surface from setup code without a throws clause.
 */
public class DTMClientInitializeException extends RuntimeException{
    public DTMClientInitializeException(String s) {
        super(s);
    }

    public DTMClientInitializeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    private static final long serialVersionUID = 12131111312222L;

}
