package com.huawei.middleware.dtm.client.datasource.parse.api;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;

import java.sql.Statement;

/**
 * parse sql ast and sql meta data
 * parse sql data holder (base sql meta data,SqlType, sql params)
 */
public interface ISqlDataParser {
    <S extends Statement> SqlDataHolder parseSqlData(S statement, ISqlAnalyzer sqlAnalyzer,
        SQLStatement sqlStatement, Table tableMetaData);

    <S extends Statement> SqlDataHolder parseSqlDataWithCacheMeta(S statement, ISqlAnalyzer sqlAnalyzer,
        SQLStatement sqlStatement, Table table, BaseSqlMeta cacheSqlMeta);
}
