/*
 * Prints parts of a Druid AST back to Oracle SQL text: the table name of a table source and the
 * text of a WHERE condition. One WHERE printer also records each bound parameter it meets. Both
 * printers write into a fresh StringBuilder through an OracleOutputVisitor and return the built
 * string. A null WHERE gives an empty string.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.huawei.middleware.dtm.client.datasource.common.basic.PlaceHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

class OracleAnalyzerUtils {
    private OracleAnalyzerUtils() {
    }

    static String getTableName(SQLExprTableSource sqlTableSource) {
        StringBuilder stringBuilder = new StringBuilder();
        // Prints only the table expression, without alias or other decorations
        OracleOutputVisitor visitor = new OracleOutputVisitor(stringBuilder) {
            @Override
            public boolean visit(SQLExprTableSource x) {
                printTableSourceExpr(x.getExpr());
                // Returning false stops the visitor from descending into the table source's
                // children. Only the table expression is printed, so a source written as orders o
                // yields orders.
                return false;
            }
        };
        visitor.visit(sqlTableSource);

        return stringBuilder.toString();
    }

    static String getWhereCondition(SQLExpr where, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        // With no WHERE clause the caller's lists are left unchanged.
        if (where == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Collects the bound value and index of every placeholder while printing the condition
        OracleOutputVisitor visitor = new OracleOutputVisitor(stringBuilder) {
            @Override
            public boolean visit(SQLVariantRefExpr x) {
                if (PlaceHolder.PLACE_HOLDER.equals(x.getName())) {
                    // Values are fetched from the prepared statement by the placeholder's own
                    // index. They are appended in print order, so the i-th entry of paramAppender
                    // matches the i-th placeholder in the returned text. The lists are never
                    // cleared here, so new entries follow whatever the caller already put in them.
                    paramAppender.add(dtmPreparedStatement.getParamsByIndex(x.getIndex()));
                    paramIndex.add(x.getIndex());
                }
                return super.visit(x);
            }
        };

        // Any condition that is not BETWEEN or IN (binary, NOT, EXISTS, IN subquery, function
        // call, ...) prints itself.
        if (where instanceof SQLBetweenExpr) {
            visitor.visit((SQLBetweenExpr) where);
        } else if (where instanceof SQLInListExpr) {
            visitor.visit((SQLInListExpr) where);
        } else {
            where.accept(visitor);
        }
        return stringBuilder.toString();
    }

    /**
     * Same printing as above, but placeholders are printed as they are and no parameters are
     * collected.
     */
    static String getWhereCondition(SQLExpr where) {
        if (where == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        OracleOutputVisitor visitor = new OracleOutputVisitor(stringBuilder);

        if (where instanceof SQLBetweenExpr) {
            visitor.visit((SQLBetweenExpr) where);
        } else if (where instanceof SQLInListExpr) {
            visitor.visit((SQLInListExpr) where);
        } else {
            where.accept(visitor);
        }
        return stringBuilder.toString();
    }
}
