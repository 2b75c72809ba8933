/*
 * Wraps a physical JDBC connection so that the distributed transaction layer sits in front of it.
 * Every Connection method here passes straight to originConnection, with two exceptions: the
 * prepareCall overloads first run DTMContext.assertNotInGlobalTransaction, and setAutoCommit
 * commits through the subclass before turning auto-commit on. Methods not declared here, such as
 * commit and statement creation, come from concrete subclasses. Those subclasses share the proxy
 * data source, the physical connection and the database type held in these fields. Closing or
 * aborting the wrapper acts directly on the physical connection.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.base;

import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 代理connection的基类
 */
public abstract class AbstractConnection implements Connection { 
    
    /**
     * Proxy data source this connection belongs to, set once by the constructor and exposed
     * through getDtmDataSource.
     */
    protected DTMDataSource dtmDataSource;
    
    /**
     * Physical connection that every delegating method calls through; the constructor stores
     * whatever it is given, so a null here only fails on first use.
     */
    protected Connection originConnection;
    
    /**
     * Database type string supplied by the creator; it is only stored and returned here.
     */
    private String dbType;
    
   
    /**
     * The context check runs before the driver sees the SQL, so if it throws, no callable
     * statement is prepared on the physical connection.
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        DTMContext.assertNotInGlobalTransaction();
        return originConnection.prepareCall(sql);
    }
    
    /**
     * Same check as the single-argument form; the result-set type, concurrency and holdability go
     * to the driver unchanged.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException {
        DTMContext.assertNotInGlobalTransaction();
        return originConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    /**
     * Returns the driver's own CallableStatement, not a proxy, so later calls on it bypass this
     * wrapper.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        DTMContext.assertNotInGlobalTransaction();
        return originConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }
    
    /**
     * Rollback goes to the physical connection; DTMConnection also drops what it buffered.
     */
    public void rollback() throws SQLException {
        originConnection.rollback();
    }
    
    /**
     * Rolls back only to the given savepoint on the physical connection; savepoints are the
     * driver's objects from setSavepoint, passed through unwrapped.
     */
    public void rollback(Savepoint savepoint) throws SQLException {
        originConnection.rollback(savepoint);
    }
    
    public String nativeSQL(String sql) throws SQLException {
        return originConnection.nativeSQL(sql);
    }
    
    public boolean getAutoCommit() throws SQLException {
        return originConnection.getAutoCommit();
    }
    
    /**
     * Switching from manual to auto-commit first calls commit(), which dispatches to the subclass,
     * so its transaction-aware commit runs before the driver's mode change. For example, false
     * followed by true commits once, while true followed by true, or any call with false, commits
     * nothing here.
     */
    public void setAutoCommit(boolean isAutoCommit) throws SQLException {
        if (isAutoCommit && !getAutoCommit()){
            commit();
        }
        originConnection.setAutoCommit(isAutoCommit);
    }
    
    /**
     * Changes the driver flag with no commit step, for callers that must switch modes without
     * triggering the subclass commit.
     */
    public void setAutoCommitWithoutCommit(boolean isAutoCommit) throws SQLException {
        originConnection.setAutoCommit(isAutoCommit);
    }
    
    /**
     * Closing the wrapper closes the physical connection directly; no extra work is done at this
     * level.
     */
    public void close() throws SQLException {
        originConnection.close();
    }
    
    public boolean isClosed() throws SQLException {
        return originConnection.isClosed();
    }
    
    public DatabaseMetaData getMetaData() throws SQLException {
        return originConnection.getMetaData();
    }
    
    public boolean isReadOnly() throws SQLException {
        return originConnection.isReadOnly();
    }
    
    public void setReadOnly(boolean isReadOnly) throws SQLException {
        originConnection.setReadOnly(isReadOnly);
    }
    
    public String getCatalog() throws SQLException {
        return originConnection.getCatalog();
    }
    
    public void setCatalog(String catalog) throws SQLException {
        originConnection.setCatalog(catalog);
    }
    
    public int getTransactionIsolation() throws SQLException {
        return originConnection.getTransactionIsolation();
    }
    
    public void setTransactionIsolation(int level) throws SQLException {
        originConnection.setTransactionIsolation(level);
    }
    
    public SQLWarning getWarnings() throws SQLException {
        return originConnection.getWarnings();
    }
    
    public void clearWarnings() throws SQLException {
        originConnection.clearWarnings();
    }
    
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return originConnection.getTypeMap();
    }
    
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        originConnection.setTypeMap(map);
    }
    
    public int getHoldability() throws SQLException {
        return originConnection.getHoldability();
    }
    
    public void setHoldability(int holdability) throws SQLException {
        originConnection.setHoldability(holdability);
    }
    
    public Savepoint setSavepoint() throws SQLException {
        return originConnection.setSavepoint();
    }
    
    public Savepoint setSavepoint(String name) throws SQLException {
        return originConnection.setSavepoint(name);
    }
    
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        originConnection.releaseSavepoint(savepoint);
    }
    
    public Clob createClob() throws SQLException {
        return originConnection.createClob();
    }
    
    public Blob createBlob() throws SQLException {
        return originConnection.createBlob();
    }
    
    public NClob createNClob() throws SQLException {
        return originConnection.createNClob();
    }
    
    public SQLXML createSQLXML() throws SQLException {
        return originConnection.createSQLXML();
    }
    
    public boolean isValid(int timeout) throws SQLException {
        return originConnection.isValid(timeout);
    }
    
    public String getClientInfo(String name) throws SQLException {
        return originConnection.getClientInfo(name);
    }
    
    public Properties getClientInfo() throws SQLException {
        return originConnection.getClientInfo();
    }
    
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        originConnection.setClientInfo(properties);
    }
    
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        originConnection.setClientInfo(name, value);
    }
    
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return originConnection.createArrayOf(typeName, elements);
    }
    
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return originConnection.createStruct(typeName, attributes);
    }
    
    public String getSchema() throws SQLException {
        return originConnection.getSchema();
    }
    
    public void setSchema(String schema) throws SQLException {
        originConnection.setSchema(schema);
    }
    
    /**
     * abort goes straight to the driver and does not call rollback(), so any rollback handling a
     * subclass adds is not run.
     */
    public void abort(Executor executor) throws SQLException {
        originConnection.abort(executor);
    }
    
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        originConnection.setNetworkTimeout(executor, milliseconds);
    }
    
    public int getNetworkTimeout() throws SQLException {
        return originConnection.getNetworkTimeout();
    }
    
    /**
     * Unwrap and wrapper queries are answered by the driver connection rather than by this proxy.
     */
    public <T> T unwrap(Class<T> iClass) throws SQLException {
        return originConnection.unwrap(iClass);
    }
    
    public boolean isWrapperFor(Class<?> iClass) throws SQLException {
        return originConnection.isWrapperFor(iClass);
    }
    
    public DTMDataSource getDtmDataSource() {
        return dtmDataSource;
    }
    
    public Connection getOriginConnection() {
        return originConnection;
    }
    
    public String getDbType() {
        return dbType;
    }
    
    /**
     * Stores the three shared values with no checks; subclasses pass them in before any delegating
     * method is used.
     */
    public AbstractConnection(DTMDataSource dtmDataSource, Connection originConnection, String dbType) {
        this.dtmDataSource = dtmDataSource;
        this.originConnection = originConnection;
        this.dbType = dbType;
    }
}
