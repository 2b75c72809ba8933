/*
 * Holds what the parser records for row-inserting statements (insert and replace per the class
 * comment). It records whether a primary-key value must be generated, a where condition built for
 * a select, and maps from integer positions to KeyContext describing primary and unique keys
 * before and after the insert. possibleUpdate answers false here, and a subclass overrides it when
 * the statement can also change existing rows. Fields are mutable and set one by one, and equals
 * and hashCode extend the base-class versions with every field declared here.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

import java.util.List;
import java.util.Map;

/**
 * SQL类型分类：包含insert、replace
 */
public class BaseInsertSqlMeta extends BaseSqlMeta {
    /**
     * 是否需要生成主键值，默认不需要
     */
    private boolean isPkGenerate = false;
    /**
     * 利用select生成的对应的where条件
     */
    private String preWhereConditions = "";
    /**
     * 插入前的主键字段的KeyContext，不存在主键则为null
     */
    private Map<Integer, KeyContext> prePrimaryKeyContexts;
    /**
     * 插入前唯一索引的KeyContext，不存在主键则为null，注意：是创建出来的key，若原本存在key需要参与比较
     */
    private List<Map<Integer, KeyContext>> preUniqueKeyContexts;
    /**
     * 插入后更新的主键的KeyContext，不存在主键则为null
     */
    private Map<Integer, KeyContext> postPrimaryKeyContexts;

    /**
     * Fixed answer for plain inserts, meaning the statement is treated as never touching existing
     * rows; InsertSqlMeta returns true for its ignore and on-duplicate-update forms.
     */
    public boolean possibleUpdate() {
        return false;
    }

    public boolean isPkGenerate() {
        return isPkGenerate;
    }

    /**
     * preWhereConditions starts non-null, unlike the three key-context fields, which stay null
     * until their setters run.
     */
    public String getPreWhereConditions() {
        return preWhereConditions;
    }

    /**
     * Returns the held map reference, which may be null; callers must check before iterating.
     */
    public Map<Integer, KeyContext> getPrePrimaryKeyContexts() {
        return prePrimaryKeyContexts;
    }

    /**
     * Each list entry is one unique index's map from position to KeyContext; the list itself may
     * be null until set.
     */
    public List<Map<Integer, KeyContext>> getPreUniqueKeyContexts() {
        return preUniqueKeyContexts;
    }

    public Map<Integer, KeyContext> getPostPrimaryKeyContexts() {
        return postPrimaryKeyContexts;
    }

    public void setPkGenerate(boolean isPkGenerate) {
        this.isPkGenerate = isPkGenerate;
    }

    public void setPreWhereConditions(String preWhereConditions) {
        this.preWhereConditions = preWhereConditions;
    }

    public void setPrePrimaryKeyContexts(Map<Integer, KeyContext> prePrimaryKeyContexts) {
        this.prePrimaryKeyContexts = prePrimaryKeyContexts;
    }

    public void setPreUniqueKeyContexts(List<Map<Integer, KeyContext>> preUniqueKeyContexts) {
        this.preUniqueKeyContexts = preUniqueKeyContexts;
    }

    public void setPostPrimaryKeyContexts(Map<Integer, KeyContext> postPrimaryKeyContexts) {
        this.postPrimaryKeyContexts = postPrimaryKeyContexts;
    }

    public String toString() {
        return "BaseInsertSqlMeta(isPkGenerate=" + this.isPkGenerate() + ", preWhereConditions=" + this.getPreWhereConditions() + ", prePrimaryKeyContexts=" + this.getPrePrimaryKeyContexts() + ", preUniqueKeyContexts=" + this.getPreUniqueKeyContexts() + ", postPrimaryKeyContexts=" + this.getPostPrimaryKeyContexts() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BaseInsertSqlMeta)) return false;
        final BaseInsertSqlMeta other = (BaseInsertSqlMeta) o;
        if (!other.canEqual(this)) return false;
        // super.equals runs after the canEqual check, so the inherited table fields must match
        // before the insert-specific ones are compared.
        if (!super.equals(o)) return false;
        if (this.isPkGenerate() != other.isPkGenerate()) return false;
        final Object this$preWhereConditions = this.getPreWhereConditions();
        final Object other$preWhereConditions = other.getPreWhereConditions();
        if (this$preWhereConditions == null ? other$preWhereConditions != null : !this$preWhereConditions.equals(other$preWhereConditions))
            return false;
        // Map and List equality compare entries with KeyContext.equals, so two metas match when
        // their key contexts hold equal index, column name and holder positions under the same
        // integer keys.
        final Object this$prePrimaryKeyContexts = this.getPrePrimaryKeyContexts();
        final Object other$prePrimaryKeyContexts = other.getPrePrimaryKeyContexts();
        if (this$prePrimaryKeyContexts == null ? other$prePrimaryKeyContexts != null : !this$prePrimaryKeyContexts.equals(other$prePrimaryKeyContexts))
            return false;
        final Object this$preUniqueKeyContexts = this.getPreUniqueKeyContexts();
        final Object other$preUniqueKeyContexts = other.getPreUniqueKeyContexts();
        if (this$preUniqueKeyContexts == null ? other$preUniqueKeyContexts != null : !this$preUniqueKeyContexts.equals(other$preUniqueKeyContexts))
            return false;
        final Object this$postPrimaryKeyContexts = this.getPostPrimaryKeyContexts();
        final Object other$postPrimaryKeyContexts = other.getPostPrimaryKeyContexts();
        if (this$postPrimaryKeyContexts == null ? other$postPrimaryKeyContexts != null : !this$postPrimaryKeyContexts.equals(other$postPrimaryKeyContexts))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BaseInsertSqlMeta;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        // Booleans hash to 79 for true and 97 for false; with base hash h and isPkGenerate true,
        // this step gives h*59+79 before the next field is folded in.
        result = result * PRIME + (this.isPkGenerate() ? 79 : 97);
        final Object $preWhereConditions = this.getPreWhereConditions();
        result = result * PRIME + ($preWhereConditions == null ? 43 : $preWhereConditions.hashCode());
        final Object $prePrimaryKeyContexts = this.getPrePrimaryKeyContexts();
        result = result * PRIME + ($prePrimaryKeyContexts == null ? 43 : $prePrimaryKeyContexts.hashCode());
        final Object $preUniqueKeyContexts = this.getPreUniqueKeyContexts();
        result = result * PRIME + ($preUniqueKeyContexts == null ? 43 : $preUniqueKeyContexts.hashCode());
        final Object $postPrimaryKeyContexts = this.getPostPrimaryKeyContexts();
        result = result * PRIME + ($postPrimaryKeyContexts == null ? 43 : $postPrimaryKeyContexts.hashCode());
        return result;
    }
}
