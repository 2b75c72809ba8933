/*
 * Extends the insert metadata with the two forms this class supports, insert ignore and insert on
 * duplicate key update. It records which form was parsed and the column keys named after the
 * update clause. possibleUpdate turns true when either flag is set, signalling that the insert may
 * touch an existing row instead of only creating a new one. equals and hashCode build on the
 * parent chain, so every inherited field takes part as well.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

import java.util.List;

/**
 * insert的SQLMeta，包含update属性信息
 * 目前仅支持insert ignore和insert on duplicate key values语句
 */
public class InsertSqlMeta extends BaseInsertSqlMeta {
    /**
     * 语句后面duplicate update后面的key信息
     */
    private List<String> duplicateUpdateKeys;
    /**
     * 是否为insert on duplicate key update语句
     */
    private boolean onDuplicateKeyUpdate = false;
    /**
     * 是否为insert ignore语句
     */
    private boolean ignore = false;

    @Override
    public boolean possibleUpdate() {
        // With ignore=true and onDuplicateKeyUpdate=false this gives true; with both false it
        // gives false, matching the parent's fixed answer.
        return onDuplicateKeyUpdate || ignore;
    }

    /**
     * Null until set; both flags default to false, so a fresh instance behaves as a plain insert.
     */
    public List<String> getDuplicateUpdateKeys() {
        return duplicateUpdateKeys;
    }

    public boolean isOnDuplicateKeyUpdate() {
        return onDuplicateKeyUpdate;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setDuplicateUpdateKeys(List<String> duplicateUpdateKeys) {
        this.duplicateUpdateKeys = duplicateUpdateKeys;
    }

    public void setOnDuplicateKeyUpdate(boolean onDuplicateKeyUpdate) {
        this.onDuplicateKeyUpdate = onDuplicateKeyUpdate;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public String toString() {
        return "InsertSqlMeta(duplicateUpdateKeys=" + this.getDuplicateUpdateKeys() + ", onDuplicateKeyUpdate=" + this.isOnDuplicateKeyUpdate() + ", ignore=" + this.isIgnore() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof InsertSqlMeta)) return false;
        final InsertSqlMeta other = (InsertSqlMeta) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        if (this.isOnDuplicateKeyUpdate() != other.isOnDuplicateKeyUpdate()) return false;
        if (this.isIgnore() != other.isIgnore()) return false;
        final Object this$duplicateUpdateKeys = this.getDuplicateUpdateKeys();
        final Object other$duplicateUpdateKeys = other.getDuplicateUpdateKeys();
        if (this$duplicateUpdateKeys == null ? other$duplicateUpdateKeys != null : !this$duplicateUpdateKeys.equals(other$duplicateUpdateKeys))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof InsertSqlMeta;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        // Hash order is parent hash, then onDuplicateKeyUpdate, then ignore, each contributing 79
        // or 97, so swapping the flags changes the hash: (true,false) gives (h*59+79)*59+97, while
        // (false,true) gives (h*59+97)*59+79.
        result = result * PRIME + (this.isOnDuplicateKeyUpdate() ? 79 : 97);
        result = result * PRIME + (this.isIgnore() ? 79 : 97);
        final Object $duplicateUpdateKeys = this.getDuplicateUpdateKeys();
        result = result * PRIME + ($duplicateUpdateKeys == null ? 43 : $duplicateUpdateKeys.hashCode());
        return result;
    }
}
