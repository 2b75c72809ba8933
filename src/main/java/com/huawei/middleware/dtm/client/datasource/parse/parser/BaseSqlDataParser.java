/*
 * Builds a SqlDataHolder that describes the rows a condition-based statement touches: table alias,
 * name, name mark, affected columns merged with primary keys, the where condition and, for a
 * DTMPreparedStatement, the bound values that condition uses. Subclasses supply only getSqlType,
 * which steers the column merge and is stored in the holder. parseSqlDataWithCacheMeta reuses an
 * earlier BaseConditionSqlMeta by reading parameters at its recorded positions. It falls back to
 * the full parseSqlData when no meta is given, the statement is not prepared, or the reuse throws.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseConditionSqlMeta;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.lang.invoke.MethodHandles;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * 解析sql数据的基本实现类
 *
 */
abstract class BaseSqlDataParser implements ISqlDataParser {

    /**
     * Used only for the warning logged when cached meta cannot be reused.
     */
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * 获取作用的Sql的操作类型
     *
     * @return 操作类型枚举对象
     */
    protected abstract SqlType getSqlType();

    /**
     * 根据sql语句解析sql
     *
     * @param statement    sql操作对象
     * @param iSqlAnalyzer sql解析对象
     * @param sqlStatement sql语句对象
     * @param table        表对象
     * @param <S>          sql操作泛型
     * @return 存储sql元信息对象
     */
    @Override
    public <S extends Statement> SqlDataHolder parseSqlData(S statement, ISqlAnalyzer iSqlAnalyzer,
                                                            SQLStatement sqlStatement, Table table) {
        // A fresh meta is built on each call; the cached path later casts its sqlMeta to this same
        // type.
        BaseConditionSqlMeta baseConditionSqlMeta = new BaseConditionSqlMeta();
        // The alias is read once and reused for both the meta and the column merge, so the two
        // always agree.
        String tableAlias = iSqlAnalyzer.getTableAlias(sqlStatement);
        baseConditionSqlMeta.setTableAlias(tableAlias);
        baseConditionSqlMeta.setTableName(iSqlAnalyzer.getTableName(sqlStatement));
        baseConditionSqlMeta.setTableNameMark(iSqlAnalyzer.getTableNameMark(sqlStatement));
        // The table merges the analyzer's affected columns with its primary keys, using the alias
        // and this parser's SqlType.
        baseConditionSqlMeta.setAffectColumns(table.mergeSelectColumnsWithPks(tableAlias,
                iSqlAnalyzer.getAffectColumns(sqlStatement), this.getSqlType()));
        // The outer list holds one inner list of values per call; this method adds at most one,
        // and it stays empty for a plain Statement.
        List<List<Object>> allAffectColumnsValues = new ArrayList<>();
        // Only a prepared statement has bound values: the analyzer fills affectColumnsValues and
        // parameterIndex as out-parameters while it builds the condition text.
        if (statement instanceof DTMPreparedStatement) {
            List<Integer> parameterIndex = new ArrayList<>();
            List<Object> affectColumnsValues = new ArrayList<>();
            baseConditionSqlMeta.setWhereConditions(iSqlAnalyzer.getWhereCondition(sqlStatement,
                    (DTMPreparedStatement) statement, affectColumnsValues, parameterIndex));
            // The positions are kept so that the cached path can read the same parameters again
            // without reparsing.
            baseConditionSqlMeta.setParameterIndex(parameterIndex);
            allAffectColumnsValues.add(affectColumnsValues);
        } else {
            // For a plain Statement the condition comes from the SQL text alone, and no parameter
            // positions are recorded.
            baseConditionSqlMeta.setWhereConditions(iSqlAnalyzer.getWhereCondition(sqlStatement));
        }
        return new SqlDataHolder(getSqlType(), table, baseConditionSqlMeta, allAffectColumnsValues);
    }

    /**
     * 根据sql缓存元信息和sql语句解析sql
     * 获取sql影响的实际参数
     *
     * @param statement    sql操作对象
     * @param iSqlAnalyzer sql解析对象
     * @param sqlStatement sql语句对象
     * @param table        表对象
     * @param sqlMeta      sql元信息对象
     * @param <S>          sql操作泛型
     * @return sql元信息对象
     */
    @Override
    public <S extends Statement> SqlDataHolder parseSqlDataWithCacheMeta(S statement, ISqlAnalyzer iSqlAnalyzer,
                                                                         SQLStatement sqlStatement, Table table,
                                                                         BaseSqlMeta sqlMeta) {
        // Both checks are needed, because cached meta stores only parameter positions, and only a
        // prepared statement can resolve them to values.
        if ((statement instanceof DTMPreparedStatement) && (sqlMeta != null)) {
            try {
                // If the cached meta is of another type, this cast throws, and the catch below
                // falls back to a full parse.
                BaseConditionSqlMeta baseConditionSqlMeta = (BaseConditionSqlMeta) sqlMeta;
                List<List<Object>> allAffectColumnsValues = new ArrayList<>();
                List<Object> affectColumnsValues = new ArrayList<>();
                // Values are read in the stored order of the positions; for example, positions [3,
                // 1] give [value of parameter 3, value of parameter 1].
                baseConditionSqlMeta.getParameterIndex().forEach(parameterIndex -> affectColumnsValues
                        .add(((DTMPreparedStatement) statement).getParamsByIndex(parameterIndex)));
                allAffectColumnsValues.add(affectColumnsValues);
                // The cached meta object itself goes into the holder, so every holder built from
                // the same cache shares it.
                return new SqlDataHolder(getSqlType(), table, baseConditionSqlMeta, allAffectColumnsValues);
            } catch (Throwable throwable) {
                LOGGER.warn("process sql data for:{}-{} failed,error message:{}",
                        sqlStatement, sqlMeta, throwable.getMessage());
                return parseSqlData(statement, iSqlAnalyzer, sqlStatement, table);
            }
        } else {
            return parseSqlData(statement, iSqlAnalyzer, sqlStatement, table);
        }
    }
}
