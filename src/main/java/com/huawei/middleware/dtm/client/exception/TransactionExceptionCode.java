package com.huawei.middleware.dtm.client.exception;

/**
 * Kind of a transaction failure, carried by DTMClientException.
 */
public enum TransactionExceptionCode {
    UNKNOWN,

    /**
     * Used when the server answers a branch start with status 700.
     */
    LOCK_KEY_CONFLICT,

    BRANCH_ROLLBACK_FAILED_RETRYABLE,

    BRANCH_ROLLBACK_FAILED_UNRETRYABLE
}
