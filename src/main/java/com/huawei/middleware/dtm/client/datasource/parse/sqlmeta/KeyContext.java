/*
 * Describes one key column of a statement: a position number, the column's name in the table, and
 * the placeholder positions bound to it. BaseInsertSqlMeta stores instances in maps and lists, so
 * this class's equals and hashCode decide when two recorded key sets count as equal. All three
 * fields are set by the only constructor and stay mutable through setters.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

import java.util.List;

/**
 * KeyContext，sql的key的上下文信息
 * 对应key、index类型信息，一定用于主键、唯一健的描述
 */
public class KeyContext {
    /**
     * 表的key的序号，0表示无
     * 如果是sql中的列便为列的index
     * 是补充的key则为负数
     */
    int index;
    /**
     * 表的key在表中的字段名
     */
    String columnName;
    /**
     * holder的序号
     * 可能为多个，比如in的情况，或者无
     */
    List<Integer> holderIndexes;

    public int getIndex() {
        return this.index;
    }

    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Returned by reference; null is possible since the constructor and setter accept it.
     */
    public List<Integer> getHolderIndexes() {
        return this.holderIndexes;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setHolderIndexes(List<Integer> holderIndexes) {
        this.holderIndexes = holderIndexes;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof KeyContext)) return false;
        final KeyContext other = (KeyContext) o;
        if (!other.canEqual(this)) return false;
        if (this.getIndex() != other.getIndex()) return false;
        final Object this$columnName = this.getColumnName();
        final Object other$columnName = other.getColumnName();
        if (this$columnName == null ? other$columnName != null : !this$columnName.equals(other$columnName)) return false;
        final Object this$holderIndexes = this.getHolderIndexes();
        final Object other$holderIndexes = other.getHolderIndexes();
        if (this$holderIndexes == null ? other$holderIndexes != null : !this$holderIndexes.equals(other$holderIndexes))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof KeyContext;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // index is added as-is rather than hashed, so negative values simply lower the sum. With
        // index 2, a null name and null holders: 1*59+2=61, then 61*59+43=3642, then
        // 3642*59+43=214921.
        result = result * PRIME + this.getIndex();
        final Object $columnName = this.getColumnName();
        result = result * PRIME + ($columnName == null ? 43 : $columnName.hashCode());
        final Object $holderIndexes = this.getHolderIndexes();
        result = result * PRIME + ($holderIndexes == null ? 43 : $holderIndexes.hashCode());
        return result;
    }

    public String toString() {
        return "KeyContext(index=" + this.getIndex() + ", columnName=" + this.getColumnName() + ", holderIndexes=" + this.getHolderIndexes() + ")";
    }

    /**
     * Stores all three values as given; holderIndexes is kept by reference, so later changes to
     * the caller's list show up in this object's equals and hashCode.
     */
    public KeyContext(int index, String columnName, List<Integer> holderIndexes) {
        this.index = index;
        this.columnName = columnName;
        this.holderIndexes = holderIndexes;
    }
}
