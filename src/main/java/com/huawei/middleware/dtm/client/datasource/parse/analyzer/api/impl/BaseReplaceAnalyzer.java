/*
 * Base for replace analyzers, mirroring the insert base for Druid's replace node. It reads the
 * table, the column list and each VALUES row in statement order, turning values through
 * BaseAnalyzerUtils.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLReplaceStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IReplaceAnalyzer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * the replace sql statement parser
 * <p>
 */
public abstract class BaseReplaceAnalyzer implements IReplaceAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.REPLACE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        return ((SQLReplaceStatement) ast).getTableName().getSimpleName();
    }

    @Override
    public String getTableAlias(SQLStatement ast) {
        return ((SQLReplaceStatement) ast).getTableSource().getAlias();
    }

    @Override
    public List<String> getAffectColumns(SQLStatement ast) {
        // Only bare identifiers are accepted. For REPLACE INTO t (id, name) this gives [id, name];
        // a qualified column throws.
        List<String> insertColumns = new ArrayList<>();
        ((SQLReplaceStatement) ast).getColumns().forEach(sqlExpr -> {
            if (sqlExpr instanceof SQLIdentifierExpr) {
                insertColumns.add(((SQLIdentifierExpr) sqlExpr).getName());
            } else {
                throw new SQLParsingException(String.format("Unknown SQLExpr: %s %s", sqlExpr.getClass(), sqlExpr));
            }
        });
        return insertColumns;
    }

    @Override
    public List<List<Object>> getAffectValues(SQLStatement ast){
        // There is one inner list per VALUES group, in the same order as the columns. For example,
        // (1, NULL) gives [1, Null instance].
        List<List<Object>> insertRows = new LinkedList<>();
        ((SQLReplaceStatement) ast).getValuesList().forEach(valuesClause -> {
            List<Object> rowList = new ArrayList<>(valuesClause.getValues().size());
            // Other expression kinds go to this class's buildRealValue. The default returns null,
            // which makes parserValue throw.
            valuesClause.getValues().forEach(sqlExpr -> rowList.add(BaseAnalyzerUtils.parserValue(sqlExpr, this::buildRealValue)));
            insertRows.add(rowList);
        });
        return insertRows;
    }
}
