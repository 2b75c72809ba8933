package com.huawei.middleware.dtm.client.datasource.callback.rollback.api;

import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/***
 * 按照快照回滚数据接口
 */
public interface IRollbackActuator {

    /**
     * 用SqlTranInfo 中快照数据回滚相应数据
     *
     * @param dtmDataSource dtmDataSource
     * @param conn dest branch connection
     * @param sqlTranInfo sqlTranInfo
     * @throws SQLException sqlException
     */
    void rollbackTranInfo(DTMDataSource dtmDataSource, Connection conn, SqlTranInfo sqlTranInfo) throws SQLException;
}
