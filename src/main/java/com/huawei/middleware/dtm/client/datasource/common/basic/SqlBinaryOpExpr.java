package com.huawei.middleware.dtm.client.datasource.common.basic;

/**
 * 二元运算表达式类，表示sql中的二元运算。
 */
public class SqlBinaryOpExpr {
}
