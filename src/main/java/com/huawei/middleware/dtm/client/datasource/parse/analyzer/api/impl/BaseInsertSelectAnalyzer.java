/*
 * Insert analyzer for INSERT ... SELECT statements. It keeps the column handling of the insert
 * base and adds a checked way to reach the single query block that supplies the rows.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IInsertAnalyzer;

/**
 * the insert-select sql statement parser
 * <p>
 */
public abstract class BaseInsertSelectAnalyzer extends BaseInsertAnalyzer implements IInsertAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.INSERT_SELECT;
    }

    /**
     * select query part of sql
     * @param ast Abstract Syntax Tree
     * @return SQLSelectQueryBlock
     */
    protected SQLSelectQueryBlock getSelectQueryBlock(SQLStatement ast) {
        // A cast is used here, so passing a statement that is not an insert throws
        // ClassCastException.
        SQLSelect select = ((SQLInsertStatement) ast).getQuery();
        if (select == null) {
            // The failure is reported as a parsing error that names the statement, rather than
            // surfacing later as a null dereference.
            throw new SQLParsingException(String.format("%s should include select.", ast));
        }
        // Druid returns null when the query is not a single block, for example a UNION.
        SQLSelectQueryBlock selectQueryBlock = select.getQueryBlock();
        if (selectQueryBlock == null) {
            throw new SQLParsingException(String.format("%s should include query block.", ast));
        }
        return selectQueryBlock;
    }
}
