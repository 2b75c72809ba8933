package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api;

import com.alibaba.druid.sql.ast.SQLStatement;

/**
 * The Sql analyzer factory
 * <p>
 */
public interface IAnalyzerFactory {

    /**
     * get an sql analyer by the sqlStatement
     * @param sqlStatement the sql statement
     * @return the analyzer
     */
    ISqlAnalyzer getAnalyzer(SQLStatement sqlStatement);
}
