package com.huawei.middleware.dtm.client.datasource.proxy.base.api;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement execute function interface in data process
 * <p>
 * Statement execution
 *
 */
@FunctionalInterface
public interface IStatementExecutor<R, S extends Statement> {
    /**
     * Perform execution operations on statement
     * <p>
     * S: Statement when data process opened
     * args: Array of parameter values used to set precompiled statements
     *
     * @param statement Statement when data process opened
     * @param args      Array of parameter values used to set precompiled statements
     * @throws SQLException Any of the possible statement exceptions
     * @return R:Execution return data
     */
    R callback(S statement, Object... args) throws SQLException;
}
