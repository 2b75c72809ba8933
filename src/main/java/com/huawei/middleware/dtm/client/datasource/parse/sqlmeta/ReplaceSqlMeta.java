/*
 * Overrides only possibleUpdate, answering true for every replace statement whatever its content.
 */
package com.huawei.middleware.dtm.client.datasource.parse.sqlmeta;

/**
 * replace语句的SQLMeta：主键或唯一键冲突时先删除旧行再插入，所以可能修改已有数据
 */
public class ReplaceSqlMeta extends BaseInsertSqlMeta {
    @Override
    public boolean possibleUpdate() {
        return true;
    }
}
