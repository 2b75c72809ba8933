/*
 * Records each branch's captured data images as a serialized blob in a tran info table on the
 * branch's own connection, and later replays them in reverse to undo the branch. A data source
 * must be registered first so that an adapter exists; createDtmTranInfoTable then creates the
 * table if it is missing. flushTranImageInfo takes the global and branch ids from DTMContext and
 * inserts the encoded tran info buffer of the connection. rollback opens a raw connection, reads
 * the stored rows for the branch, hands each decoded entry to a rollback actuator chosen by SQL
 * type, deletes the rows and commits, reporting failures as retryable or not. deleteTranLog
 * removes the rows for a batch of branch ids on a caller-supplied connection.
 */
package com.huawei.middleware.dtm.client.datasource;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.BlobUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.JdbcCloseUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.adapter.IDbAdapter;
import com.huawei.middleware.dtm.client.datasource.adapter.impl.MysqlAdapter;
import com.huawei.middleware.dtm.client.datasource.adapter.impl.PostgresAdapter;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.RollbackActuatorFactory;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.common.basic.TranInfoState;
import com.huawei.middleware.dtm.client.datasource.exception.DirtyWriteException;
import com.huawei.middleware.dtm.client.datasource.exception.TranInfoInvalidException;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.datasource.serialization.TranInfoSerializerFactory;
import com.huawei.middleware.dtm.client.datasource.util.BaseTranInfoManager;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;
import com.huawei.middleware.dtm.client.exception.TransactionExceptionCode;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Db tran log manager
 **/
public final class DTMTranInfoManager extends BaseTranInfoManager {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * One adapter per data source identifier; putIfAbsent keeps the first one registered.
     */
    private final Map<String, IDbAdapter> adapterMap = new HashMap<>();

    private DTMTranInfoManager() {
    }

    /**
     * Holder idiom: the instance is created on the first getSingleInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final DTMTranInfoManager INSTANCE = new DTMTranInfoManager();
    }

    /**
     * Get the singleton instance
     *
     * @return db tran log manager
     */
    public static DTMTranInfoManager getSingleInstance() {
        return DTMTranInfoManager.SingletonHolder.INSTANCE;
    }

    /**
     * generateDbAdapter
     *
     * @param dbType database type, decided by the datasource in use
     * @return database adapter
     */
    public static IDbAdapter generateDbAdapter(String dbType) {
        // Matching is exact and case-sensitive; a null dbType makes the String switch throw
        // NullPointerException.
        switch (dbType) {
            case "mysql":
                return new MysqlAdapter();
            case "postgresql":
                return new PostgresAdapter();
            default:
                throw new NotSupportedException("DbType[" + dbType + "] is not support yet!");
        }
    }

    /**
     * 建表
     *
     * @param dataSource : datasource
     */
    public void createDtmTranInfoTable(DTMDataSource dataSource)
            throws SQLException {
        String identifier = dataSource.getIdentifier();

        IDbAdapter dbAdapter = adapterMap.get(identifier);

        if (dbAdapter == null) {
            LOGGER.warn(" {} don't have matched dbAdapter", identifier);
            return;
        }
        // The existence check comes first, so repeated calls create the table only once.
        if (dbAdapter.checkTableExist(tranInfoTableName)) {
            return;
        }
        dbAdapter.createTableDtmTranInfo(tranInfoTableName);

    }


    public void registerDataSource(DTMDataSource dataSource) {
        // An unsupported db type throws before anything is stored; a repeat registration
        // initialises an adapter that putIfAbsent then discards.
        IDbAdapter adapter = generateDbAdapter(dataSource.getDbType());
        adapter.init(dataSource);
        adapterMap.putIfAbsent(dataSource.getIdentifier(), adapter);
    }

    /**
     * flush tran info to the tran info table
     *
     * @param dtmConnection  DTMConnection
     * @param tranInfoState TranLogState
     */
    public void flushTranImageInfo(DTMConnection dtmConnection,
                                   TranInfoState tranInfoState) throws SQLException {

        assertDbSupport(dtmConnection.getDbType());
        // The ids come from DTMContext, not from the connection, so the context must hold the
        // branch whose buffer is being flushed.
        DTMContext dtmContext = DTMContext.getDTMContext();
        long globalTxId = dtmContext.getGlobalTxId();
        long branchTxId = dtmContext.getBranchTxId();
        String tranInfoContent =
                TranInfoSerializerFactory.getSingleInstance().getTranSerializer().encode(
                        dtmConnection.getTranInfoBuffer());

        // Written through the connection returned by getOriginConnection, so the row commits or
        // rolls back with whatever transaction that connection is in.
        insertTranInfo(dtmConnection.getOriginConnection(), globalTxId, branchTxId, tranInfoContent, tranInfoState);
    }

