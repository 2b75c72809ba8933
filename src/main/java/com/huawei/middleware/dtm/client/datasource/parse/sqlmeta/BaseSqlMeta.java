/*
 * Abstract parent for the parsed statement metadata classes. It keeps the table name, the
 * statement text other than the table name, the table's metadata object, the affected column names
 * and the full where condition. Subclasses add statement-specific fields and call super.equals and
 * super.hashCode, so these five fields form the first part of every subclass comparison and hash.
 * All state is mutable through setters, and nothing here validates or copies the values it
 * receives.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

import com.huawei.middleware.dtm.client.datasource.common.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL类，包含SQLType和其表相关信息
 * 针对不同的SQL，有相应的继承类
 */
public abstract class BaseSqlMeta {
    /**
     * SQL SourceQuery，表名
     */
    private String tableName;
    /**
     * SQL除表名外的字符
     */
    private String tableNameMark;
    /**
     * 表的原信息
     */
    private Table tableMeta;
    /**
     * 影响的字段
     */
    private List<String> affectColumns = new ArrayList<>();
    /**
     * 完整的where条件
     */
    private String whereConditions;

    public String getTableName() {
        return this.tableName;
    }

    public String getTableNameMark() {
        return this.tableNameMark;
    }

    public Table getTableMeta() {
        return this.tableMeta;
    }

    /**
     * affectColumns starts as an empty ArrayList, so this returns a non-null list unless the
     * setter was given null; the list is returned by reference.
     */
    public List<String> getAffectColumns() {
        return this.affectColumns;
    }

    public String getWhereConditions() {
        return this.whereConditions;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setTableNameMark(final String tableNameMark) {
        this.tableNameMark = tableNameMark;
    }

    public void setTableMeta(final Table tableMeta) {
        this.tableMeta = tableMeta;
    }

    /**
     * Replaces the list reference rather than adding to it; passing null makes equals and hashCode
     * treat the field as null.
     */
    public void setAffectColumns(final List<String> affectColumns) {
        this.affectColumns = affectColumns;
    }

    public void setWhereConditions(final String whereConditions) {
        this.whereConditions = whereConditions;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BaseSqlMeta)) return false;
        final BaseSqlMeta other = (BaseSqlMeta) o;
        // Asking other.canEqual(this) keeps the check symmetric, so a subclass that narrows
        // canEqual will not equal an instance of a different subclass even if all base fields
        // match.
        if (!other.canEqual(this)) return false;
        final Object this$tableName = this.getTableName();
        final Object other$tableName = other.getTableName();
        if (this$tableName == null ? other$tableName != null : !this$tableName.equals(other$tableName)) return false;
        final Object this$tableNameMark = this.getTableNameMark();
        final Object other$tableNameMark = other.getTableNameMark();
        if (this$tableNameMark == null ? other$tableNameMark != null : !this$tableNameMark.equals(other$tableNameMark))
            return false;
        final Object this$tableMeta = this.getTableMeta();
        final Object other$tableMeta = other.getTableMeta();
        if (this$tableMeta == null ? other$tableMeta != null : !this$tableMeta.equals(other$tableMeta)) return false;
        final Object this$affectColumns = this.getAffectColumns();
        final Object other$affectColumns = other.getAffectColumns();
        if (this$affectColumns == null ? other$affectColumns != null : !this$affectColumns.equals(other$affectColumns))
            return false;
        final Object this$whereConditions = this.getWhereConditions();
        final Object other$whereConditions = other.getWhereConditions();
        if (this$whereConditions == null ? other$whereConditions != null : !this$whereConditions.equals(other$whereConditions))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BaseSqlMeta;
    }

    /**
     * Folds fields in declaration order as result*59 + fieldHash, with 43 for null. With every
     * field null except the default empty affectColumns (hash 1): 1*59+43=102, 102*59+43=6061,
     * 6061*59+43=357642, 357642*59+1=21100879, 21100879*59+43=1244951904. Since fields are
     * mutable, changing one after the object is placed in a hash-based collection breaks lookups.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $tableName = this.getTableName();
        result = result * PRIME + ($tableName == null ? 43 : $tableName.hashCode());
        final Object $tableNameMark = this.getTableNameMark();
        result = result * PRIME + ($tableNameMark == null ? 43 : $tableNameMark.hashCode());
        final Object $tableMeta = this.getTableMeta();
        result = result * PRIME + ($tableMeta == null ? 43 : $tableMeta.hashCode());
        final Object $affectColumns = this.getAffectColumns();
        result = result * PRIME + ($affectColumns == null ? 43 : $affectColumns.hashCode());
        final Object $whereConditions = this.getWhereConditions();
        result = result * PRIME + ($whereConditions == null ? 43 : $whereConditions.hashCode());
        return result;
    }

    public String toString() {
        return "BaseSqlMeta(tableName=" + this.getTableName() + ", tableNameMark=" + this.getTableNameMark() + ", tableMeta=" + this.getTableMeta() + ", affectColumns=" + this.getAffectColumns() + ", whereConditions=" + this.getWhereConditions() + ")";
    }
}
