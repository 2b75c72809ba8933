/*
 * Picks the singleton analyzer that handles a parsed Druid statement, using the statement's
 * concrete type and a few of its clauses. Inserts are split four ways: ON DUPLICATE KEY UPDATE,
 * INSERT ... SELECT, INSERT IGNORE, or plain. Updates are split by whether their target is a join.
 * Delete and replace each map to one analyzer. A select maps only when it is a single, non-nested
 * FOR UPDATE query. Any other statement type is logged and yields null, and so does a select that
 * fails those tests, so callers must handle a null analyzer.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLReplaceStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

import java.lang.invoke.MethodHandles;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * mysql analyzer 工厂类
 *
 */
public class MysqlAnalyzerFactory implements IAnalyzerFactory {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The private constructor means the only instance is the one created by the holder class
     * below.
     */
    private MysqlAnalyzerFactory() {}

    public static MysqlAnalyzerFactory getSingleInstance() {
        return MysqlAnalyzerFactory.SingletonHolder.INSTANCE;
    }

    @Override
    public ISqlAnalyzer getAnalyzer(SQLStatement ast) {
        ISqlAnalyzer analyzer = null;
        if (ast instanceof SQLInsertStatement) {
            // The order of the tests decides ties. An insert with both ON DUPLICATE KEY UPDATE and
            // a SELECT source goes to the on-duplicate analyzer, and IGNORE counts only when
            // neither applies. Each branch casts to MySqlInsertStatement, so the parser must have
            // produced that MySQL subtype.
            if (CollectionUtils.isNotEmpty(((MySqlInsertStatement) ast).getDuplicateKeyUpdate())) {
                analyzer = MysqlInsertOnDuplicateAnalyzerImpl.getSingleInstance();
            } else if (((MySqlInsertStatement) ast).getQuery() != null) {
                analyzer = MysqlInsertSelectAnalyzerImpl.getSingleInstance();
            } else if (((MySqlInsertStatement) ast).isIgnore()) {
                analyzer = MysqlInsertIgnoreAnalyzerImpl.getSingleInstance();
            } else {
                analyzer = MysqlInsertAnalyzerImpl.getSingleInstance();
            }
        } else if (ast instanceof SQLReplaceStatement) {
            analyzer = MysqlReplaceAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLUpdateStatement) {
            // A multi-table UPDATE, whose target is a join, goes to the join analyzer. A
            // single-table target goes to the plain update analyzer.
            if (((SQLUpdateStatement) ast).getTableSource() instanceof SQLJoinTableSource) {
                analyzer = MysqlUpdateJoinAnalyzerImpl.getSingleInstance();
            } else {
                analyzer = MysqlUpdateAnalyzerImpl.getSingleInstance();
            }
        } else if (ast instanceof SQLDeleteStatement) {
            analyzer = MysqlDeleteAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLSelectStatement) {
            // The non-null query block check rules out selects without a single query block and
            // guards isNestedSelect, which dereferences that block. For example, "SELECT * FROM t
            // WHERE id = ? FOR UPDATE" matches. "SELECT * FROM t" returns null without any log
            // line.
            if (((SQLSelectStatement) ast).getSelect().getQueryBlock() != null && !isNestedSelect((SQLSelectStatement) ast)
                    && ((SQLSelectStatement) ast).getSelect().getFirstQueryBlock().isForUpdate()) {
                analyzer = MysqlSelectForUpdateAnalyzerImpl.getSingleInstance();
            }
        } else {
            LOGGER.warn("Not support such mysql analyzer for class:{}", ast.getClass());
        }
        return analyzer;
    }

    /**
     * The holder class is initialised on the first call to getSingleInstance, so the JVM creates
     * the instance lazily and only once.
     */
    private static class SingletonHolder {
        private static final MysqlAnalyzerFactory INSTANCE = new MysqlAnalyzerFactory();
    }

    /**
     * Treats the select as nested if any select-list item is a subquery, if FROM is a subquery, or
     * if WHERE holds an IN subquery. Each later check runs only while nothing has been found.
     */
    private boolean isNestedSelect(SQLSelectStatement ast) {
        SQLSelectQueryBlock queryBlock = ast.getSelect().getQueryBlock();
        boolean isNested = queryBlock.getSelectList().stream()
                .anyMatch(selectItem -> selectItem.getExpr() instanceof SQLQueryExpr);
        if (!isNested) {
            isNested = queryBlock.getFrom() instanceof SQLSubqueryTableSource;
        }
        if (!isNested) {
            isNested = isNestedInWhere(queryBlock.getWhere());
        }
        return isNested;
    }

    /**
     * Recurses into both sides of every binary operator, so AND, OR and comparisons are all
     * searched. Only an IN (subquery) counts as nested. For "a = 1 AND b IN (SELECT ...)", the
     * left side gives false and the right side gives true. A null WHERE gives false.
     */
    private boolean isNestedInWhere(SQLExpr where) {
        if (where instanceof SQLBinaryOpExpr) {
            return isNestedInWhere(((SQLBinaryOpExpr) where).getLeft()) || isNestedInWhere(((SQLBinaryOpExpr) where).getRight());
        }
        return where instanceof SQLInSubQueryExpr;
    }
}
