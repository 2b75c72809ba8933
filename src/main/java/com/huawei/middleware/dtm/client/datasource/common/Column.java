/*
 * Holds one table column's metadata as JDBC reports it, plus a derived autoincrement flag. Objects
 * are made through the Lombok builder, which also supplies getters, setters, equals, hashCode and
 * toString.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import lombok.Builder;
import lombok.Data;

/**
 * 表字段元数据，对应DatabaseMetaData#getColumns结果集的一行
 */
@Data
@Builder
public class Column {
    private String tableCat;

    private String tableSchema;

    private String tableName;

    private String columnName;

    private int dataType;

    private String typeName;

    private int columnSize;

    private int decimalDigits;

    private int numPrecRadix;

    /**
     * NULLABLE as the numeric code, kept apart from the text form in isNullAble.
     */
    private int nullAble;

    private String remarks;

    private String columnDef;

    private int charOctetLength;

    private int ordinalPosition;

    /**
     * IS_NULLABLE原值："YES"、"NO"或""
     */
    private String isNullAble;

    private String scopeSchema;

    private String scopeTable;

    /**
     * SOURCE_DATA_TYPE as reported, a short.
     */
    private short sourceDataType;

    /**
     * IS_AUTOINCREMENT原值："YES"、"NO"或""
     */
    private String isAutoincrement;

    /**
     * 是否自增列，由IS_AUTOINCREMENT得出
     */
    private boolean autoincrement;
}
