package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 方法表达式类，表示sql中的方法调用。
 */
public class SqlMethodExpr {
}
