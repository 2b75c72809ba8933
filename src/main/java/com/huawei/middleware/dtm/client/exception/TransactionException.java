/*
 * Carries one TransactionExceptionCode, such as LOCK_KEY_CONFLICT, alongside its message through
 * the DTMClientException constructor.
 */
package com.huawei.middleware.dtm.client.exception;

/**
 * DTMClientException raised with a given code.
 */
public class TransactionException extends DTMClientException {
    private static final long serialVersionUID = 1213134312331L;

    public TransactionException(TransactionExceptionCode code, String message) {
        super(code, message);
    }
}
