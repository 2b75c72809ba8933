/*
 * Reads the target table and WHERE condition from a Postgres UPDATE by casting the AST to
 * PGUpdateStatement and delegating the rendering to PostgresAnalyzerUtils. The factory returns
 * this singleton for any SQLUpdateStatement, so the statement must come from the Postgres parser
 * or the cast fails. A single stateless instance is shared through a lazily loaded holder.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGUpdateStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

/**
 * 用于解析且返回Update语句所对应的关键信息,包括表名，where条件等信息
 *
 */
public class PostgresUpdateAnalyzerImpl extends BaseUpdateAnalyzer implements IUpdateAnalyzer {
    private PostgresUpdateAnalyzerImpl() {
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
        // Only a single plain table target passes this cast, and any other table-source type
        // throws a ClassCastException.
        return PostgresAnalyzerUtils.getTableName(
                (SQLExprTableSource) ((PGUpdateStatement) ast).getTableSource());
    }
    
    /**
     * 获取事务where条件
     *
     * @param ast SQLStatement
     * @return 可为空
     */
    @Override
    public String getWhereCondition(SQLStatement ast) {
        return PostgresAnalyzerUtils.getWhereCondition(((PGUpdateStatement) ast).getWhere());
    }

    /**
     * This uses the same WHERE expression as the one-argument form, but it forwards the prepared
     * statement and both lists unchanged and in order to the utility.
     */
    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender,
        List<Integer> paramIndex) {
        return PostgresAnalyzerUtils.getWhereCondition(((PGUpdateStatement) ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final PostgresUpdateAnalyzerImpl INSTANCE =
            new PostgresUpdateAnalyzerImpl();
    }
}
