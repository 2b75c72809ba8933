/*
 * Builds a Table description of one database table (its columns, indexes, primary-key columns,
 * unique indexes and auto-increment column) from JDBC metadata. fetchTableMeta runs a one-row
 * SELECT to get result set metadata naming the table's catalog and schema. resultSetMetaToTable
 * then asks DatabaseMetaData for the columns (via setTableColumns) and the index rows (via
 * setTableIndexes), which groups rows by index name and sorts each index into primary, unique or
 * normal. When the name as given matches nothing usable, the lookup is repeated with the name in
 * lower case, and a second failure raises ShouldNeverHappenException.
 */
package com.huawei.middleware.dtm.client.datasource.util;

import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.common.Column;
import com.huawei.middleware.dtm.client.datasource.common.Index;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.IndexType;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.slf4j.Logger;

/**
 * table元数据管理工具
 * 用于表结构预处理等
 */
public class TableMetaCacheUtil {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The table name is put into the SQL text as given, so it must already be a name the database
     * accepts; LIMIT 1 keeps the query cheap because only the result set metadata is read, never
     * the rows.
     */
    private static final String FETCH_TABLE_SQL = "SELECT * FROM %s LIMIT 1";

    /**
     * Only static helpers; no instances are made.
     */
    private TableMetaCacheUtil() {}

