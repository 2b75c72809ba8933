/*
 * Singleton invoker for replace statements, reusing the inherited locked image-and-retry flow and
 * defining only the expected affected-row count.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;

/**
 * Replace Statement invoker
 */
public class ReplaceStatementInvoker extends BaseInsertOrUpdateStatementInvoker {

    private ReplaceStatementInvoker() {
    }

    /**
     * getSingleInstance for Replace Statement
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getExpectAffectRows(SqlDataHolder sqlDataHolder, Record beforeImage) {
        // Each existing row in the before image counts once for its removal and each input row
        // once for its insertion. For example, 3 input rows with 1 existing match expect 4.
        return beforeImage.getRows().size() + sqlDataHolder.getAffectValues().size();
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        private static final ReplaceStatementInvoker INSTANCE = new ReplaceStatementInvoker();
    }

}
