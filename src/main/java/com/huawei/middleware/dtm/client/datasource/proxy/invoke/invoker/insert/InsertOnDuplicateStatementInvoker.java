/*
 * Singleton invoker for insert-on-duplicate-update statements, reusing the inherited locked
 * image-and-retry flow and supplying only the expected affected-row count.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;

import java.util.List;

/**
 * InsertOnDuplicateStatement
 */
public class InsertOnDuplicateStatementInvoker extends BaseInsertOrUpdateStatementInvoker {
    private InsertOnDuplicateStatementInvoker() {
    }

    /**
     * getSingleInstance for Save Update Statement
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected int getExpectAffectRows(SqlDataHolder sqlDataHolder, Record beforeImage) {
        List<Integer> repeatNums = getRepeatNums(sqlDataHolder, beforeImage);
        int allRowNum = repeatNums.get(0);
        int repeatRowNum = repeatNums.get(1);
        int sameRowNum = repeatNums.get(2);
        // Counts 1 per new row, 2 per clashing row whose values change, and 0 per clashing row
        // left unchanged. For example, 5 rows with 2 clashes, 1 of them unchanged, give 3 + (2 -
        // 1) * 2 = 5.
        return (allRowNum - repeatRowNum) + (repeatRowNum - sameRowNum) * 2;
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        private static final InsertOnDuplicateStatementInvoker INSTANCE = new InsertOnDuplicateStatementInvoker();
    }
}
