/*
 * Base for SELECT ... FOR UPDATE analyzers. It reports the type, and it takes the alias from the
 * FROM source of the statement's single query block, which it fetches with checks. The table name
 * is left to subclasses. A select changes no columns and adds no rows, so both lists come back
 * empty.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.ISelectForUpdateAnalyzer;

import java.util.LinkedList;
import java.util.List;

/**
 * the selectForUpdate sql statement parser
 * <p>
 */
public abstract class BaseSelectForUpdateAnalyzer implements ISelectForUpdateAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.SELECT_FOR_UPDATE;
    }

    @Override
    public String getTableAlias(SQLStatement ast) {
        // The alias comes from the FROM table source of the one query block.
        return getSelectQueryBlock(ast).getFrom().getAlias();
    }

    @Override
    public List<String> getAffectColumns(SQLStatement ast) {
        // A new empty list is returned on each call.
        return new LinkedList<>();
    }

    @Override
    public List<List<Object>> getAffectValues(SQLStatement ast){
        return new LinkedList<>();
    }

    /**
     * select query part of sql
     * @param ast Abstract Syntax Tree
     * @return SQLSelectQueryBlock
     */
    protected SQLSelectQueryBlock getSelectQueryBlock(SQLStatement ast) {
        // A cast is used here, so a statement that is not a select throws ClassCastException.
        SQLSelect select = ((SQLSelectStatement)ast).getSelect();
        if (select == null) {
            throw new SQLParsingException(String.format("%s should include select.", ast));
        }
        // Druid returns null here for a query that is not a single block, such as a UNION.
        SQLSelectQueryBlock selectQueryBlock = select.getQueryBlock();
        if (selectQueryBlock == null) {
            throw new SQLParsingException(String.format("%s should include query block.", ast));
        }
        return selectQueryBlock;
    }
}
