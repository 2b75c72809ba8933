/*
 * Executes insert-or-update style statements with auto-commit off, guarding them with before and
 * after images. invokerAutoCommitFalse first reads existing rows matching the pre-where conditions
 * without a lock. It re-reads them through the locking path and executes the statement. It checks
 * the affected-row count against the subclass's getExpectAffectRows. Then it re-reads the after
 * image and hands both images to the connection for lock data and, when needed, an undo log. A
 * LocalConflictException anywhere in that sequence restarts it. getRepeatNums is the shared helper
 * subclasses use to count input rows that clash with existing rows by primary or unique key, with
 * convertType aligning value types before each comparison.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.invoke.invoker.insert;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.Row;
import com.huawei.middleware.dtm.client.datasource.exception.LocalConflictException;
import com.huawei.middleware.dtm.client.datasource.parse.holder.InsertSqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseInsertSqlMeta;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.KeyContext;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.base.api.IStatementExecutor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Base Insert Statement invoker
 */
public abstract class BaseInsertOrUpdateStatementInvoker extends BaseInsertStatementInvoker {

    /**
     * Each pass rebuilds the before image, executes, and builds the after image from scratch. The
     * loop is left only by returning or by an exception escaping the try block.
     */
    @Override
    protected <R, S extends Statement> R invokerAutoCommitFalse(DTMConnection conn, IStatementExecutor<R, S> executor,
            S statement, SqlDataHolder holder, Object... params) throws Exception {
        // Retry budget, read from the client configuration on every call; one unit is spent per
        // LocalConflictException.
        int maxRetry = DTMClientConfiguration.getSingleInstance().getLockRetryTimes();
        Record beforeImage;
        Record tmpBeforeImage;
        R result;
        do {
            try {
                // before image
                beforeImage = preInvokerImageNotLock(conn, statement, holder);
                // No existing row matches the pre-where conditions, so nothing can clash. The
                // statement runs through the inherited path without the locked comparison or the
                // affected-row check.
                if (Record.isEmpty(beforeImage)) {
                    return super.invokerAutoCommitFalse(conn, executor, statement, holder, params);
                }

                // before image build with lock
                tmpBeforeImage = buildImageWithLock(conn, statement, holder, beforeImage);
                // The locked re-read must equal the unlocked read. Any difference means the rows
                // changed in between, which is treated as a conflict and retried.
                if (!tmpBeforeImage.equals(beforeImage)) {
                    throw new LocalConflictException("sql execute failed for dirty data.");
                }

                // execute
                result = executor.callback(statement, params);

                // pre-check Result
                int expAffectRows = this.getExpectAffectRows(holder, beforeImage);
                // A count other than the expected one means existing rows did not behave as the
                // before image predicted, so the attempt is treated as a conflict.
                if (!this.assertEquals(expAffectRows, result)) {
                    throw new LocalConflictException("sql execute failed for dirty data.");
                }

                // after image
                Record afterImage = this.buildAfterImage(conn, statement, holder);

                // prepare undo and lock
                conn.prepareLockData(holder.getSqlType(), beforeImage, afterImage);
                // Lock data is prepared on every successful pass, but the undo log only when
                // needRollback accepts the result.
                if (needRollback(result)) {
                    conn.prepareTranLog(holder.getSqlType(), holder.getTableMeta().getTableName(), beforeImage,
                            afterImage);
                }

                return result;
            } catch (LocalConflictException e) {
                // The budget is decremented before retryTimesCheck sees it, so the check receives
                // the count remaining after this failure.
                maxRetry--;
                this.retryTimesCheck(maxRetry, e);
            }
        } while (true);
    }

    /**
     * check the affected row count when the result is an Integer
     *
     * @param expect expect result
     * @param result the result values
     * @param <R>    return type
     * @return pre-check result
     */
    @Override
    protected <R> boolean assertEquals(int expect, R result) {
        // Only Integer results are compared; any other result type passes unchecked. For example,
        // expecting 3 with a result of 2 fails.
        if (result instanceof Integer) {
            return expect == (int) result;
        }
        return true;
    }

    @Override
    protected <S extends Statement> Record preInvokerImageNotLock(DTMConnection conn, S statement,
            SqlDataHolder sqlDataHolder) throws SQLException {
        // Returned untouched, without any query, when the statement has no pre-where conditions.
        Record beforeImage = new Record(sqlDataHolder.getTableMeta());
        BaseInsertSqlMeta insertSqlMeta = (BaseInsertSqlMeta) sqlDataHolder.getBaseSqlMeta();

        if (StringUtils.isNotBlank(insertSqlMeta.getPreWhereConditions())) {
            // Selects the affected columns of rows matching the pre-where conditions, binding the
            // pre-affect values. The false flag differs from the true passed when building the
            // insert post image.
            beforeImage = getRecordImage(conn, sqlDataHolder,
                    String.join(",", insertSqlMeta.getAffectColumns()),
                    insertSqlMeta.getPreWhereConditions(),
                    ((InsertSqlDataHolder) sqlDataHolder).getPreAffectValues(),
                    false);
        }

        return beforeImage;
    }

