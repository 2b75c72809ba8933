/*
 * Wraps a JDBC connection so that row changes made inside a global transaction are collected and
 * reported when the transaction commits. Statements created here are wrapped in DTM statement
 * types that hold this connection. Callers feed two per-connection buffers through prepareLockData
 * and prepareTranLog: one holds primary-key lock strings per table, the other holds before/after
 * image records. commit joins the lock strings into the context's lock data, starts a non-invasive
 * branch through the shared data source manager, flushes the image records and commits the
 * underlying connection, then ends the branch with success or failure. The buffers are emptied
 * after a branch commit, after a bypassed commit, and on rollback.
 */
package com.huawei.middleware.dtm.client.datasource.proxy;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.TimeWaitUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.DTMDataSourceManager;
import com.huawei.middleware.dtm.client.datasource.DTMTranInfoManager;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.common.basic.TranInfoState;
import com.huawei.middleware.dtm.client.datasource.exception.LockConflictException;
import com.huawei.middleware.dtm.client.datasource.exception.LockWaitTimeoutException;
import com.huawei.middleware.dtm.client.datasource.proxy.base.AbstractConnection;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Description: A delegate Connection for DTM
 *
 */
public class DTMConnection extends AbstractConnection implements Connection {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shared singleton used for remote lock queries and to start and end the non-invasive branch.
     */
    private static final DTMDataSourceManager DTM_DATA_SOURCE_MANAGER = DTMDataSourceManager.getSingleInstance();

    /**
     * Maps a table name to its comma-joined primary-key strings. For example, two updates on table
     * t with keys 1 and then 2 leave the entry "1,2".
     */
    private Map<String, String> lockKeysBuffer;

    /**
     * Holds one SqlTranInfo per prepareTranLog call, in call order, until commit flushes the list.
     */
    private List<SqlTranInfo> tranInfoBuffer;

    public DTMConnection(DTMDataSource dtmDataSource, Connection originConnection, String dbType) {
        super(dtmDataSource, originConnection, dbType);
        lockKeysBuffer = new HashMap<>();
        tranInfoBuffer = new LinkedList<>();
    }

    /**
     * Empties only this connection's buffers; the lock keys held in the DTM context are cleared
     * separately by commit.
     */
    private void clearTranInfoData() {
        lockKeysBuffer.clear();
        tranInfoBuffer.clear();
    }

    /**
     * buildPrimaryKeys
     *
     * @param record record
     * @return primary keys
     */
    private String buildPrimaryKeys(Record record) {
        // Each element of getAllPrimaryFields is a group of fields. Values inside a group are
        // joined with "##" and groups are joined with ",", so groups (1,a) and (2,b) give
        // "1##a,2##b". Each value goes through toString, so a null key value throws
        // NullPointerException here.
        return record.getAllPrimaryFields().stream()
                .map(fields -> fields.stream()
                        .map(field -> field.getValue().toString())
                        .collect(Collectors.joining("##"))
                ).collect(Collectors.joining(","));
    }

    /**
     * check lock for the primary keys of the record
     *
     * @param record record
     * @throws LockConflictException conflict
     * @throws DTMClientException exception
     **/
    public void checkLock(Record record) throws LockConflictException, DTMClientException {
        // A record of size zero has no keys to query, so the remote lock query is skipped.
        if (record.size() == 0) {
            return;
        }
        // The query key has the form "table:keys", the same shape commit later sends as lock data
        // for each table.
        DTM_DATA_SOURCE_MANAGER.lockQuery(dtmDataSource.getIdentifier(),
                record.getTable().getTableName() + ":" + buildPrimaryKeys(record));
    }

    private void appendLockKey(Record record) {
        String tableName = record.getTableName();
        String pkValue = buildPrimaryKeys(record);
        // A blank key string adds nothing, so the table gets no entry at all.
        if (StringUtils.isBlank(pkValue)) {
            return;
        }

        // The first key string for a table is stored as is, and later ones are appended after a
        // comma without removing duplicates. For example, "1##a" plus "2##b" becomes "1##a,2##b".
        lockKeysBuffer.compute(record.getTableName(), (table, lockKeys) -> {
            if (StringUtils.isBlank(lockKeys)) {
                return pkValue;
            }
            return lockKeys + "," + pkValue;
        });
        LOGGER.info("Global tx:{} append lock:{} with table:{}",
                DTMContext.getDTMContext().getGlobalTxId(), pkValue, tableName);
    }

