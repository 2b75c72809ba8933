/*
 * Builds SQL text with ? placeholders from row images: a primary key where clause with its
 * parameter list, and INSERT, DELETE and UPDATE statements for one table. The insert, delete and
 * update builders quote names through the keyword handler for the database type and take columns
 * only from the first row of the record, so callers must bind each row's values in the column
 * order these methods emit.
 */
package com.huawei.middleware.dtm.client.datasource.util;

import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Record;
import com.huawei.middleware.dtm.client.datasource.common.basic.KeyType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.KeywordConverterFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IKeywordHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * sql构造工具
 *
 */
public class SqlBuilderUtil {
    private static final String INSERT_SQL_TEMPLATE = "INSERT INTO %s (%s) VALUES (%s)";

    private static final String DELETE_SQL_TEMPLATE = "DELETE FROM %s WHERE %s";

    private static final String UPDATE_SQL_TEMPLATE = "UPDATE %s SET %s WHERE %s ";

    /**
     * 根据主键构造where条件sql
     *
     * @param recordRows 表记录集合
     * @return 构造出的主键值sql
     */
    public static Pair<String, List<List<Object>>> buildWhereConditionByPks(List<List<Field>> recordRows) {
        // All rows share one parameter list, so affectedkeyRows always holds exactly one inner
        // list, filled in placeholder order because the stream is sequential. Rows [[id=1],
        // [id=2]] give "id = ?  OR id = ? " with [[1, 2]]; empty input gives an empty condition
        // and [[]]. Column names here are not passed through a keyword handler.
        List<List<Object>> affectedkeyRows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        affectedkeyRows.add(keys);
        String whereCondition = recordRows.stream()
                .map(row -> row.stream().map(field -> {
                    keys.add(field.getValue());
                    return field.getColumnName() + " = ? ";
                }).collect(Collectors.joining(" AND ")))
                .collect(Collectors.joining(" OR "));
        return Pair.of(whereCondition, affectedkeyRows);
    }

    /**
     * 根据记录集合构造insert sql
     *
     * @param dbType      db类型
     * @param afterImage 记录集合
     * @return 构造出的insert sql
     */
    public static String buildInsertSql(String dbType, Record afterImage) {
        IKeywordHandler keywordHandler = KeywordConverterFactory.getKeywordHandler(dbType);
        List<Field> nonPrimaryFields = new ArrayList<>();
        List<Field> primaryFields = new ArrayList<>();
        // get(0) throws on a record with no rows; non-primary fields are listed first and primary
        // key fields appended after them, e.g. fields id (key) and name give INSERT INTO t (name,
        // id) VALUES (?, ?).
        afterImage.getRows().get(0).classifyFields(nonPrimaryFields, primaryFields);
        nonPrimaryFields.addAll(primaryFields);
        String columns = nonPrimaryFields.stream().map(field -> keywordHandler.convert(field.getColumnName())).collect(
                Collectors.joining(", "));
        String values = nonPrimaryFields.stream().map(value -> "?").collect(Collectors.joining(", "));
        return String.format(Locale.ENGLISH, INSERT_SQL_TEMPLATE,
                keywordHandler.convert(afterImage.getTableName()), columns, values);
    }

    /**
     * 根据记录集合构造delete sql
     *
     * @param dbType       db类型
     * @param beforeImage 记录集合
     * @return 构造出的delete sql
     */
    public static String buildDeleteSql(String dbType, Record beforeImage) {
        IKeywordHandler keywordHandler = KeywordConverterFactory.getKeywordHandler(dbType);
        // Only the primary key fields of the first row form the condition, joined with AND, e.g.
        // key id on table t gives "DELETE FROM t WHERE id = ? ".
        return String.format(Locale.ENGLISH, DELETE_SQL_TEMPLATE,
                keywordHandler.convert(beforeImage.getTableName()),
                beforeImage.getRows().get(0).getFields().stream()
                        .filter(field -> field.getKeyType() == KeyType.PRIMARY_KEY)
                        .map(field -> keywordHandler.convert(field.getColumnName()) + " = ? ")
                        .collect(Collectors.joining(" AND ")));
    }

    /**
     * 根据记录集合构造update sql
     *
     * @param dbType      db类型
     * @param afterImage 记录集合
     * @return 构造出的update sql
     */
    public static String buildUpdateSql(String dbType, Record afterImage) {
        IKeywordHandler keywordHandler = KeywordConverterFactory.getKeywordHandler(dbType);
        List<Field> nonPrimaryFields = new ArrayList<>();
        List<Field> primaryFields = new ArrayList<>();
        // SET placeholders come before WHERE placeholders, so non-key values bind first and keys
        // after: fields id (key) and name give "UPDATE t SET name = ?  WHERE id = ?  ".
        afterImage.getRows().get(0).classifyFields(nonPrimaryFields, primaryFields);
        String columns = nonPrimaryFields.stream()
                .map(field -> keywordHandler.convert(field.getColumnName()) + " = ? ")
                .collect(Collectors.joining(", "));
        String where = primaryFields.stream()
                .map(field -> keywordHandler.convert(field.getColumnName()) + " = ? ")
                .collect(Collectors.joining(" AND "));
        return String.format(Locale.ENGLISH, UPDATE_SQL_TEMPLATE,
                keywordHandler.convert(afterImage.getTableName()),
                columns, where);
    }
}
