/*
 * Singleton invoker for DELETE statements that reuses the shared statement flow and supplies only
 * the after image, which is always an empty Record for the table's metadata.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.delete;

import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base.BaseStatementInvoker;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Delete statement invoker
 */
public class DeleteStatementInvoker extends BaseStatementInvoker {

    private DeleteStatementInvoker() {
    }

    /**
     * getSingleInstance
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected <S extends Statement> Record postInvokerImage(DTMConnection dtmConnection, S statement,
            SqlDataHolder holder, Record beforeImage) throws SQLException {
        // No query is run, and the before image passed in is ignored: after the delete has
        // executed, the target rows no longer exist.
        return Record.emptyRecord(holder.getTableMeta());
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        /**
         * Created once, when SingletonHolder is first initialised by the first getSingleInstance
         * call.
         */
        private static final DeleteStatementInvoker INSTANCE = new DeleteStatementInvoker();
    }
}
