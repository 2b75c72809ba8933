package com.huawei.fusionstage.middleware.dtm.common.exception;

import java.sql.SQLException;

/**
 * A database call failed; only the message of the original error is kept.
 */
public class SqlCommonException extends SQLException {
    private static final long serialVersionUID = 1L;

    public SqlCommonException(String message) {
        super(message);
    }
}
