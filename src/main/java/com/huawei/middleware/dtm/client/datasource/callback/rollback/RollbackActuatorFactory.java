/*
 * Picks the singleton rollback actuator that undoes a recorded statement according to its SQL
 * type. Plain and select-based inserts go to the insert actuator. Updates, including join updates,
 * go to the update actuator, and deletes go to the delete actuator. The three upsert-style types
 * go to the insert-or-update actuator. Any other type throws ShouldNeverHappenException.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback;

import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.DeleteRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.InsertOrUpdateRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.InsertRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.UpdateRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;

public class RollbackActuatorFactory {

    private RollbackActuatorFactory() {
    }

    /**
     * 通过SQL类型获取回滚工具执行器
     */
    public static IRollbackActuator getRollbackActuator(SqlType sqlType) {
        // A null sqlType makes this switch throw NullPointerException before any case is checked.
        switch (sqlType) {
            case INSERT:
            case INSERT_SELECT:
                return InsertRollbackActuator.getSingleInstance();
            case UPDATE:
            case UPDATE_JOIN:
                return UpdateRollbackActuator.getSingleInstance();
            case DELETE:
                return DeleteRollbackActuator.getSingleInstance();
            // These statements can either add a new row or overwrite an existing one, so undoing
            // them needs both a delete and a possible reinsert.
            case INSERT_ON_DUPLICATE_UPDATE:
            case REPLACE:
            case INSERT_IGNORE:
                return InsertOrUpdateRollbackActuator.getSingleInstance();
            default:
                throw new ShouldNeverHappenException("can not rollback such kind of sql: " + sqlType);
        }
    }
}
