/*
 * Turns parts of a PostgreSQL statement, parsed by Druid, back into SQL text with Druid's
 * PostgreSQL output visitor. Each helper overrides a single visit method to change what gets
 * printed or to collect bound parameters while printing. Parameter values come from the
 * DTMPreparedStatement that recorded them as they were bound.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.postgresql.ast.expr.PGExtractExpr;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGOutputVisitor;
import com.huawei.middleware.dtm.client.datasource.common.basic.PlaceHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

class PostgresAnalyzerUtils {
    private PostgresAnalyzerUtils() {
    }

    /**
     * 只输出表名表达式（可带schema），不含别名
     */
    static String getTableName(SQLExprTableSource sqlTableSource) {
        StringBuilder stringBuilder = new StringBuilder();
        // Overriding this visit prints only the table expression and returns false, so the alias
        // the default visit would print is left out; for example, "public.t_order o" prints as
        // "public.t_order".
        PGOutputVisitor visitor = new PGOutputVisitor(stringBuilder) {
            @Override
            public boolean visit(SQLExprTableSource x) {
                printTableSourceExpr(x.getExpr());
                return false;
            }
        };
        visitor.visit(sqlTableSource);
        return stringBuilder.toString();
    }

    /**
     * 输出where条件，并按出现顺序收集每个"?"绑定的参数值及其序号；无where条件时返回""
     */
    static String getWhereCondition(SQLExpr where, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        if (where == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        PGOutputVisitor visitor = new PGOutputVisitor(stringBuilder) {
            @Override
            public boolean visit(SQLVariantRefExpr x) {
                // Only "?" placeholders are collected, in print order, so the two lists stay
                // aligned. For "id = ? AND status = ?", each list gains two entries: the values
                // and their positions. The position goes unchanged to getParamsByIndex, which
                // reads the value recorded at that 0-based key.
                if (PlaceHolder.PLACE_HOLDER.equals(x.getName())) {
                    paramAppender.add(dtmPreparedStatement.getParamsByIndex(x.getIndex()));
                    paramIndex.add(x.getIndex());
                }
                // Delegating to super keeps the placeholder in the printed text.
                return super.visit(x);
            }
        };
        where.accept(visitor);
        return stringBuilder.toString();
    }

    /**
     * 只输出where条件，不收集参数
     */
    static String getWhereCondition(SQLExpr where) {
        if (where == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        where.accept(new PGOutputVisitor(stringBuilder));
        return stringBuilder.toString();
    }

    /**
     * 只有EXTRACT表达式有值（克隆，不共享语法树节点），其余返回null
     */
    static Object buildRealValue(SQLExpr sqlExpr) {
        if (sqlExpr instanceof PGExtractExpr) {
            // Cloning keeps the returned value detached from the parsed tree, so later changes to
            // either do not reach the other.
            return ((PGExtractExpr) sqlExpr).clone();
        }
        return null;
    }
}
