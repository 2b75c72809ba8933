/*
 * An unchecked exception carrying only a message, so parse failures propagate without being
 * declared on signatures.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

/**
 * sql解析异常，sql语句中存在无法解析的结构
 */
public class SQLParsingException extends RuntimeException {
    private static final long serialVersionUID = 1213131833L;

    public SQLParsingException(String message) {
        super(message);
    }
}
