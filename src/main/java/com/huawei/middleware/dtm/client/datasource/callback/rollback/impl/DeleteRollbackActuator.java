/*
 * Undoes a DELETE by inserting again the rows captured before it ran. It overrides the two hooks
 * of BaseRollbackActuator: getRollbackRecord supplies the pre-image, and buildRollbackSql turns
 * that record into an INSERT for the given database type.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback.impl;

import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.base.BaseRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

/**
 * 删除回滚工具
 */
public class DeleteRollbackActuator extends BaseRollbackActuator {

    /**
     * The private constructor plus the holder class give exactly one shared instance.
     */
    private DeleteRollbackActuator() {
    }

    public static IRollbackActuator getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected String buildRollbackSql(String dbType, Record record) {
        return SqlBuilderUtil.buildInsertSql(dbType, record);
    }

    @Override
    protected Record getRollbackRecord(SqlTranInfo sqlTranInfo) {
        // The pre-image is the only snapshot that still has the deleted rows.
        return sqlTranInfo.getPreImage();
    }

    private static class SingletonHolder {
        private static final DeleteRollbackActuator INSTANCE = new DeleteRollbackActuator();
    }
}
