/*
 * Changes after-image capture for UPDATE statements with a join: postInvokerImage builds a reduced
 * SqlDataHolder and hands it to the inherited postInvokerImage. All other invoke behaviour comes
 * from BaseStatementInvoker, and the class is used through one lazily created instance.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.update;

import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseConditionSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.api.IStatementInvoker;
import com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.base.BaseStatementInvoker;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * update join语句执行
 *
 */
public class UpdateJoinStatementInvoker extends BaseStatementInvoker {
    private UpdateJoinStatementInvoker() {}

    public static IStatementInvoker getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected <S extends Statement> Record postInvokerImage(DTMConnection dtmConnection, S statement, SqlDataHolder sqlDataHolder,
                                                          Record beforeImage) throws SQLException {
        // The temporary holder carries only the table meta, the affect values, the affected
        // columns and a table name mark; nothing else from the original meta, such as its where
        // conditions, is copied into the fresh BaseConditionSqlMeta.
        SqlDataHolder tmpSqlDataHolder = new SqlDataHolder();
        tmpSqlDataHolder.setTableMeta(sqlDataHolder.getTableMeta());
        tmpSqlDataHolder.setAffectValues(sqlDataHolder.getAffectValues());

        tmpSqlDataHolder.setBaseSqlMeta(new BaseConditionSqlMeta());
        tmpSqlDataHolder.getBaseSqlMeta().setAffectColumns(sqlDataHolder.getBaseSqlMeta().getAffectColumns());
        String tableName = sqlDataHolder.getBaseSqlMeta().getTableName();
        // The cast requires the parsed meta to be a BaseConditionSqlMeta; with table orders and
        // alias o the mark becomes "orders o", and with a blank alias just "orders".
        String tableAlias = ((BaseConditionSqlMeta)sqlDataHolder.getBaseSqlMeta()).getTableAlias();
        tmpSqlDataHolder.getBaseSqlMeta().setTableNameMark(StringUtils.isBlank(tableAlias) ? tableName : tableName
                + " " + tableAlias);

        return super.postInvokerImage(dtmConnection, statement, tmpSqlDataHolder, beforeImage);
    }

    private static class SingletonHolder {
        private static final UpdateJoinStatementInvoker INSTANCE = new UpdateJoinStatementInvoker();
    }
}
