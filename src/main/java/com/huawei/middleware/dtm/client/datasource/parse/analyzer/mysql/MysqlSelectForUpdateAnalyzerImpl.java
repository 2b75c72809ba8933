/*
 * Provides the MySQL-specific parts of SELECT ... FOR UPDATE analysis: the locked table's name and
 * the WHERE text, with or without parameter collection. Both are read through the inherited
 * getSelectQueryBlock. The factory sends only single-block, non-nested FOR UPDATE selects here.
 * The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseSelectForUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class MysqlSelectForUpdateAnalyzerImpl extends BaseSelectForUpdateAnalyzer {
    private MysqlSelectForUpdateAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlSelectForUpdateAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // FROM is cast to SQLExprTableSource, so it must be one plain table. The factory has
        // already excluded FROM subqueries.
        return MysqlAnalyzerUtils.getTableName((SQLExprTableSource) getSelectQueryBlock(ast).getFrom());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return MysqlAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender, List<Integer> paramIndex) {
        // Appends each placeholder's bound value and index to the caller's lists, in the order the
        // placeholders are printed.
        return MysqlAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    private static class SingletonHolder {
        private static final MysqlSelectForUpdateAnalyzerImpl INSTANCE = new MysqlSelectForUpdateAnalyzerImpl();
    }
}
