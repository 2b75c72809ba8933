package com.huawei.middleware.dtm.client.datasource.parse.analyzer.api;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * base SQL info required by compensation data generation
 * <p>
 */
public interface ISqlAnalyzer {

    /**
     * get table name
     * @param ast Abstract Syntax Tree
     * @return table name
     */
    String getTableName(SQLStatement ast);

    /**
     * get table alias
     * @param ast Abstract Syntax Tree
     * @return table alias
     */
    String getTableAlias(SQLStatement ast);

    /**
     * get table name and alias
     * @param ast Abstract Syntax Tree
     * @return table name and alias
     */
    default String getTableNameMark(SQLStatement ast){
        // When the alias is blank the result is the bare table name; otherwise name and alias are
        // joined by one space, e.g. "orders" and "o" give "orders o".
        String tableAlias = getTableAlias(ast);
        String tableName = getTableName(ast);
        return StringUtils.isBlank(tableAlias) ? tableName : tableName + " " + tableAlias;
    }

    /**
     * get SqlType
     * @return SqlType
     */
    SqlType getSqlType();

    /**
     * affected columns by executing the SQL in a row
     * @param ast Abstract Syntax Tree
     * @return affected columns, maybe with table alias prefix
     * e.g. a.c1,a.c2 a.*,b.*
     */
    List<String> getAffectColumns(SQLStatement ast);


    /**
     * New rows affected by insert or replace statement
     * @param ast Abstract Syntax Tree
     * @return rows
     */
    default List<List<Object>> getAffectValues(SQLStatement ast){
        // Default for analyzers that add no rows; callers get an empty, modifiable list rather
        // than null.
        return new ArrayList<>();
    }

    /**
     * get the where condition dynamically.
     * @param ast               Abstract Syntax Tree
     * @param dtmPreparedStatement connection
     * @param paramAppender         paramAppender
     * @param line                  line
     * @return the where condition
     */
    default String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
                                     List<Object> paramAppender, List<Integer> line){
        // Both where-condition defaults return an empty string, so an analyzer that does not
        // override them yields no condition at all.
        return "";
    }

    /**
     * get the simple where condition
     * @param ast Abstract Syntax Tree
     * @return the where condition
     */
    default String getWhereCondition(SQLStatement ast){
        return "";
    }
}
