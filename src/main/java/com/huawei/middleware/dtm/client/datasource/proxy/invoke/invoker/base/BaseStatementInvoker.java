package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.TimeWaitUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.exception.LocalConflictException;
import com.huawei.middleware.dtm.client.datasource.exception.LockConflictException;
import com.huawei.middleware.dtm.client.datasource.exception.LockWaitTimeoutException;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.base.api.IStatementExecutor;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

import java.lang.invoke.MethodHandles;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Sql is the base class of DML statement processors in the data process opened in DataSource
 * <p>
 * Base statement invoker
 *
 */
public abstract class BaseStatementInvoker implements IStatementInvoker {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String SELECT_SQL_WITH_CONDITION_TEMPLATE = "SELECT %s FROM %s WHERE %s";

    private static final String SELECT_SQL_WITHOUT_CONDITION_TEMPLATE = "SELECT %s FROM %s";
    private static final String SELECT_SQL_WITH_CONDITION_TEMPLATE_FOR_UPDATE = "SELECT %s FROM %s WHERE %s FOR UPDATE";

    private static final String SELECT_SQL_WITHOUT_CONDITION_TEMPLATE_FOR_UPDATE = "SELECT %s FROM %s FOR UPDATE";


    /**
     * DML statement processor, first determine whether auto-commit is turned on,
     * 1. If auto-commit is turned on, this method will turn off auto-commit, and turn it on after the processor of this method is executed
     * 2. If auto-commit is off, there is no such care
     *
     * @param dtmConnection       DTMConnection object associated with the date process
     * @param sqlDataHolder       Holder of sql metadata;For single table holders, this holder is newly created;
     * @param iStatementExecutor  Execution function of data process
     * @param statement           Statement when data process opened
     * @param args                Array of parameter values used to set precompiled statements
     * @param <S>                 Statement when data process opened
     * @param <R>                 Process returns
     * @return Execution return data
     * @throws Exception Exception returns
     */
    @Override
    public <R, S extends Statement> R invoke(DTMConnection dtmConnection,
                                             SqlDataHolder sqlDataHolder,
                                             IStatementExecutor<R, S> iStatementExecutor,
                                             S statement,
                                             Object... args) throws Exception {
        if (dtmConnection.getAutoCommit()) {
            return invokerAutoCommitTrue(dtmConnection, iStatementExecutor, statement, sqlDataHolder, args);
        }
        DTMContext dtmContext = DTMContext.getDTMContext();
        dtmContext.setWaitLockTimeout(true);
        return invokerAutoCommitFalse(dtmConnection, iStatementExecutor, statement, sqlDataHolder, args);
    }

    /**
     * Data process execution logic for auto-commit is set to false
     *
     * @param dtmConnection       DTMConnection object associated with the date process
     * @param iStatementExecutor  Execution function of data process
     * @param statement           Statement when data process opened
     * @param sqlDataHolder       Holder of sql metadata;For single table holders, this holder is newly created;
     * @param args                Array of parameter values used to set precompiled statements
     * @param <S>                 Statement when data process opened
     * @param <R>                 Process returns
     * @return Execution return data
     * @throws Exception Exception of statement returns
     */
    protected <R, S extends Statement> R invokerAutoCommitFalse(DTMConnection dtmConnection,
                                                                IStatementExecutor<R, S> iStatementExecutor,
                                                                S statement,
                                                                SqlDataHolder sqlDataHolder,
                                                                Object... args) throws Exception {
        // The conflict budget is read once per call, so each call starts with the full configured
        // count.
        int retryTimes = DTMClientConfiguration.getSingleInstance().getLockRetryTimes();
        // Each pass re-reads the before image, so a retry works on the current rows, not on the
        // image from a failed attempt.
        while (true) {
            try {
                // The before image is taken with FOR UPDATE before the statement runs, so the rows
                // stay locked until the local transaction ends.
                Record beforeImage = preInvokerImage(dtmConnection, statement, sqlDataHolder);

                R result = iStatementExecutor.callback(statement, args);
                // assertEquals here always returns true, so this branch is reached only through a
                // subclass that overrides it.
                if (!assertEquals(getExpectAffectRows(sqlDataHolder), result)) {
                    throw new LocalConflictException("sql execute failed for dirty data.");
                }
                // The after image must follow the callback, because it reads the rows the
                // statement has just changed.
                Record afterImage = postInvokerImage(dtmConnection, statement, sqlDataHolder, beforeImage);
                // Lock data is prepared for every successful run, even when no transaction log is
                // written below.
                dtmConnection.prepareLockData(sqlDataHolder.getSqlType(), beforeImage, afterImage);
                // When the statement reports 0 affected rows, there is nothing to undo and no
                // transaction log is written.
                if (needRollback(result)) {
                    dtmConnection.prepareTranLog(sqlDataHolder.getSqlType(), sqlDataHolder.getTableMeta().getTableName(),
                            beforeImage, afterImage);
                }
                return result;
            } catch (LocalConflictException localConflict) {
                // The raw connection is rolled back so the locks and changes of the failed attempt
                // are released before the next pass.
                dtmConnection.getOriginConnection().rollback();
                // The count is lowered here and once more inside retryTimesCheck. With 3
                // configured, conflicts leave 2 then 1, 1 then 0, and 0 then -1, so the third
                // conflict is rethrown after two waits.
                retryTimes -= 1;
                retryTimesCheck(retryTimes, localConflict);
            }
        }
    }

