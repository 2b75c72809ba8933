/*
 * Undoes an INSERT by deleting the rows it added. getRollbackRecord supplies the post-image, and
 * buildRollbackSql turns it into a DELETE. setPrepareStatement binds only the primary-key values.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback.impl;

import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.base.BaseRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 插入的回滚工具
 */
public class InsertRollbackActuator extends BaseRollbackActuator {

    private InsertRollbackActuator() {
    }

    public static IRollbackActuator getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }


    @Override
    protected String buildRollbackSql(String dbType, Record record) {
        return SqlBuilderUtil.buildDeleteSql(dbType, record);
    }

    @Override
    protected void setPrepareStatement(PreparedStatement pst, List<Field> values,
                                       List<Field> pkValues)
            throws SQLException {
        // JDBC parameters start at 1, so the index is raised before each bind. For example, two
        // key fields bind to parameters 1 and 2. The values list is ignored, and the key order
        // must match the placeholders that buildDeleteSql produces.
        int index = 0;
        for (Field pkValue : pkValues) {
            index++;
            // Each key is bound with its own recorded SQL type instead of letting the driver infer
            // one.
            pst.setObject(index, pkValue.getValue(), pkValue.getType());
        }
    }

    @Override
    protected Record getRollbackRecord(SqlTranInfo sqlTranInfo) {
        return sqlTranInfo.getPostImage();
    }

    private static class SingletonHolder {
        private static final InsertRollbackActuator INSTANCE = new InsertRollbackActuator();
    }
}
