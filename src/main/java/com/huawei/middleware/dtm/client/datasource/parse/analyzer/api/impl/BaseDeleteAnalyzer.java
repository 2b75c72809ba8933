/*
 * Base for delete analyzers: it reports the DELETE type and reads the table name and alias from
 * Druid's delete node. Dialect subclasses supply the rest of the contract.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IDeleteAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * the delete sql statement parser
 * <p>
 */
public abstract class BaseDeleteAnalyzer implements IDeleteAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.DELETE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // Only the simple name is kept, so for a name written as db.t this gives t.
        return ((SQLDeleteStatement) ast).getTableName().getSimpleName();
    }

    @Override
    public String getTableAlias(SQLStatement ast) {
        // This is null or blank when no alias is written, and getTableNameMark then returns the
        // table name alone.
        return ((SQLDeleteStatement)ast).getTableSource().getAlias();
    }

    @Override
    public List<String> getAffectColumns(SQLStatement ast) {
        // Every call returns a new empty list, so a caller may change it.
        return new ArrayList<>();

    }

}
