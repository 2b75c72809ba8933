/*
 * Runs a SELECT ... FOR UPDATE inside a savepoint, then asks the connection to check the
 * distributed lock on the selected rows' primary keys, retrying when that check conflicts. invoke
 * switches auto-commit off if needed, takes a savepoint and builds the primary key column list
 * once. It then loops: execute the statement, build the record image of the selected keys, call
 * checkLock and return the result. A LockConflictException rolls back to the savepoint and spends
 * one retry before the next attempt. The finally block releases the savepoint and restores
 * auto-commit.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.select;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.exception.LockConflictException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.KeywordConverterFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IKeywordHandler;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseConditionSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.base.api.IStatementExecutor;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base.BaseStatementInvoker;

import java.sql.Savepoint;
import java.sql.Statement;
import java.util.stream.Collectors;

/**
 * select for update语句执行
 *
 */
public class SelectForUpdateStatementInvoker extends BaseStatementInvoker {
    private SelectForUpdateStatementInvoker() {}

    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class defers creating the single instance until getSingleInstance first runs, and
     * class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final SelectForUpdateStatementInvoker INSTANCE = new SelectForUpdateStatementInvoker();
    }

    @Override
    public <R, S extends Statement> R invoke(DTMConnection dtmConnection, SqlDataHolder sqlDataHolder,
                                             IStatementExecutor<R, S> statementExecutor, S statement, Object... args)
            throws Exception {
        IKeywordHandler keywordHandler = KeywordConverterFactory.getKeywordHandler(dtmConnection.getDbType());
        boolean isOriginalAutoCommit = dtmConnection.getAutoCommit();
        Savepoint savepoint = null;
        // The retry budget is read from client configuration on every call; it is decremented once
        // per lock conflict and then passed to lockWaitTimeoutCheck.
        int retryTimes = DTMClientConfiguration.getSingleInstance().getLockRetryTimes();
        try {
            // Savepoints need an open transaction, so auto-commit is turned off here;
            // isOriginalAutoCommit records whether finally must switch it back on.
            if(isOriginalAutoCommit){
                dtmConnection.setAutoCommit(false);
            }
            savepoint = dtmConnection.setSavepoint();
            // The cast throws unless the parsed meta is a BaseConditionSqlMeta; its alias
            // qualifies the key columns built next, e.g. keys id and code with alias o give "o.id,
            // o.code" after keyword conversion, or "id, code" with a blank alias.
            BaseConditionSqlMeta selectForUpdateSqlMeta = (BaseConditionSqlMeta) sqlDataHolder.getBaseSqlMeta();
            // 构造主键字段
            String queryColumns = sqlDataHolder.getTableMeta().getPrimaryColumns().keySet().stream()
                    .map(keywordHandler::convert)
                    .map(pkName -> StringUtils.isBlank(selectForUpdateSqlMeta.getTableAlias())
                            ? pkName
                            : keywordHandler.convert(selectForUpdateSqlMeta.getTableAlias()) + "." + pkName)
                    .collect(Collectors.joining(", "));
            // The loop ends only by returning a result or by an exception leaving it, such as one
            // from the statement itself or from lockWaitTimeoutCheck.
            while (true) {
                try {
                    R result = statementExecutor.callback(statement, args);
                    // Queries the key columns built above for the rows matched by the where
                    // conditions and affect values; the true flag is passed through to
                    // getRecordImage.
                    Record recordImage = getRecordImage(dtmConnection, sqlDataHolder, queryColumns,
                            selectForUpdateSqlMeta.getWhereConditions(), sqlDataHolder.getAffectValues(), true);
                    dtmConnection.checkLock(recordImage);
                    return result;
                } catch (LockConflictException lockConflict) {
                    // Rolling back to the savepoint undoes this attempt, so the next callback
                    // starts from the state taken before the first attempt.
                    dtmConnection.rollback(savepoint);
                    retryTimes--;
                    lockWaitTimeoutCheck(retryTimes, "Check", lockConflict);
                }
            }
        } finally {
            // The savepoint stays null when setAutoCommit or setSavepoint failed, leaving nothing
            // to release.
            if(savepoint != null){
                dtmConnection.releaseSavepoint(savepoint);
            }
            if(isOriginalAutoCommit){
                dtmConnection.setAutoCommitWithoutCommit(true);
            }
        }
    }
}
