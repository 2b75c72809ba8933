/*
 * Supplies the INSERT_ON_DUPLICATE_UPDATE type and an InsertSqlMeta that carries the statement's
 * duplicate-update keys. initSqlMeta reads the keys through a BaseInsertOnDuplicateAnalyzer, then
 * derives the on-duplicate flag from them. The rest of insert parsing is inherited, and one lazily
 * created instance is shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertOnDuplicateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.InsertSqlMeta;

import org.apache.commons.collections.CollectionUtils;

/**
 * Sql插入时重复则更新数据解析实现类
 * e.g. insert into table ... on duplicate key update
 *
 */
public class InsertOnDuplicateSqlDataParser extends BaseInsertSqlDataParser {
    private InsertOnDuplicateSqlDataParser() {
    }

    public static InsertOnDuplicateSqlDataParser getSingleInstance() {
        return InsertOnDuplicateSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.INSERT_ON_DUPLICATE_UPDATE;
    }

    @Override
    protected InsertSqlMeta initSqlMeta(ISqlAnalyzer iSqlAnalyzer, SQLStatement sqlStatement, Table table) {
        // The analyzer must be a BaseInsertOnDuplicateAnalyzer, or this cast throws
        // ClassCastException.
        BaseInsertOnDuplicateAnalyzer insertAnalyzer = (BaseInsertOnDuplicateAnalyzer) iSqlAnalyzer;
        InsertSqlMeta insertSqlMeta = new InsertSqlMeta();
        insertSqlMeta.setDuplicateUpdateKeys(insertAnalyzer.getDuplicateUpdateKey(sqlStatement));
        // The flag is derived from the keys just stored, and CollectionUtils.isNotEmpty treats
        // null as empty; a null or empty key list gives false, and one or more keys give true.
        insertSqlMeta.setOnDuplicateKeyUpdate(CollectionUtils.isNotEmpty(insertSqlMeta.getDuplicateUpdateKeys()));
        return insertSqlMeta;
    }

    private static class SingletonHolder {
        private static final InsertOnDuplicateSqlDataParser INSTANCE = new InsertOnDuplicateSqlDataParser();
    }
}
