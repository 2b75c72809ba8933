/*
 * Answers the commit and rollback callbacks for one data source and replies over the given Netty
 * channel with a status code and message. Commit does not touch the database itself: it only
 * queues the branch id in AsyncTranInfoCleaner's buffer. Rollback runs at once through
 * DTMTranInfoManager. Both methods take the global and branch ids from the current DTMContext, and
 * both reply from a finally block, so a response goes back whether the work succeeds or throws.
 */
package com.huawei.middleware.dtm.client.datasource.callback;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.middleware.dtm.client.callback.base.AbstractCallbackAction;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.datasource.DTMTranInfoManager;
import com.huawei.middleware.dtm.client.datasource.callback.commit.AsyncTranInfoCleaner;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMDataSource;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.TransactionExceptionCode;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class NonInvasiveCallbackProxy extends AbstractCallbackAction {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private DTMDataSource dtmDataSource;

    public NonInvasiveCallbackProxy(DTMDataSource dtmDataSource) {
        this.dtmDataSource = dtmDataSource;
    }

    @Override
    public void runCommit(MessageWrapper message, Channel channel) {
        // The ids come from the context active on this thread, so the caller must have set it for
        // this message before invoking the callback.
        DTMContext dtmContext = DTMContext.getDTMContext();
        int statusCode = 200;
        String msg = "";
        try {
            AsyncTranInfoCleaner.getSingleInstance().branchCommit(dtmDataSource, dtmContext.getGlobalTxId(),
                dtmContext.getBranchTxId());
        } catch (Throwable throwable) {
            // Any failure maps to 400, including the DTMClientException that AsyncTranInfoCleaner
            // throws when its buffer for this data source is full.
            statusCode = 400;
            LOGGER.error("Run commit action for:{} failed,error message:{}", dtmContext,
                StackTraceUtil.traceStackMessage(throwable));
            msg = "Run commit failed with callback context: " + dtmContext.toString();
        } finally {
            // On success the reply carries 200 and an empty message.
            replyResponse(message, channel, statusCode, msg);
        }

    }

    @Override
    public void runRollback(MessageWrapper message, Channel channel) {
        DTMContext dtmContext = DTMContext.getDTMContext();
        int statusCode = 200;
        String msg = "";
        try {
            DTMTranInfoManager.getSingleInstance().rollback(dtmDataSource, dtmContext.getGlobalTxId(),
                dtmContext.getBranchTxId());
        } catch (Throwable throwable) {
            // Only a DTMClientException whose code is BRANCH_ROLLBACK_FAILED_UNRETRYABLE gets 405,
            // which keeps that case apart from the other failures. Any other throwable, including
            // a DTMClientException with a different code, gets 400.
            if (throwable instanceof DTMClientException
                && TransactionExceptionCode.BRANCH_ROLLBACK_FAILED_UNRETRYABLE
                    .equals(((DTMClientException) throwable).getCode())) {
                statusCode = 405;
            } else {
                statusCode = 400;
            }
            LOGGER.error("Run rollback action for:{} failed,error message:{}", dtmContext,
                StackTraceUtil.traceStackMessage(throwable));
            msg = "Run rollback failed with callback context: " + dtmContext.toString();
        } finally {
            replyResponse(message, channel, statusCode, msg);
        }
    }
}
