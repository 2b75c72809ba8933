/*
 * Carries the parse result for condition-driven statements (update and delete per the class
 * comment). On top of the shared table and where-clause data in BaseSqlMeta, it adds a table alias
 * and a list of parameter positions. Values are plain mutable fields filled through setters.
 * Equality and hashing chain into the base class, so two instances match only when both the
 * inherited fields and the local fields match.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

import java.util.List;

/**
 * SQL类型分类：包含update、delete
 */
public class BaseConditionSqlMeta extends BaseSqlMeta {
    /**
     * 表的别名
     */
    private String tableAlias;
    /**
     * 参数的序号
     */
    private List<Integer> parameterIndex;

    public String getTableAlias() {
        return tableAlias;
    }

    /**
     * Returns the stored list itself, so a caller that edits it also changes this object's
     * equality and hash.
     */
    public List<Integer> getParameterIndex() {
        return parameterIndex;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public void setParameterIndex(List<Integer> parameterIndex) {
        this.parameterIndex = parameterIndex;
    }

    public String toString() {
        return "BaseConditionSqlMeta(tableAlias=" + this.getTableAlias() + ", parameterIndex=" + this.getParameterIndex() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BaseConditionSqlMeta)) return false;
        final BaseConditionSqlMeta other = (BaseConditionSqlMeta) o;
        // canEqual is asked of the other object, so a subclass that overrides canEqual refuses to
        // equal a plain instance of this class, and the relation stays symmetric.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object this$tableAlias = this.getTableAlias();
        final Object other$tableAlias = other.getTableAlias();
        if (this$tableAlias == null ? other$tableAlias != null : !this$tableAlias.equals(other$tableAlias)) return false;
        final Object this$parameterIndex = this.getParameterIndex();
        final Object other$parameterIndex = other.getParameterIndex();
        if (this$parameterIndex == null ? other$parameterIndex != null : !this$parameterIndex.equals(other$parameterIndex))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BaseConditionSqlMeta;
    }

    /**
     * Starts from the base-class hash and folds in each field as result*59 + fieldHash, using 43
     * for null; with a null alias the first step gives base*59+43.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $tableAlias = this.getTableAlias();
        result = result * PRIME + ($tableAlias == null ? 43 : $tableAlias.hashCode());
        final Object $parameterIndex = this.getParameterIndex();
        result = result * PRIME + ($parameterIndex == null ? 43 : $parameterIndex.hashCode());
        return result;
    }
}
