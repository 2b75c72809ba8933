/*
 * Turns one Druid value expression from an insert or replace row into a plain Java object.
 * Literals become their values, and names become strings. Function calls and binary operations
 * become empty marker objects, so a computed value can be told apart from a literal. Any other
 * kind goes to a fallback parser that the calling analyzer supplies.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.huawei.middleware.dtm.client.datasource.common.basic.Null;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlBinaryOpExpr;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlMethodExpr;
import com.huawei.middleware.dtm.client.datasource.exception.SQLParsingException;

import java.util.function.Function;

public final class BaseAnalyzerUtils {


    private BaseAnalyzerUtils() {
    }


    /**
     * The checks run in order, and the first match wins. For example, NULL gives the shared Null
     * instance, 5 gives its numeric value, and now() gives a new SqlMethodExpr.
     */
    public static Object parserValue(SQLExpr sqlExpr,Function<SQLExpr,Object> otherParserFunc){
        if (sqlExpr instanceof SQLNullExpr) {
            return Null.getNullInstance();
        } else if (sqlExpr instanceof SQLValuableExpr) {
            return ((SQLValuableExpr) sqlExpr).getValue();
        } else if (sqlExpr instanceof SQLVariantRefExpr) {
            return ((SQLVariantRefExpr) sqlExpr).getName();
        } else if (sqlExpr instanceof SQLMethodInvokeExpr) {
            return new SqlMethodExpr();
        }else if (sqlExpr instanceof SQLBinaryOpExpr) {
            return new SqlBinaryOpExpr();
        }else if (sqlExpr instanceof SQLIdentifierExpr) {
            return ((SQLIdentifierExpr) sqlExpr).getName();
        }else {
            // This is reached only for kinds not matched above. The default buildRealValue in the
            // insert and replace interfaces returns null, so unless a subclass overrides it, such
            // expressions end in the exception below.
            Object o = otherParserFunc.apply(sqlExpr);
            if (o != null){
                return o;
            }
        }

        // This is reached when the fallback returns null.
        throw new SQLParsingException(String.format("Unknown SQLExpr: %s %s", sqlExpr.getClass(), sqlExpr));
    }

}
