/*
 * Extracts the table name and WHERE condition from a Postgres DELETE by casting the AST to
 * PGDeleteStatement and passing its parts to PostgresAnalyzerUtils. A single stateless instance is
 * shared through a lazily loaded holder. The factory returns this analyzer for any
 * SQLDeleteStatement, so the statement must come from the Postgres parser or the cast fails.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGDeleteStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IDeleteAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseDeleteAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

/**
 * 用于解析且返回Delete语句所对应的关键信息,包括表名，where条件等信息
 *
 */
public class PostgresDeleteAnalyzerImpl extends BaseDeleteAnalyzer implements IDeleteAnalyzer {
    private PostgresDeleteAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取删除的表名
     */
    @Override
    public String getTableName(SQLStatement ast) {
        // The target must be a single plain table, because any other table-source type fails this
        // cast with a ClassCastException.
        return PostgresAnalyzerUtils.getTableName(
            (SQLExprTableSource) ((PGDeleteStatement) ast).getTableSource());
    }

    /**
     * 获取要删除的数据的where查询条件
     */
    @Override
    public String getWhereCondition(SQLStatement ast) {
        return PostgresAnalyzerUtils.getWhereCondition(((PGDeleteStatement) ast).getWhere());
    }

    /**
     * This gives the same WHERE expression as the one-argument form, but it forwards the prepared
     * statement and both caller lists unchanged and in order to the utility.
     */
    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        return PostgresAnalyzerUtils.getWhereCondition(((PGDeleteStatement) ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final PostgresDeleteAnalyzerImpl INSTANCE =
            new PostgresDeleteAnalyzerImpl();
    }
}