    /**
     * prepare lock data
     *
     * @param sqlType sqlType
     * @param beforeImage before image
     * @param afterImage after image
     */
    public void prepareLockData(SqlType sqlType, Record beforeImage, Record afterImage) {
        // When neither image has rows, no key is recorded.
        if (beforeImage.getRows().isEmpty() && afterImage.getRows().isEmpty()) {
            return;
        }

        // DELETE takes its keys from the before image; every other SQL type takes them from the
        // after image.
        Record lockKeyRecord = afterImage;
        if (sqlType == SqlType.DELETE) {
            lockKeyRecord = beforeImage;
        }
        appendLockKey(lockKeyRecord);
    }

    /**
     * prepare tran log data
     *
     * @param sqlType sql type
     * @param tableName table name
     * @param beforeImage beforeImage
     * @param afterImage afterImage
     */
    public void prepareTranLog(SqlType sqlType, String tableName, Record beforeImage, Record afterImage) {
        // Nothing is checked here, and duplicates are kept; each entry is written at commit only
        // when the list is non-empty.
        tranInfoBuffer.add(new SqlTranInfo(sqlType, tableName, beforeImage, afterImage));
    }

    /**
     * commit
     *
     * @throws SQLException exception
     */
    @Override
    public void commit() throws SQLException {
        DTMContext dtmContext = DTMContext.getDTMContext();
        // TCC-pattern branches and work outside a global transaction bypass branch registration.
        boolean doNotRunIfNotInGlobalTx = DTMContext.notInGlobalTransaction() || DTMContext.inTCC();
        // On the bypass path, the close-transaction switch also forces a plain commit. Both
        // buffers and the context lock keys are cleared so they don't carry into the next
        // transaction on this connection.
        if (DTMClientConfiguration.getSingleInstance().isCloseTransactionSwitch() || doNotRunIfNotInGlobalTx) {
            LOGGER.debug("branch is not in a global transaction or fault release, global tx id {}, pattern {}",
                    DTMContext.getDTMContext().getGlobalTxId(), DTMContext.getDTMContext().getPattern());
            originConnection.commit();
            clearTranInfoData();
            dtmContext.clearLockKeys();
            return;
        }

        // With nothing buffered, the local commit runs without a branch and the finally-block
        // cleanup is not reached.
        if (lockKeysBuffer.isEmpty() && tranInfoBuffer.isEmpty()) {
            LOGGER.warn("No lock keys and tran info exists, just do original.");
            originConnection.commit();
            return;
        }

        try {
            // The branch context is backed up before parentTxId is overwritten below, and the
            // finally block restores it whether the commit succeeds or fails.
            DTMContext.backupBranchContext();

            // Joins the per-table entries as "table:keys" separated by ";". For example,
            // {t1="1,2", t2="7"} becomes "t1:1,2;t2:7", in HashMap iteration order.
            dtmContext.setLockData(lockKeysBuffer.entrySet().stream()
                    .map(lockObj -> lockObj.getKey() + ":" + lockObj.getValue())
                    .collect(Collectors.joining(";")));
            // The current branch id becomes the parent before the new branch starts, so the branch
            // opened next is recorded under it.
            dtmContext.setParentTxId(dtmContext.getBranchTxId());
            LOGGER.debug("DTM non invasive branch transaction begin" + " with globalTxId:{} and dataSource: {}",
                    dtmContext.getGlobalTxId(), dtmDataSource.getIdentifier());
            // If starting the branch throws, neither branch-end call runs, but the finally block
            // still restores the context and clears the buffers.
            DTM_DATA_SOURCE_MANAGER.nonInvasiveBranchStart(dtmDataSource);

            try {
                // The image records are flushed through this connection before the local commit,
                // so they are written ahead of that commit.
                if (!tranInfoBuffer.isEmpty()) {
                    DTMTranInfoManager.getSingleInstance().flushTranImageInfo(this, TranInfoState.NORMAL);
                }
                // Once the local commit succeeds, the branch is ended with true below.
                originConnection.commit();
            } catch (Throwable throwable) {

                // Any failure in the flush or the commit ends the branch with false before
                // rethrowing. Java's precise rethrow lets a Throwable be rethrown here, because
                // only SQLException or unchecked throwables can reach this catch.
                LOGGER.error("Run non invasive branch commit failed,context:{},error message:{}", dtmContext,
                        StackTraceUtil.traceStackMessage(throwable));
                DTM_DATA_SOURCE_MANAGER.nonInvasiveBranchEnd(false);
                throw throwable;
            }

            DTM_DATA_SOURCE_MANAGER.nonInvasiveBranchEnd(true);
        } finally {
            // This cleanup runs on both success and failure, and also resets the context's
            // wait-lock-timeout flag.
            LOGGER.debug("DTM noninvasive branch transaction end," + " DtmContext: {}", dtmContext);
            DTMContext.recoverBranchContext();
            clearTranInfoData();
            dtmContext.clearLockKeys();
            dtmContext.setWaitLockTimeout(false);
        }
    }

