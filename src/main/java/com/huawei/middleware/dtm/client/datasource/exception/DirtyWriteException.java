/*
 * SQLException raised for a write-write conflict that carries only a reason message.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

import java.sql.SQLException;

/**
 * 污写异常，反应写操作存在写写冲突问题
 */
public class DirtyWriteException extends SQLException {

    private static final long serialVersionUID = 189313122222L;

    public DirtyWriteException(String reason) {
        super(reason);
    }
}
