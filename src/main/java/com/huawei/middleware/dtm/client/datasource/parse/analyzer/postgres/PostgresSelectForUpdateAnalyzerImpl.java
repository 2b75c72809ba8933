/*
 * Reads the locked table and the WHERE condition from a Postgres SELECT ... FOR UPDATE, which
 * PostgresAnalyzerFactory routes here when it sees the row lock. Each method first gets the query
 * block through the base class's getSelectQueryBlock. It then hands that block's FROM or WHERE
 * part to PostgresAnalyzerUtils. The shared instance holds no state.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.ISelectForUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseSelectForUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

/**
 * 用于解析且返回SelectForUpdate语句所对应的关键信息,包括表名，where条件等信息
 */
public class PostgresSelectForUpdateAnalyzerImpl extends BaseSelectForUpdateAnalyzer
    implements ISelectForUpdateAnalyzer {
    private PostgresSelectForUpdateAnalyzerImpl() {
    }
    
    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * 获取表名
     *
     * @param ast SQLStatement
     * @return 表名
     */
    @Override
    public String getTableName(SQLStatement ast) {
        // The FROM clause must be one plain table, because a join or subquery there fails this
        // cast with a ClassCastException.
        return PostgresAnalyzerUtils.getTableName(
                (SQLExprTableSource) getSelectQueryBlock(ast).getFrom());
    }
    
    /**
     * 获取事务where条件
     *
     * @param ast SQLStatement
     * @return 可为空
     */
    @Override
    public String getWhereCondition(SQLStatement ast) {
        return PostgresAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere());
    }

    /**
     * This works like the one-argument form, but it passes the query block's WHERE expression to
     * the utility together with the prepared statement and the caller's two lists, all forwarded
     * unchanged.
     */
    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender,
        List<Integer> paramIndex) {
        return PostgresAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final PostgresSelectForUpdateAnalyzerImpl INSTANCE =
            new PostgresSelectForUpdateAnalyzerImpl();
    }
}
