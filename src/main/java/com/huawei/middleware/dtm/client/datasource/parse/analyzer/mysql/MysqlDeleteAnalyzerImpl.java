/*
 * Provides the MySQL-specific parts of delete analysis: the target table name and the WHERE text,
 * with or without parameter collection. Both are read from the statement cast to
 * MySqlDeleteStatement. The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlDeleteStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseDeleteAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class MysqlDeleteAnalyzerImpl extends BaseDeleteAnalyzer {
    private MysqlDeleteAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlDeleteAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // The table source is cast to SQLExprTableSource, so this expects a single plain table as
        // the delete target. The name is rendered without its alias.
        return MysqlAnalyzerUtils.getTableName((SQLExprTableSource) ((MySqlDeleteStatement) ast).getTableSource());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlDeleteStatement) ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender, List<Integer> paramIndex) {
        // Appends each placeholder's bound value and index to the caller's lists, in the order the
        // placeholders appear in the returned WHERE text.
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlDeleteStatement) ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final MysqlDeleteAnalyzerImpl INSTANCE = new MysqlDeleteAnalyzerImpl();
    }
}
