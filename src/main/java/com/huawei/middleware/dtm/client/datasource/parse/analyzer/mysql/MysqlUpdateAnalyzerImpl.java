/*
 * Provides the MySQL-specific parts of single-table UPDATE analysis: the table name and the WHERE
 * text, with or without parameter collection. Both are read from the statement cast to
 * MySqlUpdateStatement. The factory sends updates whose target is a join to a different analyzer.
 * The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class MysqlUpdateAnalyzerImpl extends BaseUpdateAnalyzer {
    private MysqlUpdateAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlUpdateAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // Because join targets are routed elsewhere, the table source here is cast to a single
        // plain table and rendered without its alias.
        return MysqlAnalyzerUtils.getTableName((SQLExprTableSource) ((MySqlUpdateStatement) ast).getTableSource());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlUpdateStatement) ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender, List<Integer> paramIndex) {
        // A null WHERE returns an empty string and adds nothing. Otherwise each placeholder's
        // bound value and index are appended in printed order.
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlUpdateStatement) ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final MysqlUpdateAnalyzerImpl INSTANCE = new MysqlUpdateAnalyzerImpl();
    }
}
