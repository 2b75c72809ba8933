/*
 * Singleton invoker for insert-select statements. The before image stays empty as for any insert,
 * and the after image is read back using the parsed where conditions and the affected values.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Insert Select Statement Invoker
 */
public class InsertSelectStatementInvoker extends BaseInsertStatementInvoker {

    private InsertSelectStatementInvoker() {
    }

    /**
     * getSingleInstance for Save Insert Statement
     *
     * @return StatementInvoker implement
     */
    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected <S extends Statement> Record postInvokerImage(DTMConnection conn, S statement, SqlDataHolder sqlDataHolder,
            Record beforeImage) throws SQLException {
        BaseSqlMeta sqlMeta = sqlDataHolder.getBaseSqlMeta();

        // Unlike the inherited insert version, generated keys are never merged into the affected
        // values, so the lookup uses them exactly as held in sqlDataHolder. The trailing true
        // matches the flag the inherited version passes.
        return getRecordImage(conn, sqlDataHolder,
                String.join(",", sqlMeta.getAffectColumns()),
                sqlMeta.getWhereConditions(),
                sqlDataHolder.getAffectValues(),
                true);
    }

    /**
     * Lazy Load Singleton
     */
    private static class SingletonHolder {
        private static final InsertSelectStatementInvoker INSTANCE = new InsertSelectStatementInvoker();
    }
}
