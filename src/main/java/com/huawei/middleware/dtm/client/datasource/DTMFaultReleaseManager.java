/*
 * Buffers fault-release records per data source in memory and later writes them to a table whose
 * name ends with the current date. registerDataSource must run first for each source: it builds an
 * adapter from the source's db type and creates an empty buffer. flushFaultReleaseInfo asks the
 * adapter to fill in the record's raw SQL and buffers only records where that text is not blank;
 * sources lacking an adapter or buffer get a warning and the record is dropped.
 * flushFaultReleaseToDb drains the buffer into tran_fault_release_<yyyy_MM_dd>, creating that
 * day's table when missing and then asking the adapter to clean tables older than the configured
 * number of save days.
 */
package com.huawei.middleware.dtm.client.datasource;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.util.StringUtils;
import com.huawei.middleware.dtm.client.datasource.adapter.IDbAdapter;
import com.huawei.middleware.dtm.client.datasource.adapter.impl.MysqlAdapter;
import com.huawei.middleware.dtm.client.datasource.adapter.impl.PostgresAdapter;
import com.huawei.middleware.dtm.client.datasource.common.TranFaultReleaseModel;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMConnection;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.datasource.serialization.TranFaultReleaseFactory;
import com.huawei.middleware.dtm.client.datasource.serialization.api.ITranSerializer;
import com.huawei.middleware.dtm.client.exception.NotSupportedException;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Fault release info manager
 **/
public final class DTMFaultReleaseManager {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String FAULT_RELEASE_TABLE_NAME = "tran_fault_release";
    private static final DTMFaultReleaseManager INSTANCE = new DTMFaultReleaseManager();

    /**
     * One adapter per data source identifier; putIfAbsent keeps the first adapter if an identifier
     * is registered twice.
     */
    private final Map<String, IDbAdapter> adapterMap = new HashMap<>();
    /**
     * Each buffer is a CopyOnWriteArrayList, so appends from request threads and the copy-and-trim
     * in doFlushToDb do not throw ConcurrentModificationException.
     */
    private final Map<String, List<TranFaultReleaseModel>> storeMap = new ConcurrentHashMap<>();

    private DTMFaultReleaseManager() {
    }

    /**
     * register a datasource
     *
     * @param dataSource : datasource
     */
    public void registerDataSource(DTMDataSource dataSource) {
        // The adapter is built and initialised before the putIfAbsent below, so a repeat
        // registration initialises a fresh adapter that is then discarded; an unsupported type
        // throws NotSupportedException and registers nothing.
        IDbAdapter adapter = generateDbAdapter(dataSource.getDbType());
        adapter.init(dataSource);
        adapterMap.putIfAbsent(dataSource.getIdentifier(), adapter);
        storeMap.putIfAbsent(dataSource.getIdentifier(), new CopyOnWriteArrayList<>());
    }

    protected String getTableName() {
        return FAULT_RELEASE_TABLE_NAME;
    }

    protected ITranSerializer getTranSerializer() {
        return TranFaultReleaseFactory.getSingleInstance().getTranSerializer();
    }

    public static DTMFaultReleaseManager getSingleInstance() {
        return INSTANCE;
    }

    /**
     * buffer fault release info, to be flushed later to tran_fault_release_yyyy_MM_dd
     *
     * @param connection       connection
     * @param faultReleaseModel  fault release model
     */
    public void flushFaultReleaseInfo(DTMConnection connection,
                                      TranFaultReleaseModel faultReleaseModel) {
        // Every failure, including runtime errors and Errors from the adapter, is logged and
        // swallowed, so buffering never propagates an exception to the caller.
        try {
            String identifier = connection.getDtmDataSource().getIdentifier();
            IDbAdapter dbAdapter = adapterMap.get(identifier);

            if (dbAdapter == null) {
                LOGGER.warn("identifier {} doesn't have registered, cannot find matched adapter", identifier);
                return;
            }

            dbAdapter.setFaultReleaseRawSql(faultReleaseModel);

            // Records for which the adapter produced blank SQL are dropped, not buffered.
            if (StringUtils.isBlank(faultReleaseModel.getRawSql())) {
                return;
            }

            List<TranFaultReleaseModel> models = storeMap.get(identifier);
            if (models == null) {
                LOGGER.warn("identifier {} doesn't have registered, cannot find matched store", identifier);
                return;
            }

            models.add(faultReleaseModel);
        } catch (Throwable e) {
            LOGGER.error("Failed to flush release info", e);
        }
    }

