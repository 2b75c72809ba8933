/*
 * Handles INSERT ... SELECT. It overrides parseSqlData so that the where condition is built here,
 * not taken from the analyzer. The condition has the form "(primary key columns) IN (the insert's
 * own query, selecting only those columns)". Affected columns default to every table column when
 * the insert names none. For a prepared statement, the analyzer is still called, to record the
 * bound values and their positions, which are stored just as in the base parser.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.holder.SqlDataHolder;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseConditionSqlMeta;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sql 插入选择数据解析实现类
 * e.g. insert into table_name (field_1,...) select * from ...
 *
 */
public class InsertSelectSqlDataParser extends BaseSqlDataParser {
    private InsertSelectSqlDataParser() {
    }

    public static InsertSelectSqlDataParser getSingleInstance() {
        return InsertSelectSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.INSERT_SELECT;
    }

    /**
     * 以"主键 IN (查询主键的子查询)"作为条件解析插入选择语句
     *
     * @param statement    sql操作语句
     * @param iSqlAnalyzer sql解析对象
     * @param sqlStatement sql语句
     * @param table        表对象
     * @param <S>          sql操作类型
     * @return sql元信息
     */
    @Override
    public <S extends Statement> SqlDataHolder parseSqlData(S statement, ISqlAnalyzer iSqlAnalyzer,
                                                            SQLStatement sqlStatement, Table table) {
        BaseConditionSqlMeta baseConditionSqlMeta = new BaseConditionSqlMeta();
        String tableAlias = iSqlAnalyzer.getTableAlias(sqlStatement);
        baseConditionSqlMeta.setTableAlias(tableAlias);
        baseConditionSqlMeta.setTableName(iSqlAnalyzer.getTableName(sqlStatement));
        baseConditionSqlMeta.setTableNameMark(iSqlAnalyzer.getTableNameMark(sqlStatement));
        // When the insert names no target columns, all of the table's columns are used instead.
        baseConditionSqlMeta.setAffectColumns(getAffectColumns(iSqlAnalyzer.getAffectColumns(sqlStatement), table));
        // For primary keys id and code this gives "( id,code )"; the same keySet is iterated again
        // below, so both sides list the columns in the same order while the map is unchanged.
        String pks = table.getPrimaryColumns().keySet().stream()
                .collect(Collectors.joining(",", "( ", " )"));
        // The statement must be a MySqlInsertStatement. The query block is cloned so that clearing
        // its select list below leaves the statement being parsed unchanged.
        SQLSelectQueryBlock clonedSelect = ((MySqlInsertStatement) sqlStatement).getQuery().getQueryBlock().clone();
        // The select list is replaced by the primary key names; for example, "select a, b from src
        // where x = ?" becomes roughly "select id, code from src where x = ?".
        clonedSelect.getSelectList().clear();
        table.getPrimaryColumns().keySet().forEach(name -> {
            clonedSelect.addSelectItem(new SQLIdentifierExpr(name));
        });
        // This gives, for example, "( id,code ) IN ( SELECT id, code FROM src WHERE x = ? )".
        String conditionSql = pks + " IN ( " + getSql(clonedSelect) + " )";
        List<List<Object>> allAffectColumnsValues = new ArrayList<>();
        if (statement instanceof DTMPreparedStatement) {
            List<Integer> parameterIndex = new ArrayList<>();
            List<Object> affectColumnsValues = new ArrayList<>();
            // The string this call returns is discarded; it is made only to fill
            // affectColumnsValues and parameterIndex.
            iSqlAnalyzer.getWhereCondition(sqlStatement, (DTMPreparedStatement) statement, affectColumnsValues,
                    parameterIndex);
            baseConditionSqlMeta.setWhereConditions(conditionSql);
            baseConditionSqlMeta.setParameterIndex(parameterIndex);
            allAffectColumnsValues.add(affectColumnsValues);
        } else {
            // A plain Statement gets the same condition text, but no parameter positions or values
            // are recorded.
            baseConditionSqlMeta.setWhereConditions(conditionSql);
        }
        return new SqlDataHolder(getSqlType(), table, baseConditionSqlMeta, allAffectColumnsValues);
    }

    /**
     * 若没有指定要插入的表字段，则采用当前表的所有字段作为要插入的字段
     *
     * @param allAffectColumns 受影响的字段列表
     * @param table            表对象
     * @return 受影响字段列表
     */
    protected List<String> getAffectColumns(List<String> allAffectColumns, Table table) {
        // An empty list yields a new list of all column names from the table; a non-empty list is
        // returned as the same object.
        return allAffectColumns.isEmpty() ? new ArrayList<>(table.getAllColumns().keySet()) : allAffectColumns;
    }

    /**
     * Renders the query block as MySQL text into a fresh StringBuilder through Druid's output
     * visitor.
     */
    private String getSql(SQLSelectQueryBlock selectQueryBlock) {
        StringBuilder sb = new StringBuilder();
        MySqlOutputVisitor visitor = new MySqlOutputVisitor(sb);
        visitor.visit(selectQueryBlock);
        return sb.toString();
    }

    private static class SingletonHolder {
        private static final InsertSelectSqlDataParser INSTANCE = new InsertSelectSqlDataParser();
    }
}
