/*
 * Rolls back one recorded statement on a JDBC connection: rollbackTranInfo can first check the
 * before and after images against the rows now in the database, then asks the subclass for the
 * rollback Record and the SQL text, and binds and executes that SQL once per row. Subclasses
 * supply getRollbackRecord and buildRollbackSql. setPrepareStatement binds changed values first
 * and key values after, so the generated SQL must place its value placeholders before its key
 * placeholders. The check reads current rows with SELECT ... FOR UPDATE on the same connection,
 * which locks them while that connection's transaction is open. When current data matches neither
 * image, an alarm is raised and DirtyWriteException is thrown rather than overwriting it.
 */
package com.huawei.middleware.dtm.client.datasource.callback.rollback.impl.base;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.module.DynamicModuleLoaderUtil;
import com.huawei.fusionstage.middleware.dtm.common.module.alarm.IAlarmManager;
import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.datasource.callback.rollback.api.IRollbackActuator;
import com.huawei.middleware.dtm.client.datasource.common.DiffRecord;
import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.Row;
import com.huawei.middleware.dtm.client.datasource.common.SqlTranInfo;
import com.huawei.middleware.dtm.client.datasource.exception.DirtyWriteException;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.datasource.util.SqlBuilderUtil;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * BaseRollbackActuator Abstract Class
 *
 */
public abstract class BaseRollbackActuator implements IRollbackActuator {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Resolved once when the class loads, as a dynamically loaded singleton; it is used only when
     * validation finds dirty data.
     */
    private static final IAlarmManager ALARM_MANAGER = DynamicModuleLoaderUtil.getDynamicModuleSingleton(
            IAlarmManager.class);

    /**
     * Filled in order with the column list, the table name and the WHERE condition; FOR UPDATE
     * locks the selected rows so they cannot change between the check and the rollback update in
     * the same transaction.
     */
    private static final String SELECT_SQL_WITH_CONDITION_TEMPLATE = "SELECT %s FROM %s WHERE %s FOR UPDATE";

    /**
     * roll back
     *
     * @param dtmDataSource DTM datasource
     * @param conn database connection
     * @param sqlTranInfo before and after images of one statement
     * @throws SQLException SQLException
     */
    @Override
    public void rollbackTranInfo(DTMDataSource dtmDataSource, Connection conn, SqlTranInfo sqlTranInfo) throws SQLException {
        // 1. 校验生成回滚sql的数据快照
        if (DTMClientConfiguration.getSingleInstance().isValidateImage()) {
            // False skips the rollback entirely, because either no change was recorded, there is
            // nothing to restore, or the database already holds the pre-image. With validation on,
            // getRollbackRecord runs once inside validateImage and again below, so it has to
            // return an equivalent record both times.
            boolean needRollback = validateImage(conn, sqlTranInfo);
            if (!needRollback) {
                return;
            }
        }

        // 2. 根据构建生成好的回滚sql上下文和sql类型生成回滚record
        Record dbRecord = this.getRollbackRecord(sqlTranInfo);

        // 3. 根据回滚record和数据库类型，生成回滚sql
        if (!dbRecord.getRows().isEmpty()) {
            // Only reached when the record has rows, so an empty rollback record prepares and
            // executes no statement at all.
            String sqlStr = buildRollbackSql(dtmDataSource.getDbType(), dbRecord);

            // 4. 执行回滚sql
            execute(dtmDataSource, conn, sqlTranInfo, dbRecord, sqlStr);
        }
    }

