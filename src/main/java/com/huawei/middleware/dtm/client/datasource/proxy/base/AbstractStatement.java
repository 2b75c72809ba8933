/*
 * Base class for proxy JDBC statements. It holds the driver statement, the owning DTMConnection,
 * the SQL text and the database type, and routes execution through executeStatement. That method
 * picks a path from DTMContext. If global registration failed, it records fault-release data and
 * runs the statement directly. Outside a global transaction or inside TCC, it also runs directly.
 * Otherwise it parses the SQL and hands it to the DML invoker for its SQL type. Subclasses supply
 * the actual execute calls as IStatementExecutor callbacks. Every other Statement method passes to
 * originStatement, and executeBatch is guarded by the context check.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.base;

import com.huawei.fusionstage.middleware.dtm.common.exception.SqlCommonException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.DTMFaultReleaseManager;
import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.base.api.IStatementExecutor;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.DmlStatementInvokerFactory;
import com.huawei.middleware.dtm.client.datasource.util.SqlDataHolderUtil;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Optional;

import lombok.Data;

import org.slf4j.Logger;

/**
 * 代理statement的基类
 */
@Data
public abstract class AbstractStatement<S extends Statement> implements Statement {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    /**
     * Driver statement of type S; callbacks receive it typed, so they can call driver-specific
     * methods without casting.
     */
    protected S originStatement;
    
    /**
     * Proxy connection whose data source feeds the SQL parser; it is also passed to the invokers
     * and the fault-release manager.
     */
    private DTMConnection dtmConnection;
    
    private String targetSql;
    
    /**
     * Database type handed to the SQL parser alongside the SQL text.
     */
    private String dbType;
    
    /**
     * constructor
     *
     * @param originStatement originStatement
     * @param dtmConnection dtmConnection
     * @param targetSql targetSql
     * @param dbType dbType
     */
    public AbstractStatement(S originStatement, DTMConnection dtmConnection, String targetSql, String dbType) {
        this.originStatement = originStatement;
        this.dtmConnection = dtmConnection;
        this.targetSql = targetSql;
        this.dbType = dbType;
    }
    
    /**
     * 执行sql语句封装.
     * 全局事务注册失败时按本地事务执行；不在全局事务内或在TCC中时直接执行；
     * 否则解析sql，交由对应的DML调用器执行
     *
     * @param <R> R
     * @param iStatementExecutor iStatementExecutor
     * @param args args
     * @return R
     * @throws SQLException SQLException
     */
    protected <R> R executeStatement(IStatementExecutor<R, S> iStatementExecutor, Object... args) throws SQLException {
        // Checked first, so once global registration has failed, the statement never reaches the
        // parser or invokers and runs as a plain local statement.
        if (DTMContext.globalTranFailed()) {
            LOGGER.info("Register global event failed, do with local transaction.");
            // Fault-release data is recorded against the driver statement and the current trace ID
            // before execution. Any Throwable from this is logged and swallowed so that the local
            // execution still happens.
            try {
                DTMFaultReleaseManager.getSingleInstance()
                        .flushFaultReleaseInfo(dtmConnection,
                        new TranFaultReleaseModel(originStatement, DTMContext.getDTMContext().getTraceId()));
            } catch (Throwable throwable) {
                LOGGER.error("Failed to execute method flushFaultReleaseInfo()", throwable);
            }
            return iStatementExecutor.callback(originStatement, args);
        }
        // 不在全局事务下，或者在TCC中
        if (DTMContext.notInGlobalTransaction() || DTMContext.inTCC()) {
            // No parsing and no invoker on this path: the callback runs the driver statement
            // directly, and its SQLException propagates unchanged.
            return iStatementExecutor.callback(originStatement, args);
        }
        // 解析sql，交由对应的DML调用器执行
        Optional<SqlDataHolder> sqlDataHolderOptional = SqlDataHolderUtil.parseSqlData(this,
                targetSql,
                dbType,
                dtmConnection.getDtmDataSource());
        // An empty result from the parser sends execution past this block to the plain callback at
        // the end.
        if (sqlDataHolderOptional.isPresent()) {
            SqlDataHolder sqlDataHolder = sqlDataHolderOptional.get();
            try {
                // The invoker is selected by the parsed SQL type, and execution is delegated to it
                // along with the callback, the driver statement and args.
                return DmlStatementInvokerFactory.getStatementInvoker(sqlDataHolder.getSqlType())
                        .invoke(dtmConnection, sqlDataHolder, iStatementExecutor, originStatement, args);
            } catch (SQLException e) {
                LOGGER.error("Sth unexpect happened when execute sql", e);
                // A SQLException is wrapped with the original kept as cause and logged with its
                // stack trace. Any other Throwable below is wrapped from its message text only and
                // logged with the SQL text.
                throw new SqlCommonException(e);
            } catch (Throwable ex) {
                LOGGER.error("Invoke statement for sql:{} failed,error message:{}", targetSql, ex.getMessage());
                throw new SqlCommonException(ex.getMessage());
            }
        }
        // Reached only when parsing yields nothing; it is the same plain callback as the
        // non-global path.
        return iStatementExecutor.callback(originStatement, args);
    }
    
