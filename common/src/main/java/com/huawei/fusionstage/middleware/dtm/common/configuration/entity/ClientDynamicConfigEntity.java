package com.huawei.fusionstage.middleware.dtm.common.configuration.entity;

import com.huawei.fusionstage.middleware.dtm.common.exception.ConfigException;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The client configuration that the service center pushes (JSON) and the client caches in the
 * property "dynamic-client-config". A field missing from the JSON keeps its default here. Times
 * are in milliseconds.
 */
@Data
public class ClientDynamicConfigEntity {
    /**
     * DTMClientConfiguration derives its nanosecond default from this: 10000 ms is 10,000,000,000
     * ns.
     */
    public static final long DEFAULT_GLOBAL_END_EVENT_TIMEOUT = 10000L;

    /**
     * when on, the client runs business code without any transaction
     */
    private boolean closeTransactionSwitch;

    /**
     * when on, repeated failures to begin a global transaction open fault release
     */
    private boolean autoCloseTransaction;

    /**
     * failures that open fault release ...
     */
    private int autoCloseFailedThreshold = 10;

    /**
     * ... within this time
     */
    private long autoCloseTimeoutInMillisecond = 60000L;

    /**
     * how long a branch may wait for a global lock, sent to the server with each branch
     */
    private long lockAcquireTimeOut = 5000L;

    /**
     * consecutive failed commits of a branch identifier that are counted; 0 turns counting off
     */
    private int branchCommitFailedThreshold;

    /**
     * how long the end of a global transaction may take
     */
    private long globalEndEventTimeout = DEFAULT_GLOBAL_END_EVENT_TIMEOUT;

    /**
     * Not null by default. A JSON null here makes checkConfigValid fail.
     */
    private List<ActiveServerAddress> allActiveServers = new ArrayList<>();

    private int sqlCacheSize = 1000;

    private int tableCacheSize = 1000;

    private long cacheExpireTime = 600000L;

    /**
     * tries for a global lock before giving up
     */
    private int lockRetryTimes = 30;

    /**
     * pause between those tries
     */
    private long lockRetryInternal = 10L;

    /**
     * when on, a rollback first checks that the rows still hold the after image
     */
    private boolean validateImage = true;

    /**
     * branch commits of one data source that may wait for the asynchronous cleaner
     */
    private int asyncCommitBuffer = 1000;

    /**
     * days the fault release tables are kept
     */
    private int faultReleaseSaveDay = 7;

    /**
     * update times of the configuration and of the server list, echoed in heartbeats so the service
     * center pushes only changes
     */
    private long configUpdateTime;

    private long activeServerUpdateTime;

    /**
     * Checks the values: counts and times positive (the commit failure threshold, lock retries and
     * cache sizes may be 0), every server with an ip and a port in 1..65535 and a weight not below
     * 0, and at least one server unless the transaction switch is closed.
     *
     * @throws ConfigException naming the first invalid value
     */
    public void checkConfigValid() throws ConfigException {
        // Checks run in this order and the first failure throws, so only one bad value is reported
        // per call.
        require(autoCloseFailedThreshold > 0, "autoCloseFailedThreshold", autoCloseFailedThreshold);
        require(autoCloseTimeoutInMillisecond > 0, "autoCloseTimeoutInMillisecond", autoCloseTimeoutInMillisecond);
        require(lockAcquireTimeOut > 0, "lockAcquireTimeOut", lockAcquireTimeOut);
        require(branchCommitFailedThreshold >= 0, "branchCommitFailedThreshold", branchCommitFailedThreshold);
        require(globalEndEventTimeout > 0, "globalEndEventTimeout", globalEndEventTimeout);
        require(sqlCacheSize >= 0, "sqlCacheSize", sqlCacheSize);
        require(tableCacheSize >= 0, "tableCacheSize", tableCacheSize);
        require(cacheExpireTime > 0, "cacheExpireTime", cacheExpireTime);
        require(lockRetryTimes >= 0, "lockRetryTimes", lockRetryTimes);
        require(lockRetryInternal >= 0, "lockRetryInternal", lockRetryInternal);
        require(asyncCommitBuffer > 0, "asyncCommitBuffer", asyncCommitBuffer);
        require(faultReleaseSaveDay > 0, "faultReleaseSaveDay", faultReleaseSaveDay);
        // An empty list passes only while the transaction switch is closed, since business code
        // then runs without any transaction.
        require(allActiveServers != null && (closeTransactionSwitch || !allActiveServers.isEmpty()),
                "allActiveServers", allActiveServers);
        // Reached only with a non-null list, because the check above throws first.
        for (ActiveServerAddress server : allActiveServers) {
            require(server != null && server.isValidAddress(), "active server", server);
        }
    }

    /**
     * Protected so subclasses add checks with the same message form, e.g. "Invalid dtm client
     * configuration rpcTimeOut: 0".
     */
    protected static void require(boolean valid, String name, Object value) throws ConfigException {
        if (!valid) {
            throw new ConfigException("Invalid dtm client configuration " + name + ": " + value);
        }
    }
}
