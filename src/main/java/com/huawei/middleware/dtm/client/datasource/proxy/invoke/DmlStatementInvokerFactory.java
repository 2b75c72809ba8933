/*
 * Picks the IStatementInvoker that runs a given kind of DML statement, using the SqlType the
 * caller passes in. Each supported type maps to the instance returned by its invoker class's
 * getSingleInstance. Any type without a case is rejected with NotSupportedException. The class
 * holds no state, so one call does all the work and there is no required order of calls.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.delete.DeleteStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert.InsertIgnoreStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert.InsertOnDuplicateStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert.InsertSelectStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert.InsertStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert.ReplaceStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.select.SelectForUpdateStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.update.UpdateJoinStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.update.UpdateStatementInvoker;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

/**
 * Factory class for local transaction processing of DML statements in the Statement opened in DataSource.
 * <p>
 * DML sql invoker factory
 *
 */
public class DmlStatementInvokerFactory {
    /**
     * The constructor is private so the factory is reached only through its static method and is
     * never instantiated.
     */
    private DmlStatementInvokerFactory() {
    }

    /**
     * Return a singleton object that can handle sqlType Sql
     *
     * @param sqlType data process of Sql type
     * @return Local transaction processor for DML statements in the statement opened in DataSource
     */
    public static IStatementInvoker getStatementInvoker(SqlType sqlType) {
        // Switching on a null enum throws NullPointerException before any case is checked, so
        // callers must pass a non-null sqlType.
        switch (sqlType) {
            case INSERT:
                return InsertStatementInvoker.getSingleInstance();
            case DELETE:
                return DeleteStatementInvoker.getSingleInstance();
            case UPDATE:
                return UpdateStatementInvoker.getSingleInstance();
            // Variant statement kinds have their own invokers rather than sharing the plain one:
            // for example, UPDATE_JOIN yields UpdateJoinStatementInvoker, not
            // UpdateStatementInvoker.
            case UPDATE_JOIN:
                return UpdateJoinStatementInvoker.getSingleInstance();
            case SELECT_FOR_UPDATE:
                return SelectForUpdateStatementInvoker.getSingleInstance();
            case INSERT_SELECT:
                return InsertSelectStatementInvoker.getSingleInstance();
            case INSERT_ON_DUPLICATE_UPDATE:
                return InsertOnDuplicateStatementInvoker.getSingleInstance();
            case REPLACE:
                return ReplaceStatementInvoker.getSingleInstance();
            case INSERT_IGNORE:
                return InsertIgnoreStatementInvoker.getSingleInstance();
            // Any SqlType constant without a case ends here, so a newly added type needs its own
            // case or calls with it fail with NotSupportedException naming that type.
            default:
                throw new NotSupportedException("sql data process to not support sqlType: " + sqlType);
        }
    }
}