    private void insertTranInfo(final Connection connection, final long globalTxId, final long branchTxId,
                                final String tranInfoContent, final TranInfoState tranInfoState) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Flushing tran info: {} with globalTxId: {} branch Tx Id: {} state：{}",
                    tranInfoContent,
                    globalTxId,
                    branchTxId,
                    tranInfoState);
        }
        // Parameter order follows insertTranInfoSql: branch id, global id, serialized info as a
        // blob, then the numeric state value.
        try (PreparedStatement pst = connection.prepareStatement(insertTranInfoSql)) {
            pst.setLong(1, branchTxId);
            pst.setLong(2, globalTxId);
            pst.setBlob(3, BlobUtils.string2blob(tranInfoContent));
            pst.setInt(4, tranInfoState.getValue());
            pst.executeUpdate();
        }
    }

    private boolean rollbackTranInfo(DTMDataSource dtmDataSource, Connection conn, PreparedStatement
            selectPst) throws SQLException {
        boolean tranInfoExists = false;
        try (ResultSet rs = selectPst.executeQuery()) {
            while (rs.next()) {
                tranInfoExists = true;
                // A row not in NORMAL state aborts the replay with TranInfoInvalidException before
                // its images are applied; entries from earlier rows in the same result may already
                // have been undone.
                TranInfoState tranInfoState = TranInfoState.valueOf(rs.getInt("info_status"));
                if (tranInfoState != TranInfoState.NORMAL) {
                    throw new TranInfoInvalidException();
                }
                String rollbackInfo = BlobUtils.blob2string(rs.getBlob("tran_info"));
                List<SqlTranInfo> dtmTranInfoList = TranInfoSerializerFactory.getSingleInstance().getTranSerializer()
                        .decode(rollbackInfo);
                // Entries are undone last to first, so later changes are reverted before earlier
                // ones; for example, with entries [insert A, update A], the update is reverted
                // before the insert.
                for (int i = dtmTranInfoList.size() - 1; i > -1; i--) {
                    SqlTranInfo sqlTranInfo = dtmTranInfoList.get(i);
                    // Table metadata is looked up on the data source by table name and primary
                    // rows are set before the actuator for the entry's SQL type runs.
                    sqlTranInfo.setTable(dtmDataSource.getTable(sqlTranInfo.getTableName()));
                    sqlTranInfo.setPrimaryRows();
                    RollbackActuatorFactory.getRollbackActuator(sqlTranInfo.getSqlType())
                            .rollbackTranInfo(dtmDataSource, conn, sqlTranInfo);
                }
            }
        }

        // False when the query returned no rows, so the caller skips the delete.
        return tranInfoExists;
    }

    private void selectTranInfoToRollback(DTMDataSource dtmDataSource, Connection conn, long globalTxId,
                                          long branchTxId) throws SQLException {
        try {
            /* query tran info */
            try (PreparedStatement selectPst = conn.prepareStatement(selectTranInfoWithStatusSql)) {
                // Only the branch id is bound; the global id is used here just for logging.
                selectPst.setLong(1, branchTxId);
                boolean tranInfoExists = rollbackTranInfo(dtmDataSource, conn, selectPst);
                // The delete condition is built by formatting " = <branchTxId>" into
                // deleteDtmTranInfoSql, for example " = 42", and runs only when rows were found.
                if (tranInfoExists) {
                    /* if tran info is already rollback, delete it */
                    try (PreparedStatement deletePst = conn.prepareStatement(
                            String.format(Locale.ENGLISH, deleteDtmTranInfoSql, " = " + branchTxId))) {
                        deletePst.execute();
                    }
                }
            }
        } catch (TranInfoInvalidException ex) {
            // An invalid state is logged and treated as handled: no delete happens, and the commit
            // below still runs, which also commits any undo already applied for earlier rows.
            LOGGER.warn("Transaction {}-{} info state is not valid, it will be deleted until expire.",
                    globalTxId,
                    branchTxId);
        }

        // The undo statements and the delete commit together, because rollback() turned autocommit
        // off before calling here.
        conn.commit();
    }

    /**
     * Rollback according params
     *
     * @param dtmDataSource: data source to do rollback
     * @param globalTxId:    global tran id
     * @param branchTxId:    branch tran id
     */
    public void rollback(DTMDataSource dtmDataSource, long globalTxId,
                         long branchTxId) throws DTMClientException {
        assertDbSupport(dtmDataSource.getDbType());
        Connection conn = null;
        LOGGER.info("Rollback branch:{}-{} for db:{}", globalTxId, branchTxId, dtmDataSource.getIdentifier());
        try {
            conn = dtmDataSource.getOriginConnection();

            // With autocommit off, the undo writes and the info delete commit or roll back as one
            // unit.
            conn.setAutoCommit(false);
            selectTranInfoToRollback(dtmDataSource, conn, globalTxId, branchTxId);
        } catch (Throwable e) {
            // conn is still null only if getOriginConnection threw.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    LOGGER.warn("Failed to rollback resource, error message:{} ... ",
                            StackTraceUtil.traceStackMessage(rollbackEx));
                }
            }
            // Only DirtyWriteException is reported as non-retryable; every other Throwable,
            // including Errors and SQL failures, is wrapped as retryable.
            if (e instanceof DirtyWriteException) {
                throw new DTMClientException(TransactionExceptionCode.BRANCH_ROLLBACK_FAILED_UNRETRYABLE,
                        "Rollback tran info with: " + globalTxId + "-" + branchTxId + " failed.", e);
            } else {
                throw new DTMClientException(TransactionExceptionCode.BRANCH_ROLLBACK_FAILED_RETRYABLE,
                        "Rollback tran info with: " + globalTxId + "-" + branchTxId + " failed.", e);
            }
        } finally {
            // The connection is closed on every path, after the commit or after the rollback
            // attempt.
            JdbcCloseUtils.closeConnection(conn);
        }
    }

    /**
     * delete tran log
     *
     * @param branchIds branch IDs to be deleted
     */
    public void deleteTranLog(List<Long> branchIds, Connection conn)
            throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("delete tran log for branches:{}", branchIds);
        }
        // A null or empty list returns without touching the connection.
        if (branchIds == null || branchIds.isEmpty()) {
            return;
        }
        // The ids are joined into an IN list; for example, [3, 7] yields " IN  ( 3,7 ) " formatted
        // into deleteDtmTranInfoSql. Nothing is committed here, so the caller's transaction on
        // conn decides.
        try (PreparedStatement deletePst = conn.prepareStatement(String.format(Locale.ENGLISH, deleteDtmTranInfoSql, " "
                + "IN " + branchIds.stream().map(String::valueOf).collect(
                Collectors.joining(",", " ( ", " ) "))))) {
            deletePst.execute();
        }
    }

}
