/*
 * SQLException that carries a message, raised when no local branch cache exists to record lock
 * info.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

import java.sql.SQLException;

/**
 * 本地事务冲突，也就是本地无分支事务缓存，无法写入锁信息，无需继续执行后续全局提交。
 */
public class LocalConflictException extends SQLException {
    private static final long serialVersionUID = 1213131L;

    public LocalConflictException(String message) {
        super(message);
    }
}