    /**
     * Reuses the unlocked pre-image query, so the after image is read with the same conditions and
     * values as the before image, only after execution.
     */
    private <S extends Statement> Record buildAfterImage(DTMConnection conn, S statement, SqlDataHolder sqlDataHolder)
            throws SQLException {
        return preInvokerImageNotLock(conn, statement, sqlDataHolder);
    }

    /**
     * get expect affect rows
     */
    protected abstract int getExpectAffectRows(SqlDataHolder holder, Record beforeImage);

    /**
     * get repeat nums
     *
     * @param sqlDataHolder sqlDataHolder
     * @param beforeImage   beforeImage
     * @return list[record nums, repeat nums, same value nums]
     */
    protected List<Integer> getRepeatNums(SqlDataHolder sqlDataHolder, Record beforeImage) {
        List<Integer> numList = new ArrayList<>(3);
        int repeatRowNum = 0;
        int sameRowNum = 0;

        int allRowNum;
        InsertSqlDataHolder insertSqlDataHolder = (InsertSqlDataHolder) sqlDataHolder;
        List<List<Object>> preAffectValues = insertSqlDataHolder.getPreAffectValues();
        BaseInsertSqlMeta insertSqlMeta = (BaseInsertSqlMeta) insertSqlDataHolder.getBaseSqlMeta();
        Map<Integer, KeyContext> prePrimaryKeyContexts = insertSqlMeta.getPrePrimaryKeyContexts();
        List<Map<Integer, KeyContext>> preUniqueKeyContexts = insertSqlMeta.getPreUniqueKeyContexts();
        // Primary-key fields per before-image row. An index found here is also used to look up
        // beforeImage.getRows(), so both lists must be in the same order.
        List<List<Field>> allPrimaryFields = beforeImage.getAllPrimaryFields();

        // primary key column name -> index in affect values
        Map<String, Integer> pkIndexMap = new HashMap<>();
        // Each pre-affect value row holds the primary-key columns first, then each unique key's
        // columns, in the iteration order of the context maps; index walks that layout. For
        // example, pk id and unique key (a, b) give id→0, a→1, b→2.
        int index = 0;
        // A generated primary key has no pre contexts: rows can then clash on unique keys only.
        for (Map.Entry<Integer, KeyContext> context : (prePrimaryKeyContexts == null
                ? new HashMap<Integer, KeyContext>() : prePrimaryKeyContexts).entrySet()) {
            // putIfAbsent keeps the first position of a repeated column name, while index still
            // advances so later positions stay aligned.
            pkIndexMap.putIfAbsent(context.getValue().getColumnName(), index);
            index++;
        }

        // unique key number -> (column name -> index in affect values), after the primary key values
        Map<Integer, Map<String, Integer>> ukIndexMap = new HashMap<>();
        // The unique key contexts must be non-null. An empty list leaves ukIndexMap empty, so
        // containsUk never matches.
        for (int i = 0; i < preUniqueKeyContexts.size(); i++) {
            ukIndexMap.put(i, new HashMap<>());
            for (Map.Entry<Integer, KeyContext> context : preUniqueKeyContexts.get(i).entrySet()) {
                ukIndexMap.get(i).putIfAbsent(context.getValue().getColumnName(), index);
                index++;
            }
        }

        List<List<Object>> originInsertValues = insertSqlDataHolder.getInsertValues();
        // Each input row is counted at most once as a repeat: a primary-key clash takes precedence
        // and skips the unique-key check.
        for (int i = 0; i < preAffectValues.size(); i++) {
            List<Object> affectValue = preAffectValues.get(i);

            // check pk repeat
            int repeatRowIndex = pkIndexMap.isEmpty()
                    ? -1 : getPkRepeatRowIndex(allPrimaryFields, affectValue, pkIndexMap);
            if (repeatRowIndex != -1) {
                repeatRowNum++;
                // A clashing row counts as the same when every field of the matching existing row
                // equals the original insert value at that column's position among the affect
                // columns.
                if (allValueSame(beforeImage.getRows().get(repeatRowIndex), originInsertValues.get(i),
                        insertSqlDataHolder.getBaseSqlMeta().getAffectColumns())) {
                    sameRowNum++;
                }
                continue;
            }

            // check UniqueKey repeat
            // Skip when affectedRow repeats after primary key check
            if (containsUk(beforeImage.getRows(), affectValue, ukIndexMap)) {
                repeatRowNum++;
            }
        }
        // 0 all row num
        allRowNum = preAffectValues.size();
        numList.add(allRowNum);
        // 1 repeat row num
        numList.add(repeatRowNum);
        // 2 same value row num
        numList.add(sameRowNum);
        return numList;
    }

