/*
 * Lazily created singleton that stands for a NULL column value. Its toString renders the SQL
 * keyword NULL.
 */
package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 单例类，表示数据库表中的NULL字段值。
 */
public class Null {
    private Null() {
    }

    /**
     * Holder方式实现的懒加载单例
     */
    private static class SingletonHolder {
        private static final Null INSTANCE = new Null();
    }

    public static Null getNullInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
