/*
 * Chooses a keyword converter by database type name. MySQL, PostgreSQL and Oracle get
 * dialect-specific converters, and any other name gets the base converter.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IKeywordHandler;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseKeywordConverterImpl;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql.keyword.MysqlKeywordConverterImpl;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle.keyword.OracleKeywordConverterImpl;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres.keyword.PostgresKeywordConverterImpl;

/**
 * 关键词处理器工厂
 *
 */
public class KeywordConverterFactory {
    private KeywordConverterFactory() {
    }

    /**
     * The name is lowercased first, so "MySQL" matches the mysql case. A null dbType throws
     * NullPointerException from toLowerCase. Unlike SqlAnalyzerFactory, an unknown type does not
     * fail here but falls back to the base converter.
     */
    public static IKeywordHandler getKeywordHandler(String dbType) {
        IKeywordHandler keywordHandler;
        // 默认关键词本身转换器
        switch (dbType.toLowerCase()) {
            case "mysql":
                keywordHandler = MysqlKeywordConverterImpl.getSingleInstance();
                break;
            case "postgresql":
                keywordHandler = PostgresKeywordConverterImpl.getSingleInstance();
                break;
            case "oracle":
                keywordHandler = OracleKeywordConverterImpl.getSingleInstance();
                break;
            default:
                keywordHandler = BaseKeywordConverterImpl.getSingleInstance();
                break;
        }
        return keywordHandler;
    }
}
