/*
 * Base for update analyzers: it reads the table from Druid's update node and lists the columns
 * named in SET. The SET column names are kept with any alias prefix, so they can be matched
 * against the table mark from getTableNameMark.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IUpdateAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * the update sql statement parser
 * <p>
 */
public abstract class BaseUpdateAnalyzer implements IUpdateAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.UPDATE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        return ((SQLUpdateStatement) ast).getTableName().getSimpleName();
    }

    @Override
    public String getTableAlias(SQLStatement ast) {
        return ((SQLUpdateStatement)ast).getTableSource().getAlias();
    }

    @Override
    public List<String> getAffectColumns(SQLStatement ast) {
        // For UPDATE t a SET a.c1 = 1, c2 = 2 this gives [a.c1, c2], in SET order.
        List<String> updateColumns = new ArrayList<>();
        ((SQLUpdateStatement) ast).getItems().forEach(sqlUpdateSetItem -> {
            SQLExpr expr = sqlUpdateSetItem.getColumn();
            if (expr instanceof SQLIdentifierExpr) {
                updateColumns.add(((SQLIdentifierExpr) expr).getName());
            } else if (expr instanceof SQLPropertyExpr) {
                // A qualified column is kept as owner.name only when the owner is a plain
                // identifier.
                SQLExpr owner = ((SQLPropertyExpr) expr).getOwner();
                // A longer path such as db.t.c has a property owner, so it matches nothing here
                // and is left out without an error.
                if (owner instanceof SQLIdentifierExpr) {
                    updateColumns.add(((SQLIdentifierExpr) owner).getName() + "." + ((SQLPropertyExpr) expr).getName());
                }
            } else {
                // Any other column form throws.
                throw new SQLParsingException(String.format("Unknown SQLExpr: %s %s", expr.getClass(), expr));
            }
        });
        return updateColumns;
    }

}
