/*
 * Lombok generates the accessors, equals, hashCode, toString and both constructors. The all-args
 * constructor takes sqlType, tableMeta, baseSqlMeta and affectValues in field order, and subclass
 * super calls rely on that order.
 */
package com.huawei.middleware.dtm.client.datasource.parse.holder;

import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlDataHolder {
    private SqlType sqlType;
    private Table tableMeta;
    private BaseSqlMeta baseSqlMeta;
    private List<List<Object>> affectValues;
}
