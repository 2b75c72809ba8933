package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api;

/**
 * convert a keyword to database key word
 * <p>
 */
public interface IKeywordHandler {

    /**
     * convert or not
     * @param name key word
     * @return converted key word
     */
    String convert(String name);
}
