/*
 * Static helpers, shared by the MySQL analyzers, that turn Druid AST pieces back into SQL text.
 * They render a table name, a two-table join clause, and a WHERE condition, either with or without
 * collecting its bound parameters. One more helper extracts the value of an insert expression.
 * Each render writes into a fresh local buffer through a MySqlOutputVisitor, and some override
 * visit methods to change the output or to record data on the side.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.expr.MySqlExtractExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.huawei.middleware.dtm.client.datasource.common.basic.PlaceHolder;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

class MysqlAnalyzerUtils {
    private MysqlAnalyzerUtils() {}

    /**
     * Renders only the table expression of the source, without its alias.
     */
    static String getTableName(SQLExprTableSource sqlTableSource) {
        StringBuilder sb = new StringBuilder();
        // Returning false stops the visitor from descending into the node's children, so only the
        // printed table expression reaches the builder.
        MySqlOutputVisitor visitor = new MySqlOutputVisitor(sb) {
            @Override
            public boolean visit(SQLExprTableSource x) {
                printTableSourceExpr(x.getExpr());
                return false;
            }
        };
        visitor.visit(sqlTableSource);
        return sb.toString();
    }
    /**
     * Builds "left JOINTYPE right", then adds " ON condition" when a condition exists, for example
     * "a x LEFT JOIN b y ON x.id = y.id". Both sides are cast to SQLExprTableSource, so this
     * expects two plain tables, not a nested join or a subquery. Aliases are kept here because the
     * default visitor is used.
     */
    static String getTableNameMark(SQLJoinTableSource sqlJoinTableSource) {
        StringBuffer buf = new StringBuffer();

        MySqlOutputVisitor visitor = new MySqlOutputVisitor(buf);
        visitor.visit((SQLExprTableSource) sqlJoinTableSource.getLeft());

        buf.append(' ');
        buf.append(SQLJoinTableSource.JoinType.toString(sqlJoinTableSource.getJoinType()));
        buf.append(' ');

        visitor.visit((SQLExprTableSource) sqlJoinTableSource.getRight());


        if (sqlJoinTableSource.getCondition() != null) {
            buf.append(" ON ");
            sqlJoinTableSource.getCondition().output(buf);
        }

        return  buf.toString();
    }

    /**
     * A null WHERE returns an empty string and leaves the lists untouched. While printing, each
     * "?" placeholder appends its bound value and its index to the caller's lists, in the order
     * the placeholders are printed. For "id = ? AND name = ?", each list therefore gains two
     * entries, matching the two placeholders left to right. The lists are only appended to, never
     * cleared.
     */
    static String getWhereCondition(SQLExpr where, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender, List<Integer> paramIndex) {
        if (where == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        MySqlOutputVisitor visitor = new MySqlOutputVisitor(stringBuilder) {
            @Override
            public boolean visit(SQLVariantRefExpr sqlVariantRefExpr) {
                if (PlaceHolder.PLACE_HOLDER.equals(sqlVariantRefExpr.getName())) {
                    paramAppender.add(dtmPreparedStatement.getParamsByIndex(sqlVariantRefExpr.getIndex()));
                    paramIndex.add(sqlVariantRefExpr.getIndex());
                }
                return super.visit(sqlVariantRefExpr);
            }
        };
        // BETWEEN, IN list and IN subquery are handed straight to their typed visit overload.
        // Every other expression goes through accept, which dispatches on its runtime type.
        if (where instanceof SQLBetweenExpr) {
            visitor.visit((SQLBetweenExpr) where);
        } else if (where instanceof SQLInListExpr) {
            visitor.visit((SQLInListExpr) where);
        } else if (where instanceof SQLInSubQueryExpr) {
            visitor.visit((SQLInSubQueryExpr) where);
        } else {
            // Any other WHERE (binary, NOT, EXISTS, function call, ...) prints itself.
            where.accept(visitor);
        }
        return stringBuilder.toString();
    }

    /**
     * Renders the same text but collects no parameters, so placeholders stay as "?" and nothing
     * outside the builder is changed.
     */
    static String getWhereCondition(SQLExpr where) {
        if (where == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        MySqlOutputVisitor visitor = new MySqlOutputVisitor(stringBuilder);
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
     * Only an EXTRACT expression yields a value, which is a clone of the node rather than the node
     * inside the statement. Every other expression returns null.
     */
    static Object buildRealValue(SQLExpr sqlExpr) {
        if (sqlExpr instanceof MySqlExtractExpr) {
            return ((MySqlExtractExpr) sqlExpr).clone();
        }

        return null;
    }
}
