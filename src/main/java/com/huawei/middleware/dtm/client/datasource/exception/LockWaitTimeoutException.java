/*
 * A checked SQLException that carries the lock conflict as its cause, so a caller sees both the
 * timeout and what blocked it.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

import java.sql.SQLException;

/**
 * 获取全局锁重试次数用尽，等待全局锁超时
 */
public class LockWaitTimeoutException extends SQLException {
    private static final long serialVersionUID = 12131232132L;

    public LockWaitTimeoutException(String reason, LockConflictException lockConflict) {
        super(reason, lockConflict);
    }
}
