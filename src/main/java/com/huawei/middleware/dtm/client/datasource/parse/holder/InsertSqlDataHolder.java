/*
 * Carries the parsed data of an INSERT statement. The shared fields (SQL type, table metadata, SQL
 * meta and affected values) go to the SqlDataHolder constructor. This holder adds per-row
 * pre-affect values, per-row primary-key fields and per-row inserted values. All three are plain
 * references set by the one constructor. Only insertValues has no setter, so it stays fixed after
 * construction.
 */
package com.huawei.middleware.dtm.client.datasource.parse.holder;

import com.huawei.middleware.dtm.client.datasource.common.Field;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;

import java.util.ArrayList;
import java.util.List;

public class InsertSqlDataHolder extends SqlDataHolder {
    private List<List<Object>> preAffectValues;
    /**
     * The empty list is always replaced by the constructor's argument, so a null passed in leaves
     * this field null.
     */
    private List<List<Field>> allPrimaryFields = new ArrayList<>();
    /**
     * Values per row as returned by the analyzer, with the values bound to "?" placeholders.
     */
    private List<List<Object>> insertValues;

    public InsertSqlDataHolder(SqlType sqlType, Table tableMeta, BaseSqlMeta baseSqlMeta,
        List<List<Object>> affectValues, List<List<Object>> preAffectValues, List<List<Field>> allPrimaryFields,
        List<List<Object>> insertValues) {
        super(sqlType, tableMeta, baseSqlMeta, affectValues);
        this.preAffectValues = preAffectValues;
        this.allPrimaryFields = allPrimaryFields;
        this.insertValues = insertValues;
    }

    public List<List<Object>> getPreAffectValues() {
        return preAffectValues;
    }

    public void setPreAffectValues(List<List<Object>> preAffectValues) {
        this.preAffectValues = preAffectValues;
    }

    public List<List<Field>> getAllPrimaryFields() {
        return allPrimaryFields;
    }

    public void setAllPrimaryFields(List<List<Field>> allPrimaryFields) {
        this.allPrimaryFields = allPrimaryFields;
    }

    public List<List<Object>> getInsertValues() {
        return insertValues;
    }
}
