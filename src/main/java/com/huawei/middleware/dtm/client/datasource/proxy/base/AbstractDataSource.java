/*
 * Wraps a pooled JDBC DataSource and keeps two linked metadata caches: table metadata keyed by
 * table name, and parsed SQL metadata keyed by SQL text. The constructor borrows one connection to
 * derive the resource identifier and database type, then closes it. getTable loads missing tables
 * through TableMetaCacheUtil. cacheSqlMeta records each SQL string on its Table before caching it,
 * which lets the two removal listeners keep the caches consistent. Dropping a SQL entry unlinks it
 * from its table, and dropping a table invalidates all its SQL entries. The remaining DataSource
 * methods pass through to originDataSource.
 */
package com.huawei.middleware.dtm.client.datasource.proxy.base;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.fusionstage.middleware.dtm.common.util.UrlUtils;
import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.BaseSqlMeta;
import com.huawei.middleware.dtm.client.datasource.util.DtmJdbcUtils;
import com.huawei.middleware.dtm.client.datasource.util.TableMetaCacheUtil;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;

/***
 * AbstractDataSource. 描述data source的抽象类
 */
public abstract class AbstractDataSource extends BaseBranchEntity implements DataSource {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    //删除sql的监听器
    private final RemovalListener<String, BaseSqlMeta> sqlRemovalListener = removalNotification -> {
        // With softValues the value can already have been collected when the notification fires;
        // then getValue is null and the key is removed from every cached table.
        BaseSqlMeta sqlMetaModel = removalNotification.getValue();
        if (sqlMetaModel != null) {
            // A live value names its own table, so only that table's SQL set is touched.
            sqlMetaModel.getTableMeta().removeSql(removalNotification.getKey());
        } else {
            // The lambda reads tableMetaCache when the notification fires, not when it is built,
            // so it sees the tables cached at that moment even though the field is declared later.
            this.tableMetaCache.asMap().values().forEach(table -> table.removeSql(removalNotification.getKey()));
        }
    };
    
    //sql缓存
    private final Cache<String, BaseSqlMeta> sqlMetaCache = CacheBuilder.newBuilder()
            .maximumSize(DTMClientConfiguration.getSingleInstance().getSqlCacheSize())
            .expireAfterAccess(DTMClientConfiguration.getSingleInstance().getCacheExpireTime(), TimeUnit.MILLISECONDS)
            .softValues()
            .removalListener(sqlRemovalListener)
            .build();
            
    //删除table的监听器
    private final RemovalListener<String, Table> tableRemovalListener = removalNotification -> {
        // A collected table (null value) takes its SQL entries with it: they hold it strongly.
        Table tableMetaModel = removalNotification.getValue();
        if (tableMetaModel != null) {
            // Invalidating these keys fires sqlRemovalListener once per key. Because Guava also
            // notifies on replacement, a put over an already cached table name lands here too and
            // drops every SQL entry tied to the old Table.
            sqlMetaCache.invalidateAll(tableMetaModel.getAllSqlCache());
        }
    };
    
    //table缓存
    private final Cache<String, Table> tableMetaCache = CacheBuilder.newBuilder()
            .maximumSize(DTMClientConfiguration.getSingleInstance().getTableCacheSize())
            .expireAfterWrite(DTMClientConfiguration.getSingleInstance().getCacheExpireTime(), TimeUnit.MILLISECONDS)
            .softValues()
            .removalListener(tableRemovalListener)
            .build();
    
    /**
     * 数据库连接池
     */
    protected DataSource originDataSource;
    
    /**
     * 数据库类型
     */
    protected String dbType;
    
    /**
     * 根据目标数据源获取该数据源的唯一ID
     *
     * @param targetDataSource targetDataSource
     * @param dbResourceId dbResourceId
     */
    public AbstractDataSource(DataSource targetDataSource, String dbResourceId) {
        // The try-with-resources below borrows one connection only to read its URL and closes it
        // before the constructor returns.
        this.originDataSource = targetDataSource;
        try (Connection con = originDataSource.getConnection()) {
            // 数据库连接
            String jdbcUrl = UrlUtils.getUrlWithoutQueryParam(con.getMetaData().getURL());
            Map<String, String> maps = UrlUtils.parseQueryParams(con.getMetaData().getURL());
            // 置入identifier
            String identifier = jdbcUrl;
            // currentSchema takes precedence over searchpath. With stripped URL U and
            // currentSchema s1, the identifier becomes U::s1; with neither parameter it stays U,
            // so pools on one URL but different schemas get different identifiers.
            if (maps.containsKey("currentSchema")) {
                identifier = String.format("%s::%s", jdbcUrl, maps.get("currentSchema"));
            } else if (maps.containsKey("searchpath")) {
                identifier = String.format("%s::%s", jdbcUrl, maps.get("searchpath"));
            }
            // 置入dbType
            this.dbType = DtmJdbcUtils.getDbType(jdbcUrl, null);
            // A non-blank dbResourceId replaces the URL-derived identifier entirely, while dbType
            // is still derived from the URL either way.
            if (StringUtils.isBlank(dbResourceId)) {
                setIdentifier(identifier);
            } else {
                setIdentifier(dbResourceId);
            }
        } catch (SQLException e) {
            LOGGER.error("Init dataSource failed, error message:{}", e.getMessage());
            // Any SQLException from borrowing the connection or reading metadata makes
            // construction fail with an unchecked IllegalStateException that carries the cause.
            throw new IllegalStateException("can not init dataSource", e);
        }
    }
    
