/*
 * Insert-ignore analyzer: it differs from the plain insert base only in the type it reports.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IInsertAnalyzer;

/**
 * the insert_ignore sql statement parser
 * <p>
 */
public abstract class BaseInsertIgnoreAnalyzer extends BaseInsertAnalyzer implements IInsertAnalyzer {

    @Override
    public boolean isIgnore(SQLStatement ast) {
        // This returns false, the same as the parent. Only getSqlType marks the statement as
        // insert-ignore.
        return false;
    }

    @Override
    public SqlType getSqlType() {
        return SqlType.INSERT_IGNORE;
    }
}
