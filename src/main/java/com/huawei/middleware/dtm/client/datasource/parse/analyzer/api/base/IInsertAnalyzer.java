package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

/**
 * the insert sql statement parser
 * <p>
 */
public interface IInsertAnalyzer extends ISqlAnalyzer {
    /**
     * Whether ignore
     * @param ast Abstract Syntax Tree
     * @return is ignore
     */
    boolean isIgnore(SQLStatement ast);

    /**
     * Convert placeholder to actual value
     * @param sqlExpr sqlExpr
     * @return convert k/v value
     */
    default Object buildRealValue(SQLExpr sqlExpr){
        // Returning null here makes BaseAnalyzerUtils.parserValue throw for any expression kind it
        // does not handle itself.
        return null;
    }
}