    /**
     * get table meta
     *
     * @param dataSource dataSource
     * @param tableName tableName
     * @return TableMeta
     */
    public static Table fetchTableMeta(DataSource dataSource, String tableName) throws SQLException {
        // Both lookup attempts share this one connection and the metadata of a single query, and
        // all of it is closed on every exit path, including the thrown exception.
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps =
                conn.prepareStatement(String.format(Locale.ENGLISH, FETCH_TABLE_SQL, tableName))) {
                try (ResultSet rs = ps.executeQuery()) {
                    Optional<Table> tableRecord = resultSetMetaToTable(conn.getMetaData(), rs.getMetaData(),
                        tableName, tableName);
                    if (tableRecord.isPresent()) {
                        return tableRecord.get();
                    }
                    else {
                        // Retry with only the metadata pattern lower-cased, e.g. "ORDERS" becomes
                        // "orders", for databases that store unquoted names in lower case; the
                        // catalog and schema still come from the same query, and the Table keeps
                        // the original name.
                        tableRecord = resultSetMetaToTable(conn.getMetaData(), rs.getMetaData(), tableName,
                            tableName.toLowerCase(Locale.ENGLISH));
                        if (tableRecord.isPresent()) {
                            return tableRecord.get();
                        }
                        else {
                            // Reached when both attempts found no columns, no indexes or no
                            // primary-key columns.
                            LOGGER.warn("Fetch table:{} meta from:{} failed.", tableName, dataSource);
                            throw new ShouldNeverHappenException(
                                "Fetch table:" + tableName + "from: " + dataSource + " failed.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Export table meta.
     * ResultSetMetaData是结果集的元数据。这些数据包括有多少列，每一列的名字，每一列类型，是否可为空，长度等等。
     * 通过这些元数据方便构建语句以便更通用的执行Statement。例如我们可以通过ResultSetMetaData 生成一个建表语句。
     * @param rsmd rsmd
     * @return TableMeta
     */
    private static Optional<Table> resultSetMetaToTable(DatabaseMetaData dbmd, ResultSetMetaData rsmd, String tableName,
        String tableNameFetched) throws SQLException {
        // 数据库名称
        String catalogName = rsmd.getCatalogName(1);
        // 模式若对应表所属模式
        String schemaName = rsmd.getSchemaName(1);
        // 应用于Postgresql数据库
        if (StringUtils.isBlank(schemaName) && rsmd instanceof PgResultSetMetaData) {
            // The PostgreSQL driver can leave getSchemaName blank, so the base schema of column 1
            // is read from the driver-specific class instead.
            PgResultSetMetaData pgRsmd = (PgResultSetMetaData)rsmd;
            schemaName = pgRsmd.getBaseSchemaName(1);
        }
        Table table = new Table();
        table.setTableName(tableName);
        // 获取table的所有字段信息
        // getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        try (ResultSet rsColumns = dbmd.getColumns(catalogName, schemaName, tableNameFetched, "%")) {
            setTableColumns(table, rsColumns);
        }
        // No columns means the name did not match in this letter case, so the caller gets empty
        // and may retry.
        if (table.getAllColumns().isEmpty()) {
            return Optional.empty();
        }
        // 获取表中所有索引
        // getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        // approximate：如果索引值或统计值不准确，是否允许。
        try (ResultSet rsIndex = dbmd.getIndexInfo(catalogName, schemaName, tableNameFetched, false, true)) {
            // The original tableName is passed on so that indexes record the name the caller used,
            // not the lower-cased pattern.
            setTableIndexes(rsmd, dbmd, tableName, table, rsIndex);
        }
        // A table is only accepted with at least one index and one primary-key column; otherwise
        // the caller retries or fails.
        if (table.getAllIndexes().isEmpty() || table.getPrimaryColumns().isEmpty()) {
            // there can't be index-table without index or primary-column in meta
            return Optional.empty();
        }
        return Optional.of(table);
    }

    /**
     * 设置字段元数据信息
     */
    private static void setTableColumns(Table table, ResultSet rsColumns) throws SQLException {
        while (rsColumns.next()) {
            Column col = Column.builder()
                .tableCat(rsColumns.getString("TABLE_CAT"))
                .tableSchema(rsColumns.getString("TABLE_SCHEM"))
                .tableName(rsColumns.getString("TABLE_NAME"))
                .columnName(rsColumns.getString("COLUMN_NAME"))
                .dataType(rsColumns.getInt("DATA_TYPE"))
                .typeName(rsColumns.getString("TYPE_NAME"))
                .columnSize(rsColumns.getInt("COLUMN_SIZE"))
                .decimalDigits(rsColumns.getInt("DECIMAL_DIGITS"))
                .numPrecRadix(rsColumns.getInt("NUM_PREC_RADIX"))
                .nullAble(rsColumns.getInt("NULLABLE"))
                .remarks(rsColumns.getString("REMARKS"))
                .columnDef(rsColumns.getString("COLUMN_DEF"))
                .charOctetLength(rsColumns.getInt("CHAR_OCTET_LENGTH"))
                .ordinalPosition(rsColumns.getInt("ORDINAL_POSITION"))
                .isNullAble(rsColumns.getString("IS_NULLABLE"))
                .scopeSchema(rsColumns.getString("SCOPE_SCHEMA"))
                .scopeTable(rsColumns.getString("SCOPE_TABLE"))
                .sourceDataType(rsColumns.getShort("SOURCE_DATA_TYPE"))
                .isAutoincrement(rsColumns.getString("IS_AUTOINCREMENT"))
                .autoincrement(rsColumns.getString("IS_AUTOINCREMENT").equalsIgnoreCase("YES"))
                .build();
            // Columns are keyed by name, so a later row with the same name replaces the earlier
            // one.
            table.getAllColumns().put(col.getColumnName(), col);
        }
    }

    /**
     * 设置索引元数据结果集
     * 确定表包含的索引
     * @param table 索引所属的表
     * @param resultSet {@link DatabaseMetaData#getIndexInfo(String, String, String, boolean, boolean)} call return result set
     * @param dbMetaData table DatabaseMetaData
     */
    private static void setTableIndexes(ResultSetMetaData rsMetaData, DatabaseMetaData dbMetaData, String tableName,
        Table table, ResultSet resultSet) throws SQLException {
        // getIndexInfo returns one row per column of each index, so several rows can share an
        // INDEX_NAME and are merged into one Index.
        while (resultSet.next()) {
            String indexName = resultSet.getString("INDEX_NAME");
            String colName = resultSet.getString("COLUMN_NAME");
            // An index part that is no table column (an expression, or none reported) is
            // skipped: only table columns are recorded in indexes and keys.
            Column col = colName == null ? null : table.getColumn(colName);
            // Index rows naming no column, or a column missing from the table, are ignored.
            if (col == null) {
                continue;
            }
            // For an index already seen, the column is appended and the type fixed by its first
            // row is reused.
            if (table.getAllIndexes().containsKey(indexName)) {
                Index index = table.getAllIndexes().get(indexName);
                index.add2Columns(col);
                // 主键
                if (index.getIndexType() == IndexType.PRIMARY) {
                    table.add2PrimaryColumns(col.getColumnName(), col);
                }
                // 存在自增列？
                if (col.isAutoincrement()) {
                    // Each auto-increment column found overwrites the pair, so the last such index
                    // row wins.
                    table.setAutoIncColumnPair(Pair.of(col, index.getIndexType()));
                }
            } else {
                // The first row of an index builds it; single-valued fields such as columnName and
                // ordinalPosition keep the values of that first row.
                Index index = Index.builder()
                    .tableCat(resultSet.getString("TABLE_CAT"))
                    .tableSchem(resultSet.getString("TABLE_SCHEM"))
                    .tableName(tableName)
                    .nonUnique(resultSet.getBoolean("NON_UNIQUE"))
                    .indexQualifier(resultSet.getString("INDEX_QUALIFIER"))
                    .indexName(resultSet.getString("INDEX_NAME"))
                    .type(resultSet.getShort("TYPE"))
                    .ordinalPosition(resultSet.getShort("ORDINAL_POSITION"))
                    .columnName(colName)
                    .ascOrDesc(resultSet.getString("ASC_OR_DESC"))
                    .cardinality(resultSet.getLong("CARDINALITY"))
                    .pages(resultSet.getLong("PAGES"))
                    .filterCondition(resultSet.getString("FILTER_CONDITION"))
                    .columns(new ArrayList<>())
                    .build();
                // 索引包含的字段及补充主键列
                index.add2Columns(col);
                // 主键
                if ("PRIMARY".equalsIgnoreCase(indexName)
                    || indexName.equalsIgnoreCase(rsMetaData.getTableName(1) + "_pkey")
                    || (dbMetaData.getDriverName() != null && dbMetaData.getDriverName().toLowerCase()
                    .contains("postgresql")
                    && indexName.equalsIgnoreCase(tableName + "_pkey"))
                ) {
                    // An index counts as primary when named "PRIMARY", when named after the
                    // queried table plus "_pkey", or, on a PostgreSQL driver, when named after the
                    // given tableName plus "_pkey"; for table "orders" that is "orders_pkey".
                    index.setIndexType(IndexType.PRIMARY);
                    table.add2PrimaryColumns(col.getColumnName(), col);
                }
                else {
                    // 唯一索引，并补充到唯一索引列表中
                    if (!index.isNonUnique()) {
                        // 是否唯一索引，值为 false，表示此索引的值必须唯一
                        index.setIndexType(IndexType.UNIQUE);
                        // Only non-primary unique indexes go into the unique list, keyed by index
                        // name.
                        table.add2UniqueIndexes(indexName, index);
                    }
                    // 一般索引
                    else {
                        // NON_UNIQUE is true here, so the index neither identifies rows nor
                        // enforces uniqueness.
                        index.setIndexType(IndexType.NORMAL);
                    }
                }
                // Auto-increment
                if (col.isAutoincrement()) {
                    // The pair records which kind of index holds the auto-increment column.
                    table.setAutoIncColumnPair(Pair.of(col, index.getIndexType()));
                }
                // Registering the index by name sends its later rows to the merge branch above.
                table.getAllIndexes().put(indexName, index);
            }
        }
    }

}