    /**
     * insert data to table
     *
     * @param dataSource : datasource
     */
    public void flushFaultReleaseToDb(DTMDataSource dataSource)
        throws SQLException {
        String identifier = dataSource.getIdentifier();

        IDbAdapter dbAdapter = adapterMap.get(identifier);

        if (dbAdapter == null) {
            LOGGER.warn(" {} don't have matched dbAdapter", identifier);
            return;
        }
        doFlushToDb(storeMap.get(identifier), dbAdapter);
    }

    private void doFlushToDb(List<TranFaultReleaseModel> flushModelList,
                             IDbAdapter dbAdapter)
        throws SQLException {
        // Copy then remove the copied records (records are only appended), so records added
        // meanwhile or during the database write stay for the next flush.
        List<TranFaultReleaseModel> models = new ArrayList<>(flushModelList);
        // subList(0, n).clear() removes exactly the first n elements that were copied; for
        // example, with 3 records copied and a 4th appended before this line, the list keeps only
        // the 4th.
        flushModelList.subList(0, models.size()).clear();
        if (models.size() == 0) {
            return;
        }
        // A new SimpleDateFormat per flush, since the class is not thread-safe; the suffix uses
        // the JVM default time zone, giving names of the form tran_fault_release_yyyy_MM_dd.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd");
        String dateSuffix = simpleDateFormat.format(new Date());
        String targetTable = getTableName() + "_" + dateSuffix;
        boolean checkTableExist = dbAdapter.checkTableExist(targetTable);
        // Expired-table cleanup runs only on a flush that finds today's table missing, which
        // normally means the first flush of a new day for this source.
        if (!checkTableExist) {
            dbAdapter.createTableIfNotExist(targetTable);
            // Save days are multiplied as a long; for example, 7 days gives 7 * 86,400,000 =
            // 604,800,000 ms before now, and that moment's date forms the cutoff table name passed
            // with the base name.
            long expireTime = System.currentTimeMillis() - DTMClientConfiguration.getSingleInstance()
                .getFaultReleaseSaveDay() * (24 * 60 * 60 * 1000L);
            dbAdapter.cleanExpireTable(getTableName(), getTableName() + "_" + simpleDateFormat
                .format(expireTime));
        }
        long startTime = System.currentTimeMillis();
        // All drained records are turned into one insert payload and written with a single
        // storeData call; the logged count is the affected rows the adapter returns.
        String insertSqlData = TranFaultReleaseModel.genInsertSqlData(models);
        long affectRows = dbAdapter.storeData(targetTable, TranFaultReleaseModel.INSERT_COLUMNS,
            insertSqlData);
        LOGGER.info("Flush fault release data to db: {} cost:{} ms", affectRows,
            (System.currentTimeMillis() - startTime));
    }

    /**
     * generateDbAdapter
     *
     * @param dbType database type, decided by the datasource in use
     * @return database adapter
     */
    public static IDbAdapter generateDbAdapter(String dbType) {
        // Matching is exact and case-sensitive; a null dbType makes the String switch throw
        // NullPointerException.
        switch (dbType) {
            case "mysql":
                return new MysqlAdapter();
            case "postgresql":
                return new PostgresAdapter();
            default:
                throw new NotSupportedException("DbType[" + dbType + "] is not support yet!");
        }
    }
}
