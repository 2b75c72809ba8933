/*
 * Picks the Postgres analyzer singleton for a parsed Druid statement by its runtime type. Insert,
 * update and delete statements map straight to their analyzers, while a select is taken only when
 * it locks rows with FOR UPDATE. That lock is read from the AST's query block and, failing that,
 * from the lowercased SQL text. Every other case returns null, which callers must handle.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.postgres;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

import java.lang.invoke.MethodHandles;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 用于获取不同 SQL 类型的 Analyzer 分析器实例
 *
 */
public class PostgresAnalyzerFactory implements IAnalyzerFactory {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private PostgresAnalyzerFactory() {
    }

    public static PostgresAnalyzerFactory getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 根据ast的sql类型获取对应的sql语句解析器
     */
    @Override
    public ISqlAnalyzer getAnalyzer(SQLStatement ast) {
        ISqlAnalyzer analyzer = null;
        if (ast instanceof SQLInsertStatement) {
            analyzer = PostgresInsertAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLUpdateStatement) {
            analyzer = PostgresUpdateAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLDeleteStatement) {
            analyzer = PostgresDeleteAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLSelectStatement) {
            // The null check short-circuits before isForUpdate is called. If the block reports no
            // lock, the text check is tried instead. A select that matches neither leaves analyzer
            // null and logs nothing, unlike the unsupported-type branch.
            if ((((SQLSelectStatement) ast).getSelect().getQueryBlock() != null && ((SQLSelectStatement) ast).getSelect()
                .getQueryBlock()
                .isForUpdate())
                || isPostgresSelectForUpdateSql(ast.toLowerCaseString())) {
                analyzer = PostgresSelectForUpdateAnalyzerImpl.getSingleInstance();
            }
        } else {
            LOGGER.warn("Not support such postgres analyzer for class:{}", ast.getClass());
        }
        return analyzer;
    }

    /**
     * Matches only the exact endings "for update " or "for update ;" on text the caller has
     * already lowercased. So "select * from t where id = 1 for update " is accepted, but text that
     * ends in "for update" with nothing after it is not.
     */
    private boolean isPostgresSelectForUpdateSql(String targetSql) {
        return StringUtils.endsWithAny(targetSql, "for update ", "for update ;");
    }

    private static class SingletonHolder {
        private static final PostgresAnalyzerFactory INSTANCE = new PostgresAnalyzerFactory();
    }
}
