/*
 * Checked exception with a message and optional cause; the global interceptor throws it when
 * ending a global transaction fails.
 */
package com.huawei.middleware.dtm.client.exception;

public class GlobalAdvanceException extends Exception {
    private static final long serialVersionUID = 122123213131L;

    public GlobalAdvanceException(String message) {
        super(message);
    }

    public GlobalAdvanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
