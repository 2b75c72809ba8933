package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

/**
 * the delete sql statement parser
 * <p>
 */
public interface IDeleteAnalyzer extends ISqlAnalyzer {

}