    /**
     * Validate the parameters that cause the scene operation to fail or the number of retries exceeds the threshold
     *
     * @param retryTimes   Retry times
     * @param operateType  Operation type
     * @param lockConflict Lock conflict
     * @throws LockWaitTimeoutException On lock wait timeout
     */
    protected void lockWaitTimeoutCheck(int retryTimes, String operateType, LockConflictException lockConflict) throws LockWaitTimeoutException {
        // This decrement changes only the local copy; the caller has already lowered its own
        // count.
        retryTimes -= 1;
        if (retryTimes < 0) {
            throw new LockWaitTimeoutException(
                    operateType + " global lock timeout with global tx id: " + DTMContext.getDTMContext().getGlobalTxId(), lockConflict);
        }
        // The wait happens only when the budget is not used up, so the last failure is thrown
        // without delay.
        TimeWaitUtils.waitForAWhile(DTMClientConfiguration.getSingleInstance().getLockRetryInternal());
    }

    /**
     * The data process execution logic when auto-commit is set to true
     *
     * @param dtmConnection       DTMConnection object associated with the date process
     * @param iStatementExecutor  Execution function of data process
     * @param statement           Statement when data process opened
     * @param sqlDataHolder       Holder of sql metadata;For single table holders, this holder is newly created;
     * @param args                Array of parameter values used to set precompiled statements
     * @param <S>                 Statement when data process opened
     * @param <R>                 Process returns
     * @return Execution return data
     * @throws Exception Exception of statement returns
     */
    private <R, S extends Statement> R invokerAutoCommitTrue(DTMConnection dtmConnection,
                                                             IStatementExecutor<R, S> iStatementExecutor,
                                                             S statement,
                                                             SqlDataHolder sqlDataHolder,
                                                             Object... args) throws Exception {

        // This budget is for LockConflictException and is separate from the LocalConflictException
        // budget used inside invokerAutoCommitFalse.
        int retryTimes = DTMClientConfiguration.getSingleInstance().getLockRetryTimes();
        try {
            // Auto-commit is switched off so that the image reads, the statement and the prepared
            // lock and log data commit together.
            dtmConnection.setAutoCommit(false);
            while (true) {
                try {
                    R result = invokerAutoCommitFalse(dtmConnection, iStatementExecutor, statement, sqlDataHolder,
                            args);
                    // This commit stands in for the auto-commit the caller expects. A failure here
                    // is caught below and rolled back.
                    dtmConnection.commit();
                    return result;
                } catch (LockConflictException lockConflict) {
                    // The rollback releases the row locks held by this attempt before waiting and
                    // trying again.
                    dtmConnection.getOriginConnection().rollback();
                    retryTimes -= 1;
                    lockWaitTimeoutCheck(retryTimes, "Acquire", lockConflict);
                }
            }
        } catch (Exception throwable) {
            // Any other failure, including a used-up retry budget, rolls back the local work and
            // is then rethrown to the caller.
            dtmConnection.getOriginConnection().rollback();
            LOGGER.error("Transaction:{} auto commit fail, error message: {}",
                    DTMContext.getDTMContext().getGlobalTxId(), throwable.getMessage());
            throw throwable;
        } finally {
            // Auto-commit is restored without a commit, since the work has already been committed
            // or rolled back above.
            dtmConnection.setAutoCommitWithoutCommit(true);
        }
    }

