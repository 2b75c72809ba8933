/*
 * Checked exception for client-side transaction failures that can carry a TransactionExceptionCode
 * along with the usual message and cause.
 */
package com.huawei.middleware.dtm.client.exception;

public class DTMClientException extends Exception {
    /**
     * Stays UNKNOWN unless one of the code-taking constructors sets it; being protected,
     * subclasses can read or overwrite it.
     */
    protected TransactionExceptionCode txCode = TransactionExceptionCode.UNKNOWN;

    public DTMClientException() {
        super();
    }

    public DTMClientException(String message) {
        super(message);
    }

    public DTMClientException(Throwable throwable) {
        super(throwable);
    }

    public DTMClientException(String cause, Throwable throwable) {
        super(cause, throwable);
    }

    /**
     * No message or cause is passed to the superclass here, so getMessage returns null and only
     * the code describes the failure.
     */
    public DTMClientException(TransactionExceptionCode code) {
        txCode = code;
    }

    public DTMClientException(TransactionExceptionCode code, Throwable cause) {
        super(cause);
        txCode = code;
    }

    public DTMClientException(TransactionExceptionCode code, String message) {
        super(message);
        txCode = code;
    }

    public DTMClientException(TransactionExceptionCode code, String message, Throwable throwable) {
        super(message, throwable);
        txCode = code;
    }

    public TransactionExceptionCode getCode() {
        return txCode;
    }
}
