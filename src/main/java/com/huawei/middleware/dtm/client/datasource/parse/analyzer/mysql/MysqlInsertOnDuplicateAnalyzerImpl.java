/*
 * Provides the MySQL-specific parts of INSERT ... ON DUPLICATE KEY UPDATE analysis: the table
 * name, value conversion, and the list of columns the duplicate clause assigns. The factory routes
 * an insert here whenever that clause is non-empty, even if the insert also has a SELECT source or
 * IGNORE. The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertOnDuplicateAnalyzer;

import java.util.List;
import java.util.stream.Collectors;

public class MysqlInsertOnDuplicateAnalyzerImpl extends BaseInsertOnDuplicateAnalyzer {
    private MysqlInsertOnDuplicateAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlInsertOnDuplicateAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        return MysqlAnalyzerUtils.getTableName(((MySqlInsertStatement) ast).getTableSource());
    }

    @Override
    public Object buildRealValue(SQLExpr sqlExpr) {
        return MysqlAnalyzerUtils.buildRealValue(sqlExpr);
    }

    @Override
    public List<String> getDuplicateUpdateKey(SQLStatement ast) {
        // Each duplicate-key item must be a binary "column = expression" whose left side is an
        // unqualified identifier. A qualified name such as t.a would fail the identifier cast.
        // Names are kept in clause order, so "ON DUPLICATE KEY UPDATE a = 1, b = VALUES(b)" gives
        // ["a", "b"].
        return ((MySqlInsertStatement) ast).getDuplicateKeyUpdate()
                .stream()
                .map(sqlExpr -> ((SQLIdentifierExpr) ((SQLBinaryOpExpr) sqlExpr).getLeft()).getName())
                .collect(Collectors.toList());
    }

    private static class SingletonHolder {
        private static final MysqlInsertOnDuplicateAnalyzerImpl INSTANCE = new MysqlInsertOnDuplicateAnalyzerImpl();
    }
}