    /**
     * 获取表的原信息
     *
     * @param tableName tableName
     * @return table tableMetaModel
     */
    public Table getTable(String tableName) {
        // Blank names are rejected before the cache is touched, so no loader runs for them.
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalArgumentException("Table cannot be fetched without tableName");
        }
        Table table = null;
        try {
            // On a miss the loader queries the origin pool, and Guava makes concurrent callers for
            // the same name wait for that one load. The result stays until write expiry elapses,
            // its soft value is collected, or the size bound evicts it.
            table = tableMetaCache.get(tableName, () -> TableMetaCacheUtil.fetchTableMeta(originDataSource, tableName));
        } catch (ExecutionException ex) {
            // A failed load is only logged: table stays null and the isEmpty check below turns
            // that into NotSupportedException.
            LOGGER.warn("get table from table cache failed, error message:{}", ex.getMessage());
        }
        if (Table.isEmpty(table)) {
            throw new NotSupportedException("Fetch table:" + tableName + " failed .");
        }
        return table;
    }
    
    /**
     * 添加表的原数据信息到缓存中
     *
     * @param tableMetaModel tableMetaModelModel
     */
    public void addTableMeta(Table tableMetaModel) {
        // Entries added here share the size bound and write-based expiry of loaded ones.
        tableMetaCache.put(tableMetaModel.getTableName(), tableMetaModel);
    }
    
    /**
     * 获取指定表的原数据信息
     *
     * @param targetTable targetTable
     * @return TableMetaModel
     */
    public Table getTableCache(String targetTable) {
        // Never loads: returns null when the table is absent, expired or collected, unlike
        // getTable, which loads or throws.
        return tableMetaCache.getIfPresent(targetTable);
    }
    
    /**
     * 获取指定SQl的原数据信息
     *
     * @param targetSql targetSql
     * @return BaseSqlMeta
     */
    public BaseSqlMeta getSqlMeta(String targetSql) {
        // Returns null on a miss; a hit counts as an access and so restarts this cache's
        // access-based expiry for the entry.
        return sqlMetaCache.getIfPresent(targetSql);
    }
    
    /**
     * 缓存sql及模型
     *
     * @param <T> BaseSqlMeta
     * @param targetSql targetSql
     * @param baseSqlMeta baseSqlMeta
     */
    public <T extends BaseSqlMeta> void cacheSqlMeta(String targetSql, T baseSqlMeta) {
        // The table records the SQL key before the put, so a later invalidation of that table can
        // find and drop this entry; a BaseSqlMeta without a table fails here before anything is
        // cached.
        baseSqlMeta.getTableMeta().cacheSql(targetSql);
        sqlMetaCache.put(targetSql, baseSqlMeta);
    }
    
    @Override
    public <T> T unwrap(Class<T> tClass) throws SQLException {
        // Wrapper, log writer and timeout calls are answered by the origin pool rather than by
        // this proxy.
        return originDataSource.unwrap(tClass);
    }
    
    @Override
    public boolean isWrapperFor(Class<?> tClass) throws SQLException {
        return originDataSource.isWrapperFor(tClass);
    }
    
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return originDataSource.getLogWriter();
    }
    
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        originDataSource.setLogWriter(out);
    }
    
    @Override
    public int getLoginTimeout() throws SQLException {
        return originDataSource.getLoginTimeout();
    }
    
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        originDataSource.setLoginTimeout(seconds);
    }
    
    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return originDataSource.getParentLogger();
    }
    
    public DataSource getOriginDataSource() {
        return originDataSource;
    }
    
    public String getDbType() {
        return dbType;
    }
    
}
