/*
 * Checked exception that carries only a message and an optional cause and adds no fields of its
 * own.
 */
package com.huawei.middleware.dtm.client.exception;

public class InvalidAdvanceStatusException extends Exception{
    private static final long serialVersionUID = 1213132312331L;
    public InvalidAdvanceStatusException(String message) {
        super(message);
    }

    public InvalidAdvanceStatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
