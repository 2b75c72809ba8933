package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

/**
 * the select with` for update` parser
 * <p>
 */
public interface ISelectForUpdateAnalyzer extends ISqlAnalyzer {
}
