/*
 * Runs the table-management and bulk-insert SQL shared by the database adapters, taking the
 * dialect-specific SQL text from four template methods that subclasses supply. init must be called
 * first, because every public method opens its own connection from the stored data source and
 * closes it with try-with-resources. Until init runs, the first call fails on the null data
 * source. Plain Statement objects run all SQL except the expire-table query, which binds its
 * cutoff name as a parameter.
 */
package com.huawei.middleware.dtm.client.datasource.adapter.impl;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.adapter.IDbAdapter;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * AbstractAdapter
*/
public abstract class AbstractAdapter implements IDbAdapter {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String DROP_EXPIRE_HISTORY_TABLE = "DROP TABLE IF EXISTS %s ";

    private static final String INSERT_SQL_TEMPLATE = "insert into %s (%s) values %s";

    private static final String CREATE_TABLE_INDEX = "CREATE INDEX %s ON %s (%s);";

    private static final String INDEX_COLUMN = "trace_id";

    private DTMDataSource dataSource;

    /**
     * Each of these four returns a format string with exactly one %s for a table name or prefix;
     * getExpireTable's result must also hold exactly one ? for the cutoff name.
     */
    abstract String checkTableExists();

    abstract String getExpireTable();

    abstract String createTableTemplate();

    abstract String getTranInfoCreateSql();

    @Override
    public boolean checkTableExist(String tableName) throws SQLException {
        String checkSQl = String.format(Locale.ENGLISH, checkTableExists(), tableName);
        try (Connection connection = this.dataSource.getOriginConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(checkSQl)) {
            // True as soon as the lookup query returns at least one row; an empty result means the
            // table is reported as absent.
            return resultSet.next();
        }
    }

    @Override
    public void cleanExpireTable(String tableNamePrefix, String expireTable) throws SQLException {
        StringBuilder expireTableStr = new StringBuilder();
        // The prefix becomes a LIKE pattern and the bound cutoff keeps only names that sort before
        // it: with prefix t_ and cutoff t_0005, t_0003 is dropped and t_0007 kept.
        String expireSql = String.format(Locale.ENGLISH, getExpireTable(), tableNamePrefix);
        try (Connection connection = this.dataSource.getOriginConnection()) {
            try (Statement statement = connection.createStatement();
                 PreparedStatement preparedStatement = connection.prepareStatement(expireSql)) {
                preparedStatement.setString(1, expireTable);
                try (ResultSet rsExpire = preparedStatement.executeQuery()) {
                    while (rsExpire.next()) {
                        statement.addBatch(String.format(Locale.ROOT, DROP_EXPIRE_HISTORY_TABLE,
                            rsExpire.getString(1)));
                        expireTableStr.append(rsExpire.getString(1)).append(" ");
                    }
                }
                // The batch runs even when no table matched, and the log line below is written
                // only if at least one name was collected.
                statement.executeBatch();
                if (!StringUtils.isBlank(expireTableStr.toString())) {
                    LOGGER.info("Drop expire table: {} before days: {}",
                        expireTableStr,
                        DTMClientConfiguration.getSingleInstance().getFaultReleaseSaveDay());
                }
            }
        }
    }

    @Override
    public void createTableIfNotExist(String tableName) throws SQLException {
        String createSQL = String.format(createTableTemplate(), tableName);
        try (Connection connection = this.dataSource.getOriginConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createSQL);
            // Adds an index on trace_id named after the table, so table t gets index
            // t_index_trace_id; it runs after the create statement on the same connection.
            statement.executeUpdate(String.format(Locale.ENGLISH, CREATE_TABLE_INDEX,
                tableName + "_index_" + INDEX_COLUMN, tableName, INDEX_COLUMN));
            LOGGER.info("create new fault release table: {}", tableName);
        }
    }

    @Override
    public void createTableDtmTranInfo(String tableName) throws SQLException {
        try (Connection connection = this.dataSource.getOriginConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(String.format(Locale.ENGLISH, getTranInfoCreateSql(), tableName));
        }
    }

    @Override
    public long storeData(String tableName, String columns, String data) throws SQLException {
        // data goes in verbatim after values, so table t, columns a,b and data (1,2),(3,4) give
        // insert into t (a,b) values (1,2),(3,4); the returned value is the driver's update count.
        String bigInsertSql = String.format(Locale.ENGLISH, INSERT_SQL_TEMPLATE, tableName, columns, data);
        try (Connection connection = this.dataSource.getOriginConnection();
             Statement statement = connection.createStatement()) {
            return statement.executeUpdate(bigInsertSql);
        }
    }

    @Override
    public void init(DTMDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
