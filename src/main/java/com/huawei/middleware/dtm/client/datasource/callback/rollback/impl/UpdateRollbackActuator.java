/*
 * Undoes an UPDATE by writing the captured old column values back. getRollbackRecord supplies the
 * pre-image, and buildRollbackSql turns that record into an UPDATE statement for the given
 * database type.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback.impl;

import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.base.BaseRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

/**
 * 更新回滚工具
 */
public class UpdateRollbackActuator extends BaseRollbackActuator {

    private UpdateRollbackActuator() {
    }

    public static IRollbackActuator getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected String buildRollbackSql(String dbType, Record record) {
        return SqlBuilderUtil.buildUpdateSql(dbType, record);
    }

    @Override
    protected Record getRollbackRecord(SqlTranInfo sqlTranInfo) {
        // The pre-image holds the values the rows had before the update, so it is the state the
        // rows are restored to.
        return sqlTranInfo.getPreImage();
    }

    private static class SingletonHolder {
        private static final UpdateRollbackActuator INSTANCE = new UpdateRollbackActuator();
    }
}
