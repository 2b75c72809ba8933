/*
 * Holds the SQL text shared by transaction info managers for one table, whose name comes from the
 * tran-info-table-name property and defaults to dtm_tran_info. The statements are built once per
 * instance from that name during field initialization, and assertDbSupport rejects any database
 * type outside three names.
 */
package com.huawei.middleware.dtm.client.datasource.util;

import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.util.Locale;

/**
 * 事务信息管理父类，包含公共操作
 *
 */
public abstract class BaseTranInfoManager {
    private static final String TRAN_INFO_TABLE_NAME_FLAG = "tran-info-table-name";
    protected static final String TRAN_INFO_COLUMN = "tran_info";
    protected static final String INFO_STATUS_COLUMN = "info_status";
    private static final String BRANCH_ID_COLUMN = "branch_id";
    private static final String GLOBAL_ID_COLUMN = "global_id";
    private static final String INFO_CREATED_COLUMN = "info_created";
    private final String tranInfoColumns = String.format(Locale.ENGLISH, "%s, %s, %s, %s, %s", BRANCH_ID_COLUMN,
            GLOBAL_ID_COLUMN, TRAN_INFO_COLUMN, INFO_STATUS_COLUMN, INFO_CREATED_COLUMN);
    /**
     * Instance fields are initialized top to bottom, so this must stay above the SQL strings that
     * read it; changing it after construction does not alter strings already built.
     */
    protected String tranInfoTableName = PropertiesUtils.getStringProperty(TRAN_INFO_TABLE_NAME_FLAG,
            "dtm_tran_info");

    protected final String deleteExpireTranInfoSql = String.format(Locale.ENGLISH,
            "DELETE FROM %s WHERE %s <= ? LIMIT ?", tranInfoTableName, INFO_CREATED_COLUMN);

    /**
     * The trailing %s is left in the text for a later String.format to fill with the rest of the
     * branch_id condition.
     */
    protected final String deleteDtmTranInfoSql = "DELETE FROM " + tranInfoTableName + " WHERE "
            + BRANCH_ID_COLUMN + " %s";

    protected final String selectTranInfoWithStatusSql = String.format(Locale.ENGLISH,
            "SELECT %s, %s FROM %s WHERE branch_id = ? FOR UPDATE", tranInfoColumns, INFO_STATUS_COLUMN,
            tranInfoTableName);

    /**
     * With the default name this gives INSERT INTO dtm_tran_info (branch_id, global_id, tran_info,
     * info_status, info_created) VALUES (?, ?, ?, ?, now()), so four values are bound and
     * info_created is set by the database.
     */
    protected final String insertTranInfoSql = String.format(Locale.ENGLISH, "INSERT INTO %s (%s) VALUES (%s)",
            tranInfoTableName, tranInfoColumns, "?, ?, ?, ?, now()");

    /**
     * Matching is exact and case-sensitive, so "MySQL" is rejected, and a null type throws
     * NullPointerException from the string switch.
     */
    public void assertDbSupport(String type) {
        switch (type) {
            case "mysql":
            case "postgresql":
            case "oracle":
                return;
            default:
                throw new NotSupportedException("DbType[" + type + "] is not support yet!");
        }
    }
}