    @Override
    public void rollback() throws SQLException {
        // Rollback empties this connection's buffers but leaves the context lock keys untouched.
        super.rollback();
        clearTranInfoData();
    }

    /**
     * createStatement function
     *
     * @return Statement
     * @throws SQLException Exception
     */
    @Override
    public Statement createStatement() throws SQLException {
        // Every createStatement overload returns a DTMStatement bound to this connection, so its
        // executions can feed the buffers.
        return new DTMStatement<>(this, originConnection.createStatement());
    }

    /**
     * createStatement function
     *
     * @param resultSetType int
     * @param resultSetConcurrency int
     * @return Statement
     * @throws SQLException Exception
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new DTMStatement<>(this,
                originConnection.createStatement(resultSetType, resultSetConcurrency));
    }

    /**
     * createStatement function
     *
     * @param resultSetType int
     * @param resultSetConcurrency int
     * @param resultSetHoldability int
     * @return Statement
     * @throws SQLException Exception
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return new DTMStatement<>(this,
                originConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Unlike the other overloads, the plain form always asks the driver for generated keys.
        return new DTMPreparedStatement(this, originConnection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS), sql);
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @param resultSetType int
     * @param resultSetConcurrency int
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return new DTMPreparedStatement(this,
                originConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @param resultSetType int
     * @param resultSetConcurrency int
     * @param resultSetHoldability int
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return new DTMPreparedStatement(this,
                originConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @param autoGeneratedKeys int
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return new DTMPreparedStatement(this,
                originConnection.prepareStatement(sql, autoGeneratedKeys), sql);
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @param columnNames String[]
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        PreparedStatement preparedStatement = originConnection.prepareStatement(
                sql, columnNames);
        return new DTMPreparedStatement(this, preparedStatement, sql);
    }

    /**
     * prepareStatement function
     *
     * @param sql String
     * @param columnIndexes int[]
     * @return PreparedStatement
     * @throws SQLException Exception
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        PreparedStatement preparedStatement = originConnection.prepareStatement(
                sql, columnIndexes);
        return new DTMPreparedStatement(this, preparedStatement, sql);
    }

    /**
     * Returns the live map rather than a copy, so changes made by a test are seen by commit.
     */
    @VisibleForTesting
    public Map<String, String> getLockKeysBuffer() {
        return lockKeysBuffer;
    }

    @VisibleForTesting
    public List<SqlTranInfo> getTranInfoBuffer() {
        return tranInfoBuffer;
    }

    /**
     * lockWaitTimeoutCheck
     *
     * @param retryTimes retry
     * @param operateType operate
     * @param lockConflict conflict
     * @throws LockWaitTimeoutException timeout
     */
    public void lockWaitTimeoutCheck(int retryTimes, String operateType, LockConflictException lockConflict)
            throws LockWaitTimeoutException {
        // retryTimes is a local copy, so the caller must count down its own value. Passing 0 gives
        // -1 and throws; passing 3 only sleeps for the configured lock retry interval.
        if (--retryTimes < 0) {
            throw new LockWaitTimeoutException(operateType + " global lock timeout with global tx id: "
                    + DTMContext.getDTMContext().getGlobalTxId(), lockConflict);
        }
        TimeWaitUtils.waitForAWhile(DTMClientConfiguration.getSingleInstance().getLockRetryInternal());
    }
}
