/*
 * Queues committed branch ids per data source and deletes their transaction-log entries in batches
 * on a background thread. branchCommit checks that the database type is supported, then appends
 * the id to that data source's list. It rejects the id once the list reaches the configured
 * capacity. A single-thread scheduler starts when the singleton is first created and runs every
 * 100 ms after a 10 ms delay. On each pass it handles every non-empty list: it opens an origin
 * connection, deletes the log entries for all buffered ids, and clears the list. Producers and the
 * cleaner lock the same list object, so ids added during a pass wait until that pass ends.
 */
package com.huawei.middleware.dtm.client.datasource.callback.commit;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.datasource.DTMTranInfoManager;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class AsyncTranInfoCleaner {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Holds one LinkedList per data source, made on the first commit for it. This code never
     * removes an entry. The lists are not thread-safe, so every read or write of one happens while
     * holding its monitor.
     */
    private static final ConcurrentHashMap<DTMDataSource, List<Long>> ASYNC_COMMIT_BUFFER = new ConcurrentHashMap<>();

    private AsyncTranInfoCleaner() {
        init();
    }

    public static AsyncTranInfoCleaner getSingleInstance() {
        return AsyncTranInfoCleanerSingletonFactory.instance;
    }

    /**
     * commit branch transaction
     *
     * @param dtmDataSource dtmDataSource
     * @param globalTxId related global transaction id
     * @param branchId branch id
     * @throws DTMClientException if there is error on processing
     */
    public void branchCommit(DTMDataSource dtmDataSource, long globalTxId, long branchId) throws DTMClientException {
        DTMTranInfoManager.getSingleInstance().assertDbSupport(dtmDataSource.getDbType());
        // computeIfAbsent is atomic, so concurrent first commits for the same data source share
        // one list instead of each making its own.
        List<Long> commitBranchIds = ASYNC_COMMIT_BUFFER.computeIfAbsent(dtmDataSource,
            dataSource -> new LinkedList<>());
        synchronized (commitBranchIds) {
            // For example, with a capacity of 3 and three ids waiting, a fourth commit throws
            // instead of being added.
            if (commitBranchIds.size() >= DTMClientConfiguration.getSingleInstance()
                .getAsyncCommitBuffer()) {
                LOGGER.warn(
                    "Async commit buffer is FULL. Rejected branch [{}-{}] will be handled by housekeeping later.",
                    globalTxId, branchId);
                throw new DTMClientException(
                    "Async commit buffer is FULL, Rejected branch" + globalTxId + "-" + branchId);
            }
            commitBranchIds.add(branchId);
            LOGGER.debug("Add {}-{} to async commit buffer success.", globalTxId, branchId);
        }
    }

    private void init() {
        ScheduledExecutorService timerExecutor = new ScheduledThreadPoolExecutor(1,
            new DefaultThreadFactory("DTM-Async-Trans-Info-Cleaner"));
        // A task run by scheduleAtFixedRate that throws would cancel all later runs, so every
        // Throwable is caught here to keep the cleaner running.
        timerExecutor.scheduleAtFixedRate(() -> {
            try {
                cleanBranchTranInfo();
            } catch (Throwable e) {
                LOGGER.info("Failed at async cleaning tran info,error message: {}", e.getMessage());
            }
        }, 10, 100, TimeUnit.MILLISECONDS);
    }

    private void cleanBranchTranInfo() {
        ASYNC_COMMIT_BUFFER.forEach((dtmDataSource, commitBranchIds) -> {
            synchronized (commitBranchIds) {
                if (commitBranchIds.isEmpty()) {
                    return;
                }
                // try-with-resources closes the connection after each pass. If getting it fails
                // with SQLException, the list stays as it is and its ids are retried on the next
                // pass.
                try (Connection connection = dtmDataSource.getOriginConnection()) {
                    DTMTranInfoManager.getSingleInstance().deleteTranLog(commitBranchIds, connection);
                    // The list is cleared only after deleteTranLog returns. If it throws, the ids
                    // stay buffered; a non-SQL exception also leaves forEach, so the remaining
                    // data sources wait for the next pass.
                    commitBranchIds.clear();
                } catch (SQLException ex) {
                    LOGGER.warn("Failed to getDtmDataSource connection for async committing on: {}",
                        dtmDataSource.getIdentifier());
                }
            }
        });
    }

    /**
     * Lazy holder idiom: class initialization makes exactly one instance on the first
     * getSingleInstance call, and this starts the scheduler.
     */
    private static class AsyncTranInfoCleanerSingletonFactory {
        private static AsyncTranInfoCleaner instance = new AsyncTranInfoCleaner();
    }
}
