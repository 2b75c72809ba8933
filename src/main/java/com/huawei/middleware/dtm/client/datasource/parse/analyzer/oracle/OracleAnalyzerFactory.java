/*
 * Picks the Oracle analyzer for a parsed Druid statement by testing the statement's class. INSERT,
 * UPDATE and DELETE each map to their own singleton analyzer. A SELECT gets an analyzer only when
 * its query block is FOR UPDATE. Any other statement type is logged as a warning. The factory
 * itself is a stateless singleton, so callers get the same analyzer instances on every call.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.IAnalyzerFactory;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class OracleAnalyzerFactory implements IAnalyzerFactory {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static class SingletonHolder {
        private static final OracleAnalyzerFactory INSTANCE = new OracleAnalyzerFactory();
    }

    private OracleAnalyzerFactory() {
    }

    public static OracleAnalyzerFactory getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public ISqlAnalyzer getAnalyzer(SQLStatement ast) {
        // Stays null, meaning no analyzer, for a plain SELECT and for any unsupported statement
        // type.
        ISqlAnalyzer analyzer = null;
        // The checks use Druid's generic statement base classes, so dialect subclasses such as
        // OracleInsertStatement also match. The chosen analyzers later cast the statement to those
        // Oracle types.
        if (ast instanceof SQLInsertStatement) {
            analyzer = OracleInsertAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLUpdateStatement) {
            analyzer = OracleUpdateAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLDeleteStatement) {
            analyzer = OracleDeleteAnalyzerImpl.getSingleInstance();
        } else if (ast instanceof SQLSelectStatement) {
            // Only SELECT ... FOR UPDATE needs an analyzer
            if (((SQLSelectStatement) ast).getSelect().getQueryBlock() != null
                && ((SQLSelectStatement) ast).getSelect().getQueryBlock().isForUpdate()) {
                analyzer = OracleSelectForUpdateAnalyzerImpl.getSingleInstance();
            }
        } else {
            LOGGER.warn("Not support such mysql analyzer for class:{}", ast.getClass());
        }
        // Callers must handle a null result. A SELECT without FOR UPDATE returns null without any
        // warning being logged.
        return analyzer;
    }
}
