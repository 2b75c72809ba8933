/*
 * Wraps a PreparedStatement together with its connection and SQL text. Each execute variant hands
 * executeStatement, inherited from the base class, a lambda that ignores the args parameter and
 * calls the matching no-argument method on the target statement. Interception around each
 * execution, such as image capture, is left to executeStatement; this class only chooses which
 * JDBC call runs.
 */
package com.huawei.middleware.dtm.client.datasource.proxy;

import com.huawei.middleware.dtm.client.datasource.proxy.base.AbstractPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * description: A PreparedStatement delegate for DTM
 *
 */
public class DTMPreparedStatement extends AbstractPreparedStatement implements PreparedStatement {
    public DTMPreparedStatement(DTMConnection connection, PreparedStatement targetStatement, String targetSql) {
        super(connection, targetStatement, targetSql);
    }

    /**
     * execute
     *
     * @return boolean
     * @throws SQLException Exception
     */
    @Override
    public boolean execute() throws SQLException {
        // The lambda uses the statement argument given to it rather than a field, so
        // executeStatement decides which statement instance runs.
        return executeStatement((statement, args) -> statement.execute());
    }

    /**
     * executeQuery
     *
     * @return ResultSet
     * @throws SQLException Exception
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return executeStatement((statement, args) -> statement.executeQuery());
    }

    /**
     * executeUpdate
     *
     * @return int
     * @throws SQLException Exception
     */
    @Override
    public int executeUpdate() throws SQLException {
        return executeStatement((statement, args) -> statement.executeUpdate());
    }
}
