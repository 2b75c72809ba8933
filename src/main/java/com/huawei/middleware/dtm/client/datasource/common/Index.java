/*
 * Holds one index's metadata, built through the Lombok builder, with its columns gathered into one
 * ordered list.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import com.huawei.middleware.dtm.client.datasource.common.basic.IndexType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 表索引元数据，对应DatabaseMetaData#getIndexInfo结果集，一个索引的各列合并为一个对象
 */
@Data
@Builder
public class Index {
    private String tableCat;

    private String tableSchem;

    private String tableName;

    private boolean nonUnique;

    private String indexQualifier;

    private String indexName;

    private short type;

    private short ordinalPosition;

    private String columnName;

    private String ascOrDesc;

    private long cardinality;

    private long pages;

    private String filterCondition;

    /**
     * 主键、唯一索引或普通索引
     */
    private IndexType indexType;

    /**
     * 索引包含的列，按索引中的顺序
     */
    private List<Column> columns;

    /**
     * The columns list must have been set through the builder first; otherwise it is null and this
     * call throws NullPointerException.
     */
    public void add2Columns(Column column) {
        columns.add(column);
    }
}
