/*
 * Provides the table name for MySQL REPLACE statements to the shared replace analysis, as a lazily
 * created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLReplaceStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseReplaceAnalyzer;

public class MysqlReplaceAnalyzerImpl extends BaseReplaceAnalyzer {
    private MysqlReplaceAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlReplaceAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // Renders only the table expression of the REPLACE target, with any alias dropped.
        return MysqlAnalyzerUtils.getTableName(((SQLReplaceStatement) ast).getTableSource());
    }

    private static class SingletonHolder {
        private static final MysqlReplaceAnalyzerImpl INSTANCE = new MysqlReplaceAnalyzerImpl();
    }
}
