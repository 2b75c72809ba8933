/*
 * Message-less SQLException, thrown by NonInvasiveInterceptor when the server reports status 700.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

import java.sql.SQLException;

/**
 * 本地获取全局锁失败，业务可定时重试或减少业务大事务避免冲突
 */
public class LockConflictException extends SQLException {
    private static final long serialVersionUID = 12131232131L;
}