    /**
     * Verify that the number of expected affected rows matches the number of actual affected rows
     *
     * @param expect Number of expected impact entries
     * @param result Actual rows of impact
     * @param <R>    Object class;
     * @return Determine the result
     */
    protected <R> boolean assertEquals(int expect, R result) {
        // The base check accepts every result. Subclasses can compare expect with the result to
        // detect dirty data.
        return true;
    }

    /**
     * get The number of affected rows needs to be retrieved from the metadata object of type SQL
     *
     * @param sqlDataHolder Metadata holder of type SQL
     * @return The number of affected rows expected
     */
    protected int getExpectAffectRows(SqlDataHolder sqlDataHolder) {
        // The expected count is the number of affect-value groups. For example, 3 parameter lists
        // give 3.
        return sqlDataHolder.getAffectValues().size();
    }

    /**
     * Determine whether a rollback is required. If the current processing is successful, determine the number of impact rows.
     * 1. If the number of impact rows is 0, no rollback is required.
     * 2. If the number of impact rows is not 0, a rollback is required.
     *
     * @param result Actual rows of impact
     * @param <R>    Actual rows of impact
     * @return Determine the result
     */
    protected <R> boolean needRollback(R result) {
        // Only an Integer result is checked. Any other type, such as a ResultSet or Long, always
        // gets a transaction log.
        if (result instanceof Integer) {
            Integer affectRows = (Integer) result;
            if (affectRows == 0) {
                LOGGER.info("affect rows = 0, no need trans log.");
                return false;
            }
        }
        return true;
    }

    /**
     * Verify method
     *
     * @param retryTimes     Number of retries
     * @param localConflict  Local data conflict exception
     * @throws LocalConflictException Local data conflict exception
     */
    protected void retryTimesCheck(int retryTimes, LocalConflictException localConflict) throws LocalConflictException {
        // The caller already lowered the count, so this local decrement makes the exit condition
        // one step stricter.
        retryTimes -= 1;
        if (retryTimes < 0) {
            throw localConflict;
        }
        TimeWaitUtils.waitForAWhile(DTMClientConfiguration.getSingleInstance().getLockRetryInternal());
    }

