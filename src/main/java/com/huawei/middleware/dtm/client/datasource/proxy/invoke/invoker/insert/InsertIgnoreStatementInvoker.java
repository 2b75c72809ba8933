/*
 * Singleton invoker for insert-ignore statements that inherits the locked image-and-retry flow and
 * only defines how many rows the statement is expected to affect.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;

import java.util.List;

/**
 * Insert Ignore Into Statement invoker
 */
public class InsertIgnoreStatementInvoker extends BaseInsertOrUpdateStatementInvoker {

    private InsertIgnoreStatementInvoker() {
    }

    /**
     * getSingleInstance for Save Ignore Statement
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getExpectAffectRows(SqlDataHolder sqlDataHolder, Record beforeImage) {
        // Clashing rows are skipped, so each input row that repeats on a primary or unique key
        // contributes nothing. For example, 4 rows with 1 clash expect 3 affected rows.
        List<Integer> repeatNums = getRepeatNums(sqlDataHolder, beforeImage);
        int allRowNum = repeatNums.get(0);
        int repeatRowNum = repeatNums.get(1);
        return (allRowNum - repeatRowNum);
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        private static final InsertIgnoreStatementInvoker INSTANCE = new InsertIgnoreStatementInvoker();
    }
}