    /**
     * postInvokerImage build with lock
     *
     * @param statement Statement
     * @param current   current
     * @param <S>       Sub class ref Statement or PreparedStatement
     * @return Record
     * @throws SQLException SQLException
     */
    private <S extends Statement> Record buildImageWithLock(DTMConnection dtmConnection,
            S statement, SqlDataHolder sqlDataHolder, Record current) throws SQLException {
        // Delegates to the four-argument postInvokerImage overload with the flag true, ignoring
        // statement; invokerAutoCommitFalse compares the result with the unlocked read.
        return postInvokerImage(dtmConnection, sqlDataHolder, current, true);
    }

    /**
     * check primaryKey repeat
     *
     * @param fieldsList allPrimaryFields
     * @param values     affectedRow values
     * @return RepeatRow index
     */
    private int getPkRepeatRowIndex(List<List<Field>> fieldsList, List<Object> values,
            Map<String, Integer> pkIndexMap) {
        // Returns the index of the first existing row whose every primary-key field equals the
        // input value at that column's position, or -1 when none does; an empty fieldsList gives
        // -1.
        int repeatRowIndex = -1;
        for (int i = 0; i < fieldsList.size(); i++) {
            List<Field> fields = fieldsList.get(i);
            boolean match = fields.stream().allMatch(field -> {
                // get value from insert values
                Object obj = values.get(pkIndexMap.get(field.getColumnName()));
                obj = convertType(field, obj);
                return Objects.deepEquals(field.getValue(), obj);
            });
            if (match) {
                repeatRowIndex = i;
                break;
            }
        }
        return repeatRowIndex;
    }

    /**
     * whether any row has the same values for all columns of some unique key
     */
    private boolean containsUk(List<Row> rowList, List<Object> values, Map<Integer, Map<String, Integer>> ukIndexMaps) {
        // True when some existing row has, for at least one unique key, every key column present
        // by case-insensitive name with a value equal to the converted input value. An empty row
        // list gives false.
        return rowList.stream().anyMatch(row -> {
            return ukIndexMaps.entrySet().stream().anyMatch(ukIndexMap -> {
                return ukIndexMap.getValue().keySet().stream().allMatch(ukColumn -> {
                    return row.getFields().stream().anyMatch(field -> {
                        if (field.getColumnName().equalsIgnoreCase(ukColumn)) {
                            Object obj = values.get(ukIndexMap.getValue().get(ukColumn));
                            obj = convertType(field, obj);
                            return Objects.deepEquals(field.getValue(), obj);
                        }
                        return false;
                    });
                });
            });
        });
    }

    private boolean allValueSame(Row rows, List<Object> insertValue, List<String> affectColumns) {
        // Every field of the row must match an affect column by case-insensitive name and hold an
        // equal converted value. A field whose column is not among the affect columns makes the
        // result false.
        return rows.getFields().stream().allMatch(field -> {
            for (int i = 0; i < affectColumns.size(); i++) {
                if (StringUtils.equalsIgnoreCase(affectColumns.get(i), field.getColumnName())) {
                    Object obj = insertValue.get(i);
                    obj = convertType(field, obj);
                    return Objects.deepEquals(field.getValue(), obj);
                }
            }
            return false;
        });
    }

    // convert type for check duplicate primary key
    private Object convertType(Field field, Object obj) {
        // Aligns Java types so Objects.deepEquals can compare a database value with an insert
        // value. It also rewrites the field's value in place, so the existing row keeps the
        // converted value afterwards.
        Object newObj = obj;
        switch (field.getType()) {
            // Timestamp.valueOf expects the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...] and
            // throws IllegalArgumentException otherwise.
            case Types.TIMESTAMP: {
                if (field.getValue() instanceof String) {
                    field.setValue(Timestamp.valueOf(field.getValue().toString()));
                }
                if (obj instanceof String) {
                    newObj = Timestamp.valueOf(obj.toString());
                }
                break;
            }
            // Both sides are widened from Integer to Long, because Integer 5 and Long 5 are not
            // equal under equals.
            case Types.BIGINT: {
                if (field.getValue() instanceof Integer) {
                    field.setValue(Long.parseLong(field.getValue().toString()));
                }
                if (obj instanceof Integer) {
                    newObj = Long.parseLong(obj.toString());
                }
                break;
            }
            case Types.INTEGER: {
                // Only the insert value is widened, and only when the stored value is already a
                // Long.
                if ((field.getValue() instanceof Long) && (obj instanceof Integer)) {
                    newObj = Long.parseLong(obj.toString());
                }
                break;
            }
            case Types.DECIMAL: {
                // BigDecimal equality includes scale, so 5 and 5.0 still compare unequal after
                // this conversion.
                if (field.getValue() instanceof Integer) {
                    field.setValue(new BigDecimal(field.getValue().toString()));
                }
                // Any non-BigDecimal value but null, including a String, is parsed, so a value that
                // is not numeric text throws NumberFormatException.
                if (obj != null && !(obj instanceof BigDecimal)) {
                    newObj = new BigDecimal(obj.toString());
                }
                break;
            }
            default: {
            }
        }
        return newObj;
    }
}