    /**
     * Get record image
     *
     * @param dtmConnection    DTMConnection object associated with the date process
     * @param sqlDataHolder    SQL data holder
     * @param queryColumns     Need to query columns
     * @param whereConditions  Statement filters query conditions
     * @param allAffectValues  All affected values
     * @param forUpdate        Whether to lock the data
     * @return Execution data
     * @throws SQLException Invalid query statement exception
     */
    protected Record getRecordImage(DTMConnection dtmConnection, SqlDataHolder sqlDataHolder, String queryColumns,
                                    String whereConditions, List<List<Object>> allAffectValues,
                                    boolean forUpdate) throws SQLException {
        String selectSql;
        if (forUpdate) {
            // A blank whereConditions uses the template without WHERE. The extra format argument
            // is then ignored by String.format.
            selectSql = StringUtils.isBlank(whereConditions) ? SELECT_SQL_WITHOUT_CONDITION_TEMPLATE_FOR_UPDATE
                    : SELECT_SQL_WITH_CONDITION_TEMPLATE_FOR_UPDATE;
        } else {
            selectSql = StringUtils.isBlank(whereConditions) ? SELECT_SQL_WITHOUT_CONDITION_TEMPLATE
                    : SELECT_SQL_WITH_CONDITION_TEMPLATE;
        }
        // Locale.ENGLISH keeps the generated SQL independent of the default locale of the JVM.
        selectSql = String.format(Locale.ENGLISH, selectSql, queryColumns,
                sqlDataHolder.getBaseSqlMeta().getTableNameMark(), whereConditions);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Build record when invoke statement. Construct select sql:{} with sql data:{}", selectSql,
                    sqlDataHolder);
        }
        try (PreparedStatement ps = dtmConnection.getOriginConnection().prepareStatement(selectSql)) {
            // JDBC parameter indexes start at 1, so the pre-increment sets index 1 first.
            int index = 0;
            // All values are flattened in order. For example, [[1,2],[3]] binds to parameters 1, 2
            // and 3, so the order must match the placeholders in whereConditions.
            for (List<Object> allColumnValue : allAffectValues) {
                for (Object columnValue : allColumnValue) {
                    ps.setObject(++index, columnValue);
                }
            }
            // Both the ResultSet and the PreparedStatement are closed by try-with-resources, even
            // when buildRecord throws.
            try (ResultSet rs = ps.executeQuery()) {
                return Record.buildRecord(sqlDataHolder.getTableMeta(), rs);
            }
        }
    }

    /**
     * Before executing the statement object, do something action without lock the data
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param sqlDataHolder  SQL data holder
     * @param statement      Statement when data processing
     * @return Record image before execution
     * @throws SQLException Invalid query statement exception
     */
    protected <S extends Statement> Record preInvokerImageNotLock(DTMConnection dtmConnection, S statement,
                                                                  SqlDataHolder sqlDataHolder) throws SQLException {
        // The statement argument is not used; the image comes only from the parsed metadata in
        // sqlDataHolder.
        return preInvokerImage(dtmConnection, sqlDataHolder, false);
    }

    /**
     * Before executing the statement object, do something action with lock the data
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param sqlDataHolder  SQL data holder
     * @param statement      Statement when data processing
     * @return Record image before execution
     * @throws SQLException Invalid query statement exception
     */
    protected <S extends Statement> Record preInvokerImage(DTMConnection dtmConnection, S statement,
                                                           SqlDataHolder sqlDataHolder) throws SQLException {
        return preInvokerImage(dtmConnection, sqlDataHolder, true);
    }

    /**
     * stmt post data, need dtmConnection to generate undo log
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param statement      Statement when data processing
     * @param sqlDataHolder  SQL data holder
     * @param beforeImage    Record image before execution
     * @return Record image after execution
     * @throws SQLException Invalid query statement exception
     */
    protected <S extends Statement> Record postInvokerImage(DTMConnection dtmConnection, S statement,
                                                            SqlDataHolder sqlDataHolder,
                                                            Record beforeImage) throws SQLException {
        return postInvokerImage(dtmConnection, sqlDataHolder, beforeImage, true);
    }

    /**
     * stmt post data without lock, only need dtmConnection to generate undo log
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param statement      Statement when data processing
     * @param sqlDataHolder  SQL data holder
     * @param beforeImage    Record image before execution
     * @return Record image after execution
     * @throws SQLException Invalid query statement exception
     */
    protected <S extends Statement> Record postInvokerImageNotLock(DTMConnection dtmConnection, S statement,
                                                                   SqlDataHolder sqlDataHolder,
                                                                   Record beforeImage) throws SQLException {
        return postInvokerImage(dtmConnection, sqlDataHolder, beforeImage, false);
    }

    /**
     * stmt pre data, need dtmConnection to generate undo log
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param sqlDataHolder  SQL data holder
     * @param forUpdate             Whether to lock the data
     * @return Record image before execution
     * @throws SQLException Invalid query statement exception
     */
    private <S extends Statement> Record preInvokerImage(DTMConnection dtmConnection, SqlDataHolder sqlDataHolder,
                                                         boolean forUpdate) throws SQLException {
        BaseSqlMeta baseSqlMeta = sqlDataHolder.getBaseSqlMeta();
        // The columns read are the affect columns joined by commas, such as "id,name", for the
        // table given by getTableNameMark.
        return getRecordImage(dtmConnection, sqlDataHolder, String.join(",", baseSqlMeta.getAffectColumns()),
                baseSqlMeta.getWhereConditions(), sqlDataHolder.getAffectValues(), forUpdate);
    }

    /**
     * stmt post data, need dtmConnection to generate undo log
     *
     * @param dtmConnection  DTMConnection object associated with the date process
     * @param sqlDataHolder  SQL data holder
     * @param beforeImage    Record image before execution, its primary keys select the rows
     * @param forUpdate      Whether to lock the data
     * @return Record image after execution, empty when the before image is empty
     * @throws SQLException Invalid query statement exception
     */
    protected <S extends Statement> Record postInvokerImage(DTMConnection dtmConnection, SqlDataHolder sqlDataHolder,
                                                          Record beforeImage, boolean forUpdate) throws SQLException {
        Table table = sqlDataHolder.getTableMeta();
        // With no before rows, there are no keys to select on, so no query is run and an empty
        // record is returned.
        if (Record.isEmpty(beforeImage)) { return Record.emptyRecord(table); }
        List<List<Field>> pkRows = beforeImage.getAllPrimaryFields();
        // The after image is selected by the before image's primary keys, which ties the two
        // images to the same rows.
        Pair<String, List<List<Object>>> pair = SqlBuilderUtil.buildWhereConditionByPks(pkRows);
        return getRecordImage(dtmConnection, sqlDataHolder,
                String.join(",", sqlDataHolder.getBaseSqlMeta().getAffectColumns()), pair.getLeft(), pair.getRight(),
                forUpdate);
    }
}