    @Override
    public void close() throws SQLException {
        // Closes only the driver statement; the connection proxy stays open.
        originStatement.close();
    }
    
    @Override
    public int getMaxFieldSize() throws SQLException {
        return originStatement.getMaxFieldSize();
    }
    
    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        originStatement.setMaxFieldSize(max);
    }
    
    @Override
    public int getMaxRows() throws SQLException {
        return originStatement.getMaxRows();
    }
    
    @Override
    public void setMaxRows(int max) throws SQLException {
        originStatement.setMaxRows(max);
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        // Returns the driver's connection, not the DTMConnection proxy; code that needs the proxy
        // uses the getDtmConnection getter generated by Lombok @Data.
        return originStatement.getConnection();
    }
    
    @Override
    public void setEscapeProcessing(boolean isEnable) throws SQLException {
        originStatement.setEscapeProcessing(isEnable);
    }
    
    @Override
    public int getQueryTimeout() throws SQLException {
        return originStatement.getQueryTimeout();
    }
    
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        originStatement.setQueryTimeout(seconds);
    }
    
    @Override
    public void cancel() throws SQLException {
        originStatement.cancel();
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return originStatement.getWarnings();
    }
    
    @Override
    public void clearWarnings() throws SQLException {
        originStatement.clearWarnings();
    }
    
    @Override
    public void setCursorName(String name) throws SQLException {
        originStatement.setCursorName(name);
    }
    
    @Override
    public ResultSet getResultSet() throws SQLException {
        // Result sets come straight from the driver, so reads through them are not intercepted.
        return originStatement.getResultSet();
    }
    
    @Override
    public int getUpdateCount() throws SQLException {
        return originStatement.getUpdateCount();
    }
    
    @Override
    public boolean getMoreResults() throws SQLException {
        return originStatement.getMoreResults();
    }
    
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        return originStatement.getMoreResults(current);
    }
    
    @Override
    public int getFetchDirection() throws SQLException {
        return originStatement.getFetchDirection();
    }
    
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        originStatement.setFetchDirection(direction);
    }
    
    @Override
    public int getFetchSize() throws SQLException {
        return originStatement.getFetchSize();
    }
    
    @Override
    public void setFetchSize(int rows) throws SQLException {
        originStatement.setFetchSize(rows);
    }
    
    @Override
    public int getResultSetConcurrency() throws SQLException {
        return originStatement.getResultSetConcurrency();
    }
    
    @Override
    public int getResultSetType() throws SQLException {
        return originStatement.getResultSetType();
    }
    
    @Override
    public void addBatch(String sql) throws SQLException {
        // Batched SQL is queued on the driver without parsing; the context check happens only when
        // the batch executes.
        originStatement.addBatch(sql);
    }
    
    @Override
    public void clearBatch() throws SQLException {
        originStatement.clearBatch();
    }
    
    @Override
    public int[] executeBatch() throws SQLException {
        // Batches never go through executeStatement, so they get no SQL parsing; the context check
        // runs first, and if it throws, nothing in the batch is sent.
        DTMContext.assertNotInGlobalTransaction();
        return originStatement.executeBatch();
    }
    
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return originStatement.getGeneratedKeys();
    }
    
    @Override
    public int getResultSetHoldability() throws SQLException {
        return originStatement.getResultSetHoldability();
    }
    
    @Override
    public boolean isClosed() throws SQLException {
        return originStatement.isClosed();
    }
    
    @Override
    public boolean isPoolable() throws SQLException {
        return originStatement.isPoolable();
    }
    
    @Override
    public void setPoolable(boolean isPoolable) throws SQLException {
        originStatement.setPoolable(isPoolable);
    }
    
    @Override
    public void closeOnCompletion() throws SQLException {
        originStatement.closeOnCompletion();
    }
    
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return originStatement.isCloseOnCompletion();
    }
    
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrap and wrapper queries are answered by the driver statement rather than by this
        // proxy.
        return originStatement.unwrap(iface);
    }
    
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return originStatement.isWrapperFor(iface);
    }
}
