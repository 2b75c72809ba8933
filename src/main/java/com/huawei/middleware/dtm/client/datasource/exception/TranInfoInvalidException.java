/*
 * Message-less SQLException whose class comment names external branch commit or rollback.
 */
package com.huawei.middleware.dtm.client.datasource.exception;

import java.sql.SQLException;

/**
 * 分支外部提交/外部回滚 异常
 */
public class TranInfoInvalidException extends SQLException {
    private static final long serialVersionUID = 121313122222L;
}
