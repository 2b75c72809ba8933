/*
 * Holds one fault-release record: the released SQL text, a trace id, a creation time, an extension
 * string and a JDBC Statement. It also renders a list of these records as the VALUES part of a
 * multi-row insert, in the column order of INSERT_COLUMNS. Setters return this so calls can be
 * chained. The Statement is carried along but is never part of the rendered SQL.
 */
package com.huawei.middleware.dtm.client.datasource.common;

import java.sql.Statement;
import java.util.List;

/**
 * 故障释放事务
 */
public class TranFaultReleaseModel {

    /**
     * The order must match the slots of DATA_FORMAT: the SQL text, the trace id, the timestamp,
     * then ext.
     */
    public static final String INSERT_COLUMNS = "raw_sql, trace_id, tran_created, ext";

    /**
     * The three string slots are wrapped in single quotes, while the timestamp slot is left bare
     * so it is written as a number.
     */
    private static final String DATA_FORMAT = "('%s', '%s', %s, '%s')";

    /**
     * 创建时间
     */
    private long createTimestamp;

    /**
     * 释放的sql语句
     */
    private String rawSql;

    private String traceId;

    /**
     * 拓展字段
     */
    private String ext;

    private Statement statement;

    public TranFaultReleaseModel(Statement statement, String traceId) {
        this.statement = statement;
        this.traceId = traceId;
        // The creation time defaults to the moment of construction and can be overwritten later
        // through setCreateTimestamp.
        this.createTimestamp = System.currentTimeMillis();
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public TranFaultReleaseModel setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
        return this;
    }

    public String getRawSql() {
        return rawSql;
    }

    public TranFaultReleaseModel setRawSql(String rawSql) {
        this.rawSql = rawSql;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public TranFaultReleaseModel setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public TranFaultReleaseModel setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public Statement getStatement() {
        return statement;
    }

    public TranFaultReleaseModel setStatement(Statement statement) {
        this.statement = statement;
        return this;
    }

    /**
     * 生成插入sql中的data部分
     *
     * @param modelList 故障事务信息集合
     * @return data部分
     */
    public static String genInsertSqlData(List<TranFaultReleaseModel> modelList) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty list yields an empty string, not an empty tuple.
        if (modelList == null || modelList.size() == 0) {
            return stringBuilder.toString();
        }

        if (modelList.size() == 1) {
            return genInsertSqlData(modelList.get(0));
        }

        // With two records the result is "('s1', 't1', 100, 'e1'), ('s2', 't2', 200, 'e2')": the
        // first tuple is written bare and every later tuple gets a ", " prefix.
        stringBuilder.append(genInsertSqlData(modelList.get(0)));
        for (int i = 1; i < modelList.size(); i++) {
            stringBuilder.append(", ").append(genInsertSqlData(modelList.get(i)));
        }
        return stringBuilder.toString();
    }

    /**
     * 生成故障事务信息插入sql中的数据部分，格式（列之间用逗号隔开，且用括号包围）为：(s1, s2, s3, s4)
     *
     * @param model 故障信息
     * @return data组成部分
     */
    public static String genInsertSqlData(TranFaultReleaseModel model) {
        // For example, rawSql it's becomes 'it''s' in the tuple.
        return String.format(DATA_FORMAT, quoteLiteral(model.rawSql), quoteLiteral(model.getTraceId()),
            model.createTimestamp, quoteLiteral(model.getExt()));
    }

    private static String quoteLiteral(String value) {
        // Doubling each single quote keeps the value inside its quoted slot, and a null value
        // stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
