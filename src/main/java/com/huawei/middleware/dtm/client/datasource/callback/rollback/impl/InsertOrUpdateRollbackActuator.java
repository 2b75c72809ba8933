/*
 * Undoes upsert-style statements in two steps. First it reuses InsertRollbackActuator to delete
 * the rows in the post-image. Then, if a pre-image exists, it inserts those original rows again
 * through the inherited execute. Thus a statement that added a new row ends with that row gone,
 * and one that overwrote a row ends with the old row back. The SQL for both steps is built inside
 * rollbackTranInfo rather than through the buildRollbackSql hook.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback.impl;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.base.BaseRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class InsertOrUpdateRollbackActuator extends BaseRollbackActuator {

    private InsertOrUpdateRollbackActuator() {
    }

    public static IRollbackActuator getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }


    @Override
    public void rollbackTranInfo(DTMDataSource dtmDataSource, Connection conn,
                                 SqlTranInfo sqlTranInfo) throws SQLException {
        // When validation finds nothing to undo (no change, or the rows already hold the
        // pre-image), the delete below is skipped, so the pre-image must not be inserted either.
        if (DTMClientConfiguration.getSingleInstance().isValidateImage() && !validateImage(conn, sqlTranInfo)) {
            return;
        }
        // 先删除插入数据
        InsertRollbackActuator.getSingleInstance().rollbackTranInfo(dtmDataSource, conn, sqlTranInfo);
        // 后恢复原始数据，若原来没有数据则不恢复
        Record preImage = sqlTranInfo.getPreImage();
        // An empty pre-image means the row did not exist before the statement. For example, an
        // INSERT IGNORE that added a new row is undone by the delete alone.
        if (!Record.isEmpty(preImage)) {
            String insertRollbackSql = SqlBuilderUtil.buildInsertSql(dtmDataSource.getDbType(), preImage);
            // The pre-image is passed as the record, so its values are the ones bound into the
            // INSERT.
            execute(dtmDataSource, conn, sqlTranInfo, preImage, insertRollbackSql);
        }
    }

    @Override
    protected String buildRollbackSql(String dbType, Record record) {
        return "";
    }

    @Override
    protected Record getRollbackRecord(SqlTranInfo sqlTranInfo) {
        return sqlTranInfo.getPostImage();
    }

    private static class SingletonHolder {
        private static final InsertOrUpdateRollbackActuator INSTANCE = new InsertOrUpdateRollbackActuator();
    }
}
