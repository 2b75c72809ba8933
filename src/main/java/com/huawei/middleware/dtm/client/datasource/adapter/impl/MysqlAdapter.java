/*
 * Supplies MySQL SQL templates to the shared adapter and turns a recorded statement into bare SQL
 * text for fault-release records. Table lookups are limited to the current schema. The raw SQL is
 * cut out of the statement's string form rather than stored whole.
 */
package com.huawei.middleware.dtm.client.datasource.adapter.impl;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;

import java.lang.invoke.MethodHandles;
import java.sql.Statement;

import org.slf4j.Logger;

/**
 * MysqlAdapter
 */
public class MysqlAdapter extends AbstractAdapter {
    /**
     * logger
     */
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Matches only tables in the connection's current schema, so a table of the same name in
     * another schema is reported as absent.
     */
    private static final String CHECK_TABLE_EXISTS_TEMPLATE = "SELECT table_name "
        + "from information_schema.TABLES "
        + "WHERE TABLE_SCHEMA = schema()"
        + " AND TABLE_NAME = '%s'";

    /**
     * The %% yields a literal % after the prefix, so the filter matches the prefix followed by
     * anything; the shared cleanup method binds the ? to the cutoff name.
     */
    private static final String GET_EXPIRE_TABLE = "SELECT table_name\n"
        + "from information_schema.TABLES\n"
        + "WHERE TABLE_SCHEMA = schema()\n"
        + "  and TABLE_NAME like '%s%%'\n"
        + "  and TABLE_NAME < ? ";

    /**
     * raw_sql is a longblob here, and trace_id is the column the shared adapter indexes right
     * after creating the table.
     */
    private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s\n(\n"
        + "    id           bigint auto_increment\n"
        + "        primary key,\n"
        + "    raw_sql      longblob      null,\n"
        + "    trace_id     varchar(1024) null,\n    "
        + "tran_created bigint        not null,\n"
        + "    ext          varchar(2048) null\n"
        + ") charset = utf8 ";

    private static final String CREATE_TABLE_DTM_TRAN_INFO  = "CREATE TABLE IF NOT EXISTS `%s`  (\n"
            + "  `branch_id` bigint(20) NOT NULL,\n"
            + "  `global_id` bigint(20) NOT NULL,\n"
            + "  `tran_info` longblob NOT NULL,\n"
            + "  `info_status` int(11) NOT NULL,\n"
            + "  `info_created` datetime(0) NOT NULL,\n"
            + "  `ext` varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL,\n"
            + "  PRIMARY KEY (`branch_id`) USING BTREE\n"
            + ") ENGINE = InnoDB AUTO_INCREMENT = 3571 CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = " +
            "Dynamic";

    @Override
    String checkTableExists() {
        return CHECK_TABLE_EXISTS_TEMPLATE;
    }

    @Override
    String getExpireTable() {
        return GET_EXPIRE_TABLE;
    }

    @Override
    String createTableTemplate() {
        return CREATE_TABLE_TEMPLATE;
    }

    @Override
    String getTranInfoCreateSql() { return CREATE_TABLE_DTM_TRAN_INFO;}

    @Override
    public void setFaultReleaseRawSql(TranFaultReleaseModel releaseModel) {
        // A model without a statement is left unchanged, keeping whatever raw SQL it already
        // holds.
        if (releaseModel.getStatement() == null) {
            return;
        }
        LOGGER.debug("Mysql fault release record : " + releaseModel.getStatement().toString());
        releaseModel.setRawSql(getRawSql(releaseModel.getStatement()));
    }

    // statement text has the form "<statement class>: <sql>"
    private String getRawSql(Statement statement) {
        if (statement == null || StringUtils.isBlank(statement.toString())) {
            return null;
        }
        // Blank text or text without a colon yields null; limit 2 splits only at the first colon,
        // so a statement printing as Stmt: select 'a:b' yields select 'a:b' after trimming.
        String[] split = statement.toString().split(":", 2);
        if (split.length != 2) {
            return null;
        }
        return split[1].trim();
    }

}
