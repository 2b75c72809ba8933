/*
 * Turns a SQL string into an optional SqlDataHolder: the SQL is parsed into a statement, an
 * analyzer is chosen for it, and a parser picked by the analyzer's SQL type fills the holder
 * together with the table from the data source. For prepared statements the parsed meta is cached
 * in the data source under the SQL text and reused on later calls; other statements are parsed
 * every time.
 */
package com.huawei.middleware.dtm.client.datasource.util;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.parse.SqlDataParserFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.SqlAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.lang.invoke.MethodHandles;
import java.sql.Statement;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * sql解析状态数据构造类
 *
 */
public class SqlDataHolderUtil {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private SqlDataHolderUtil() {
    }

    /**
     * 解析sql状态数据
     *
     * @param statement   数据库操作句柄
     * @param sql         目标sql
     * @param dbType      db类型
     * @param dataSource  数据源
     * @param <S>         statement类型
     * @return 解析出来的sql状态数据
     */
    public static <S extends Statement> Optional<SqlDataHolder> parseSqlData(S statement, String sql,
            String dbType, DTMDataSource dataSource) {
        SQLStatement sqlStatement = SqlAnalyzerFactory.getSqlStatements(sql, dbType);
        ISqlAnalyzer sqlAnalyzer = SqlAnalyzerFactory.getAnalyzer(sqlStatement, dbType);
        // No analyzer means the statement kind is not handled, so the caller gets an empty
        // Optional instead of a holder.
        if (sqlAnalyzer == null) {
            return Optional.empty();
        }
        ISqlDataParser sqlParser = SqlDataParserFactory.getSqlParser(sqlAnalyzer.getSqlType());
        if (statement instanceof DTMPreparedStatement) {
            // A cache hit skips building new meta and looks the table up by the cached meta's
            // table name.
            BaseSqlMeta cacheSqlMeta = dataSource.getSqlMeta(sql);
            if (cacheSqlMeta != null) {
                return Optional.of(sqlParser.parseSqlDataWithCacheMeta(statement, sqlAnalyzer, sqlStatement,
                        dataSource.getTable(cacheSqlMeta.getTableName()), cacheSqlMeta));
            }
            Table table = dataSource.getTable(sqlAnalyzer.getTableName(sqlStatement));
            SqlDataHolder sqlDataHolder = sqlParser.parseSqlData(statement, sqlAnalyzer, sqlStatement, table);
            // The table is attached to the meta before caching, so the cached meta carries it for
            // later hits.
            sqlDataHolder.getBaseSqlMeta().setTableMeta(table);
            dataSource.cacheSqlMeta(sql, sqlDataHolder.getBaseSqlMeta());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parse sql:{} to sql data:{}.", sql, sqlDataHolder);
            }
            return Optional.of(sqlDataHolder);
        }

        // Plain statements are neither cached nor given the table on their meta here.
        return Optional.of(sqlParser.parseSqlData(statement, sqlAnalyzer, sqlStatement,
                dataSource.getTable(sqlAnalyzer.getTableName(sqlStatement))));
    }
}
