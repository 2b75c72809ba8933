/*
 * Keeps one process-wide registry of proxied data sources keyed by identifier, and routes
 * non-invasive branch start, branch end and global lock queries to a single interceptor built from
 * the client's message sender. Registering a source also puts a callback proxy for it into the
 * shared client data under the same identifier. Releasing removes both entries and stops that
 * source's expired-log cleaner, so the two maps stay in step only when register and release are
 * paired. Interceptor failures are turned into SQL exceptions for JDBC callers.
 */
package com.huawei.middleware.dtm.client.datasource;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.datasource.callback.NonInvasiveCallbackProxy;
import com.huawei.middleware.dtm.client.datasource.exception.LockConflictException;
import com.huawei.middleware.dtm.client.datasource.interceptor.NonInvasiveInterceptor;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.TransactionExceptionCode;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class DTMDataSourceManager implements IDataSourceManager<DTMDataSource> {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Keyed by getIdentifier(), so a second registration with the same identifier replaces the
     * earlier entry; ConcurrentHashMap lets registration and release run from different threads.
     */
    private final Map<String, DTMDataSource> dtmDataSourceCache = new ConcurrentHashMap<>();

    private static final DTMDataSourceManager INSTANCE = new DTMDataSourceManager();

    public NonInvasiveInterceptor interceptor;

    private DTMDataSourceManager() {
        // The message sender is read once, when the static INSTANCE is built during class
        // initialisation; a sender configured later is not picked up here.
        interceptor = new NonInvasiveInterceptor(DTMClientConfig.getMessageSender());
    }

    public static DTMDataSourceManager getSingleInstance() {
        return INSTANCE;
    }

    @Override
    public void registerDataSource(DTMDataSource dtmDataSource) {
        LOGGER.info("Init dtm data source with resource id: {}", dtmDataSource.getIdentifier());
        dtmDataSourceCache.put(dtmDataSource.getIdentifier(), dtmDataSource);
        DTMClientData.getSingleton().getCallbackProxies().put(dtmDataSource.getIdentifier(),
                new NonInvasiveCallbackProxy(dtmDataSource));
    }

    @Override
    public void releaseDataSource(DTMDataSource dtmDataSource) {
        LOGGER.warn("release dtm data source with resource id: {}", dtmDataSource.getIdentifier());
        dtmDataSourceCache.remove(dtmDataSource.getIdentifier());
        DTMClientData.getSingleton().getCallbackProxies().remove(dtmDataSource.getIdentifier());
        dtmDataSource.shutdownExpireTranLogCleaner();
    }

    @Override
    public void lockQuery(String dbIdentify, String lockKeys) throws LockConflictException, DTMClientException {
        this.interceptor.queryGlobalLock(dbIdentify, lockKeys);
    }

    @Override
    public void nonInvasiveBranchStart(DTMDataSource dtmDataSource) throws SQLException {
        try {
            this.interceptor.branchPreIntercept(dtmDataSource);
        } catch (DTMClientException e) {
            // A lock-key conflict is thrown as LockConflictException so callers can tell it apart;
            // every other client error code is wrapped in a plain SQLException.
            if (e.getCode() == TransactionExceptionCode.LOCK_KEY_CONFLICT) {
                throw new LockConflictException();
            } else {
                throw new SQLException(e);
            }
        }
    }

    @Override
    public void nonInvasiveBranchEnd(boolean isSuc) throws SQLException {
        try {
            this.interceptor.branchPostIntercept(isSuc);
        } catch (DTMClientException ex) {
            // The success flag is put in the message to show which branch status could not be
            // reported.
            throw new SQLException("Failed to report branch status " + isSuc, ex);
        }
    }
    /**
     * Returns the live map, not a copy, so changes made through it act on the registry directly.
     */
    public Map<String, DTMDataSource> getDtmDataSourceCache() {
        return dtmDataSourceCache;
    }

    public NonInvasiveInterceptor getInterceptor() {
        return interceptor;
    }
}
