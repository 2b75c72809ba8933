/*
 * Reports one branch of a distributed transaction to the coordinator. branchPreIntercept sends a
 * branch-started event built from the thread's DTMContext and stores the returned branch id back
 * into that context; branchPostIntercept sends a branch-ended event that reads that id. Both send
 * to the context's channel key through sender, parse the reply as a protobuf message and treat any
 * status other than 200 as failure. sender must be assigned before either method runs, since both
 * call it directly, and the pre call is expected first so the context holds the branch id the post
 * call reports.
 */
package com.huawei.middleware.dtm.client.interceptor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;
import com.huawei.middleware.dtm.client.callback.entity.BaseBranchEntity;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.TransactionException;
import com.huawei.middleware.dtm.client.exception.TransactionExceptionCode;
import com.huawei.middleware.dtm.client.interceptor.api.IBranchInterceptor;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public abstract class AbstractTxBranchInterceptor<T extends BaseBranchEntity> implements IBranchInterceptor<T> {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public IMessageSender sender;
    /**
     * Sent unchanged as the branch pattern in every started event; it stays 0 unless a subclass
     * assigns it.
     */
    protected int pattern;

    @Override
    public void branchPreIntercept(T dtmBranch) throws DTMClientException {
        DTMContext context = DTMContext.getDTMContext();
        // Combines the caller's branch identifier and async flag with the global id, parent id,
        // branch optional data and lock data already held by the thread's context.
        TransactionBranchStartedEvent.Builder builder = TransactionBranchStartedEvent.newBuilder()
                .setBranchIdentifier(dtmBranch.getIdentifier())
                .setPattern(pattern)
                .putAllOptionalData(context.getBranchOptionalData())
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionParentId(context.getParentTxId())
                .setCallbackAsync(dtmBranch.isCallbackAsync())
                .setLockData(context.getLockData());
        // Only when the context asks to wait on a lock is the configured lock-acquire timeout
        // added, as a string, under the lockAcquireTimeOut key.
        if(context.isWaitLockTimeout()){
            builder.putOptionalData("lockAcquireTimeOut", String.valueOf(DTMClientConfiguration.getSingleInstance().getLockAcquireTimeOut()));
        }
        TransactionBranchStartedEvent txEvent = builder.build();
        TransactionIdResponse response;
        try {
            // The reply bytes are parsed as a TransactionIdResponse; a transport RPCException and
            // an unparsable reply are both rethrown as DTMClientException with the original as
            // cause, and only the parse failure is logged.
            response = TransactionIdResponse
                    .parseFrom(
                            sender.sendMessage(context.getChannelKey(),
                                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.BRANCH_STARTED, txEvent.toByteArray()))
                                    .getMessageBytes());
        } catch (RPCException e) {
            throw new DTMClientException(e.getMessage(),e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }
        if(response.getStatusCode() != 200){
            // 700: lock key conflict
            if (response.getStatusCode() == 700) {
                // Unlike other non-200 replies, a 700 is not logged here and is raised as
                // TransactionException carrying LOCK_KEY_CONFLICT and the server message.
                throw new TransactionException(TransactionExceptionCode.LOCK_KEY_CONFLICT, response.getMessage());
            }
            LOGGER.error("Pre intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        // When the reply carries -1 the context's branch id is left as it was, such as the global
        // id that DtmTxBeginInterceptor stores as the branch id when the global transaction
        // starts.
        if(response.getTransactionId() != -1L){
            LOGGER.info("Start to register dtm branch tx : {}-{}", context.getGlobalTxId(), response.getTransactionId());
            context.setBranchTxId(response.getTransactionId());
        }
    }

    @Override
    public void branchPostIntercept(boolean isSuc) throws DTMClientException {
        DTMContext context = DTMContext.getDTMContext();
        // Reports the branch and global ids held in the context with the caller's success flag and
        // any customized data; if the pre call stored no new branch id, the earlier value is sent.
        TransactionBranchEndedEvent txEvent = TransactionBranchEndedEvent.newBuilder()
                .setCustomizedData(context.getCustomizedData())
                .setTransactionBranchId(context.getBranchTxId())
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionStatus(isSuc)
                .build();
        Response response;
        try{
            // Same error mapping as the pre call, but the reply is parsed as a plain Response
            // because no id comes back.
            response = Response
                    .parseFrom(
                            sender.sendMessage(context.getChannelKey(),
                                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.BRANCH_ENDED, txEvent.toByteArray()))
                                    .getMessageBytes());
        } catch (RPCException e) {
            throw new DTMClientException(e.getMessage(),e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }
        // Every non-200 status, 700 included, is logged and raised as a plain DTMClientException;
        // there is no lock-conflict case at this stage.
        if(response.getStatusCode() != 200){
            LOGGER.error("Post intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Finish to register dtm branch tx: {}-{} status: {}.",
                context.getGlobalTxId(), context.getBranchTxId(), isSuc);
    }
}
