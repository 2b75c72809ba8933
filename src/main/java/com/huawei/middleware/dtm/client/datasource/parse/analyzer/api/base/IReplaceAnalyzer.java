package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

/**
 * the replace sql statement parser
 * <p>
 */
public interface IReplaceAnalyzer extends ISqlAnalyzer {

    /**
     * Convert placeholder to actual value
     * @param sqlExpr sqlExpr
     * @return convert k/v value
     */
    default Object buildRealValue(SQLExpr sqlExpr){
        // Null means "not handled", so parserValue falls through to its SQLParsingException.
        return null;
    }
}
