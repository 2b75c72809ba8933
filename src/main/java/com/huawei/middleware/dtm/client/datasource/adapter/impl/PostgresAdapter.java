/*
 * Supplies PostgreSQL SQL templates to the shared adapter and records a statement's full string
 * form as the fault-release raw SQL.
 */
package com.huawei.middleware.dtm.client.datasource.adapter.impl;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

/**
 * PostgresAdapter
 */
public class PostgresAdapter extends AbstractAdapter {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Looks up pg_tables by name only, with no schema filter, so a table of that name in any
     * listed schema counts as existing.
     */
    private static final String CHECK_TABLE_EXISTS = "SELECT TABLENAME FROM PG_TABLES WHERE TABLENAME = '%s'";

    /**
     * Same contract as the MySQL version: %% becomes a literal % after the prefix and the ? takes
     * the cutoff name, selecting names that sort below it.
     */
    private static final String GET_EXPIRE_TABLE = "SELECT TABLENAME FROM PG_TABLES WHERE TABLENAME LIKE '%s%%'"
        + " AND TABLENAME < ?";

    /**
     * serial provides the auto-numbered id, and raw_sql is text rather than binary.
     */
    private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s\n"
        + "(\n    id           serial primary key,\n"
        + "    raw_sql      text          null,\n"
        + "    trace_id     varchar(1024) null,\n"
        + "    tran_created bigint        not null,\n"
        + "    ext          varchar(2048) null\n"
        + ")";

    private static final String CREATE_TABLE_DTM_TRAN_INFO  = "CREATE TABLE IF NOT EXISTS %s  (\n"
            + "  branch_id bigint NOT NULL primary key ,\n"
            + "  global_id bigint NOT NULL,\n"
            + "  tran_info text NOT NULL,\n"
            + "  info_status int NOT NULL,\n"
            + "  info_created timestamp NOT NULL,\n"
            + "  ext          varchar(100)\n"
            + ")";

    @Override
    String checkTableExists() {
        return CHECK_TABLE_EXISTS;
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
    String getTranInfoCreateSql() {
        return CREATE_TABLE_DTM_TRAN_INFO;
    }

    @Override
    public void setFaultReleaseRawSql(TranFaultReleaseModel releaseModel) {
        if (releaseModel.getStatement() == null) {
            return;
        }
        LOGGER.debug("Postgres fault release record : " + releaseModel.getStatement().toString());
        // Unlike the MySQL adapter, no prefix is stripped before the colon; the whole toString
        // value is stored.
        releaseModel.setRawSql(releaseModel.getStatement().toString());
    }
}