    /**
     * One PreparedStatement is reused for every row, and try-with-resources closes it. Each row is
     * bound and executed on its own, so an SQLException on one row stops the loop and later rows
     * are not run.
     */
    protected void execute(DTMDataSource dtmDataSource, Connection conn, SqlTranInfo sqlTranInfo,
            Record dbRecord, String sqlStr) throws SQLException {
        LOGGER.info("execute rollback sql:{}", sqlStr);
        try (PreparedStatement pst = conn.prepareStatement(sqlStr)) {
            for (Row row : dbRecord.getRows()) {
                List<Field> values = new LinkedList<>();
                List<Field> pkValues = new LinkedList<>();
                // Fills values and pkValues from the row; their order must match the placeholder
                // order of the SQL from buildRollbackSql.
                row.classifyFields(values, pkValues);
                this.setPrepareStatement(pst, values, pkValues);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("rollback sql:{} to db:{} table:{} , values:{}, pkValue:{}", sqlStr,
                            dtmDataSource.getIdentifier(), sqlTranInfo.getTableName(), values, pkValues);
                }
                // The update count is ignored, so a row that matches nothing does not fail the
                // rollback.
                pst.executeUpdate();
            }
        }
    }

    /**
     * buildRollbackSql Abstract Method
     *
     * @param dbType database type
     * @param record DTM Record
     * @return buildRollbackSql Abstract Method
     */
    protected abstract String buildRollbackSql(String dbType, Record record);

    /**
     * getRollbackRecord Abstract Method
     *
     * @param sqlTranInfo sqlTranInfo
     * @return getRollbackRecord Abstract Method
     */
    protected abstract Record getRollbackRecord(SqlTranInfo sqlTranInfo);

    /**
     * setPrepareStatement
     *
     * @param pst PreparedStatement
     * @param values values
     * @param pkValues pkValues
     * @throws SQLException SQLException
     */
    protected void setPrepareStatement(PreparedStatement pst, List<Field> values, List<Field> pkValues)
            throws SQLException {
        // JDBC parameters start at 1, so index is raised before each set. For example, two values
        // and one key bind positions 1, 2 and 3, with the key last. Each call passes the field's
        // java.sql.Types code.
        int index = 0;
        for (Field value : values) {
            index++;
            pst.setObject(index, value.getValue(), value.getType());
        }
        for (Field pkValue : pkValues) {
            index++;
            pst.setObject(index, pkValue.getValue(), pkValue.getType());
        }
    }

    /**
     * Returns true to go ahead, false to skip, or throws. If the current row equals the
     * post-image, nothing has touched it since this write, so undoing is sound. If it equals the
     * pre-image, it is already restored. Anything else is dirty data.
     */
    protected boolean validateImage(Connection conn, SqlTranInfo sqlTranInfo) throws SQLException {
        // 已经在写阶段提前获取的前后数据快照
        Record preImage = sqlTranInfo.getPreImage();
        Record postImage = sqlTranInfo.getPostImage();

        // 前后快照一致表示没有数据变化，跳过回滚
        if (preImage.equals(postImage)) {
            LOGGER.info("No need to rollback case no data change for preImage:{} postImage:{}", preImage, postImage);
            return false;
        }

        // 构建预期快照
        Record expectImage = getRollbackRecord(sqlTranInfo);

        // An empty expected image means nothing to restore, so the method returns before any query
        // runs.
        if (Record.isEmpty(expectImage)) {
            return false;
        }

        // 查询当前主键数据快照
        Record currentImage = getCurrentImage(conn, expectImage);
        // 通过后日志快照，和当前数据库主键数据快照，判断是否存在数据差异
        DiffRecord diffRecord = DiffRecord.findDiffBetweenRecord(postImage, currentImage);
        // No difference between the post-image and the current rows means the database still holds
        // exactly what this transaction wrote.
        if (!diffRecord.hasDiff()) {
            // 无差则处理器开始处理回滚sql
            return true;
        }

        // 存在差异 但是前日志快照和当前数据库主键数据快照一致，表示无需回滚
        if (preImage.equals(currentImage)) {
            // The rows already hold the pre-image, so applying the rollback again would change
            // nothing.
            LOGGER.info("No need to rollback case no data change for preImage:{} currentImage:{}", preImage,
                    currentImage);
            return false;
        }
        String errMsg = String.format(
                "Rollback failed for dirty data. expectImage: postImage, realImage: currentImage, "
                        + "diff: %s",
                JacksonUtils.writeValueAsString(diffRecord));
        LOGGER.error(errMsg);
        // The alarm is raised before the throw, so it is recorded whatever the caller does with
        // the exception.
        ALARM_MANAGER.addAlarm("8040", errMsg);
        // 抛出脏写异常
        throw new DirtyWriteException(errMsg);
    }

    /**
     * Selects the image's columns for the image's primary-key values and builds the result with
     * the image's table metadata, so the later diff compares the same columns.
     */
    private Record getCurrentImage(Connection conn, Record image) throws SQLException {
        String queryColumns = buildQueryColumns(image.getRows());
        // Left is the WHERE text and right holds one list of key values per row. They are bound in
        // that nested order, which has to match the placeholder order in the condition.
        Pair<String, List<List<Object>>> conditionAndValues = SqlBuilderUtil.buildWhereConditionByPks(
                image.getAllPrimaryFields());
        String sql = String.format(Locale.ENGLISH, SELECT_SQL_WITH_CONDITION_TEMPLATE, queryColumns, image.getTableName(),
                conditionAndValues.getLeft());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rollback.getCurrentImage. construct select sql:{}", sql);
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // 当前快照sql参数索引从1开始
            int index = 0;
            for (List<Object> allColumnValue : conditionAndValues.getRight()) {
                for (Object columnValue : allColumnValue) {
                    index++;
                    ps.setObject(index, columnValue);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return Record.buildRecord(image.getTable(), rs);
            }
        }
    }

    /**
     * Takes the column list from the first row only, on the basis that all rows share columns. For
     * example, fields id and name give "id , name"; a null or empty list falls back to "*".
     */
    private String buildQueryColumns(List<Row> rows) {
        String queryColumns = "*";
        if (CollectionUtils.isNotEmpty(rows)) {
            Row row = rows.get(0);
            queryColumns = row.getFields()
                    .stream()
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(" , "));
        }
        return queryColumns;
    }
}
