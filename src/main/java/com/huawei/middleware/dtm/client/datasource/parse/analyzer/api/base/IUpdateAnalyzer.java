package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base;

import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

/**
 * the update sql statement parser
 * <p>
 */
public interface IUpdateAnalyzer extends ISqlAnalyzer {

}
