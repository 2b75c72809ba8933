/*
 * Wraps a DataSource so that each connection it hands out is a DTMConnection carrying this source
 * and its database type. Construction registers the instance with the data source, fault-release
 * and tran-info managers. It then optionally creates the tran info table and starts a
 * single-thread task that flushes fault-release data to the database after a 1-second delay and
 * every 120 seconds after each run ends.
 */
package com.huawei.middleware.dtm.client.datasource.proxy;

import com.huawei.fusionstage.middleware.dtm.common.Constants;
import com.huawei.fusionstage.middleware.dtm.common.configuration.PropertiesUtils;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.client.ClientConfigRefresher;
import com.huawei.middleware.dtm.client.datasource.DTMDataSourceManager;
import com.huawei.middleware.dtm.client.datasource.DTMFaultReleaseManager;
import com.huawei.middleware.dtm.client.datasource.DTMTranInfoManager;
import com.huawei.middleware.dtm.client.datasource.proxy.base.AbstractDataSource;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Description: A data source proxy for DTM part.
 *
 */
public class DTMDataSource extends AbstractDataSource {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Single-thread scheduler owned by this instance; it stops only through
     * shutdownExpireTranLogCleaner.
     */
    private final ScheduledExecutorService faultReleaseFlusher;

    public DTMDataSource(DataSource targetDataSource) {
        // Delegates with an empty resource id.
        this(targetDataSource, "");
    }

    /**
     * DTMDataSource
     *
     * @param targetDataSource DataSource
     * @param dbResourceId String
     */
    public DTMDataSource(DataSource targetDataSource, String dbResourceId) {
        super(targetDataSource, dbResourceId);
        faultReleaseFlusher = new ScheduledThreadPoolExecutor(1,
                new DefaultThreadFactory("dtm-fault-release-flusher"));
        // All three registrations happen before the table creation attempt and before the first
        // scheduled flush.
        DTMDataSourceManager.getSingleInstance().registerDataSource(this);
        DTMFaultReleaseManager.getSingleInstance().registerDataSource(this);
        DTMTranInfoManager.getSingleInstance().registerDataSource(this);
        tryCreateDtmTranInfo();
        startSchedule();
    }

    private void tryCreateDtmTranInfo() {
        try {
            PropertiesUtils.initPropertiesFile(Constants.DTM_CLIENT_CONFIG_FILE,
                    ClientConfigRefresher.getSingleInstance());
            // Reads property "auto-create-table-dtm-tran-info" with default "off"; only a
            // case-insensitive "on" creates the table.
            String createSwitch = PropertiesUtils.getStringProperty(
                    "auto-create-table-dtm-tran-info", "off");
            if ("on".equalsIgnoreCase(createSwitch)) {
                DTMTranInfoManager.getSingleInstance().createDtmTranInfoTable(this);
            }
        } catch (Throwable throwable) {
            LOGGER.error("create dtm tran info table failed ", throwable);
        }
    }

    private void startSchedule() {
        // With scheduleWithFixedDelay, an uncaught exception would cancel all later runs; catching
        // here keeps the flush repeating.
        faultReleaseFlusher.scheduleWithFixedDelay(()-> {
            try {
                DTMFaultReleaseManager.getSingleInstance().flushFaultReleaseToDb(this);
            } catch (Throwable throwable) {
                LOGGER.error("run dtm fault release table flusher failed ", throwable);
            }
        }, 1L, 120L,
                TimeUnit.SECONDS);
    }

    public void shutdownExpireTranLogCleaner() {
        // shutdown lets a running flush finish but starts no new runs.
        faultReleaseFlusher.shutdown();
    }

    public Connection getOriginConnection() throws SQLException {
        // Returns an unwrapped connection whose changes are not buffered for the global
        // transaction.
        return originDataSource.getConnection();
    }

    /**
     * getConnection
     *
     * @return DTMConnection
     * @throws SQLException Exception
     */
    @Override
    public DTMConnection getConnection() throws SQLException {
        return new DTMConnection(this, getOriginConnection(), dbType);
    }

    /**
     * getConnection function
     *
     * @param username String
     * @param password String
     * @return DTMConnection
     * @throws SQLException Exception
     */
    @Override
    public DTMConnection getConnection(String username, String password) throws SQLException {
        // Credentials are passed straight to the target data source, and the resulting connection
        // is wrapped like the one from getConnection().
        return new DTMConnection(this, originDataSource.getConnection(username, password), dbType);
    }
}
