/*
 * Turns SQL text into a single Druid statement tree and chooses an analyzer for it.
 * getSqlStatements parses with the Druid dialect named by dbType and accepts only text that yields
 * exactly one statement. getAnalyzer then passes that tree to the PostgreSQL, Oracle or MySQL
 * analyzer factory. Callers parse first and then pass the result, with the same dbType, to
 * getAnalyzer.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql.MysqlAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle.OracleAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres.PostgresAnalyzerFactory;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;

/**
 * sql内容解析器工厂，负责根据sql内容生产相应的解析器
 */
public class SqlAnalyzerFactory {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private SqlAnalyzerFactory() {
    }

    /**
     * 根据sql语句及数据库类型获取相应的解析器
     *
     * @param sqlStatement sql语句结构
     * @param dbType       数据库类型
     * @param <T>          sql语句结构类型
     * @return 对应解析目标解析器
     */
    public static <T extends SQLStatement> ISqlAnalyzer getAnalyzer(T sqlStatement, String dbType) {
        ISqlAnalyzer analyzer;
        // The match is case-insensitive, so "Oracle" picks the oracle branch. Any unlisted type
        // raises NotSupportedException rather than falling back to a default.
        switch (dbType.toLowerCase()) {
            case "postgresql":
                analyzer = PostgresAnalyzerFactory.getSingleInstance().getAnalyzer(sqlStatement);
                break;
            case "oracle":
                analyzer = OracleAnalyzerFactory.getSingleInstance().getAnalyzer(sqlStatement);
                break;
            case "mysql":
                analyzer = MysqlAnalyzerFactory.getSingleInstance().getAnalyzer(sqlStatement);
                break;
            default:
                throw new NotSupportedException("Just support MySQL and Oracle now!");
        }
        return analyzer;
    }

    /**
     * 根据sql内容及数据库类型获取sql语句结构
     *
     * @param sql    sql内容
     * @param dbType 数据库类型
     * @return sql语句结构
     */
    public static SQLStatement getSqlStatements(String sql, String dbType) {
        // Druid parses the text using the dialect given by dbType.
        List<SQLStatement> sqlStatements = SQLUtils.parseStatements(sql, dbType);
        // Empty text, which gives zero statements, and text such as "a; b", which gives two, are
        // both logged and rejected with UnsupportedOperationException.
        if (sqlStatements == null || sqlStatements.size() != 1) {
            LOGGER.warn("Sql:{} is not supported,parse result:{}", sql, sqlStatements);
            throw new UnsupportedOperationException("Unsupported SQL: " + sql);
        }
        return sqlStatements.get(0);
    }
}
