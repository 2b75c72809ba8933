/*
 * Base for plain insert analyzers: it reads the target table, the column list and each VALUES row
 * from Druid's insert node. Column names and row values come back in statement order, so position
 * i of a row lines up with column i.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IInsertAnalyzer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * the insert sql statement parser
 * <p>
 */
public abstract class BaseInsertAnalyzer implements IInsertAnalyzer {

    @Override
    public boolean isIgnore(SQLStatement ast) {
        return false;
    }

    @Override
    public SqlType getSqlType() {
        return SqlType.INSERT;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        return ((SQLInsertStatement) ast).getTableName().getSimpleName();
    }

    @Override
    public String getTableAlias(SQLStatement ast) {
        return ((SQLInsertStatement)ast).getTableSource().getAlias();
    }

    @Override
    public List<String> getAffectColumns(SQLStatement ast) {
        // Only bare identifiers are accepted, so a qualified column such as t.c throws. An insert
        // without a column list gives an empty list.
        List<String> insertColumns = new ArrayList<>();
        ((SQLInsertStatement) ast).getColumns().forEach(sqlExpr -> {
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

        // For INSERT INTO t (id, name) VALUES (1, 'a'), (2, now()) this gives [[1, a], [2,
        // SqlMethodExpr]]. There is one list per VALUES group, in order.
        List<List<Object>> insertRows = new LinkedList<>();
        ((SQLInsertStatement) ast).getValuesList().forEach(valuesClause -> {
            List<Object> rowList = new ArrayList<>(valuesClause.getValues().size());
            // buildRealValue is passed as the fallback, so subclasses choose how other expression
            // kinds are turned into values.
            valuesClause.getValues().forEach(sqlExpr -> rowList.add(BaseAnalyzerUtils.parserValue(sqlExpr, this::buildRealValue)));
            insertRows.add(rowList);
        });
        return insertRows;
    }
}
