/*
 * Supplies the target table of an Oracle INSERT by printing the statement's table source. All
 * other insert analysis is inherited from BaseInsertAnalyzer, and one shared stateless instance is
 * used.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertAnalyzer;

public class OracleInsertAnalyzerImpl extends BaseInsertAnalyzer {
    private static class SingletonHolder {
        private static final OracleInsertAnalyzerImpl INSTANCE = new OracleInsertAnalyzerImpl();
    }

    private OracleInsertAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // Prints only the table expression, so any alias on the insert target is left out.
        return OracleAnalyzerUtils.getTableName(((OracleInsertStatement) ast).getTableSource());
    }
}
