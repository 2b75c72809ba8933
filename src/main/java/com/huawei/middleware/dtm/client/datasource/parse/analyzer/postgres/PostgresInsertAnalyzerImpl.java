/*
 * Supplies the Postgres-specific overrides for the base insert analyzer: the target table name and
 * the conversion of a value expression into a Java value. Both are delegated to
 * PostgresAnalyzerUtils, and a single stateless instance is shared through a lazily loaded holder.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertAnalyzer;

/**
 * 用于解析且返回Insert语句所对应的关键信息,包括表名，where条件等信息
 *
 */
public class PostgresInsertAnalyzerImpl extends BaseInsertAnalyzer {
    private PostgresInsertAnalyzerImpl() {
    }
    
    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * 获取表名
     * @param ast SQLStatement
     * @return 表名
     */
    @Override
    public String getTableName(SQLStatement ast) {
        // The AST must be a PGInsertStatement. Its table source is passed on as returned, without
        // the SQLExprTableSource cast that the update and delete analyzers apply.
        return PostgresAnalyzerUtils.getTableName(
                ((PGInsertStatement) ast).getTableSource());
    }
    
    /**
     * 获取sql表达式对应的真实值
     *
     * @param sqlExpr sql表达式
     * @return 真实的参数
     */
    @Override
    public Object buildRealValue(SQLExpr sqlExpr) {
        return PostgresAnalyzerUtils.buildRealValue(sqlExpr);
    }
    
    private static class SingletonHolder {
        private static final PostgresInsertAnalyzerImpl INSTANCE =
                new PostgresInsertAnalyzerImpl();
    }
}
