package com.huawei.fusionstage.middleware.dtm.common.exception;

import java.sql.SQLException;

/**
 * A database call failed.
 */
public class SqlCommonException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries no SQL state and vendor code 0. Use the other constructor to keep them.
     */
    public SqlCommonException(String message) {
        super(message);
    }

    /** Keeps the message, SQL state, vendor code and cause of the original error. */
    public SqlCommonException(SQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
