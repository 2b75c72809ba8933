/*
 * Insert analyzer for statements with an ON DUPLICATE KEY clause. It reports its own type and
 * gives a hook that returns the update keys.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IInsertAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * the `ON DUPLICATE KEY` insert parser
 * <p>
 */
public abstract class BaseInsertOnDuplicateAnalyzer extends BaseInsertAnalyzer implements IInsertAnalyzer {

    @Override
    public SqlType getSqlType() {
        return SqlType.INSERT_ON_DUPLICATE_UPDATE;
    }

    /**
     * The base returns a new empty list. Subclasses can override this to read the keys from the
     * statement.
     */
    public List<String> getDuplicateUpdateKey(SQLStatement ast) {
        return new ArrayList<>();
    }
}
