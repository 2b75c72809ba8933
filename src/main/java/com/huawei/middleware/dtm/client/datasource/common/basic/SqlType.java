/*
 * Names the statement kinds the data source proxy tells apart, from plain DML to join, locking and
 * conflict-handling insert forms.
 */
package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 拦截的DML语句类型；名称会写入dtm_tran_info的事务信息中，不可改名。
 */
public enum SqlType {
    INSERT,
    DELETE,
    UPDATE,
    UPDATE_JOIN,
    SELECT_FOR_UPDATE,
    INSERT_SELECT,
    INSERT_ON_DUPLICATE_UPDATE,
    REPLACE,
    INSERT_IGNORE
}
