package com.huawei.fusionstage.middleware.dtm.common.util;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;

import org.slf4j.Logger;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Quiet closing of JDBC resources.
 */
public final class JdbcCloseUtils {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private JdbcCloseUtils() {
    }

    /**
     * Closes the connection if there is one; a failure is only logged.
     *
     * @param connection connection, may be null
     */
    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // Swallowed, so a close in a finally block cannot replace an exception already on its
            // way out. Only the message is logged, not the stack trace.
            LOGGER.warn("Failed to close connection, error message: {}", e.getMessage());
        }
    }
}
