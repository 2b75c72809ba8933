/*
 * Reports one saga branch of a distributed transaction to the coordinator, once before the branch
 * runs and once after it. preIntercept looks up the registered branch by key and sends a
 * branch-started event carrying the global and parent ids from the current DTMContext. It then
 * writes the returned branch id back into that context. branchPostIntercept reads that id to send
 * a branch-ended event with the outcome, so preIntercept must succeed first. Transport failures,
 * unreadable replies and non-200 replies all surface as DTMClientException.
 */
package com.huawei.middleware.dtm.client.Interceptor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.callback.entity.DTMSagaBranchEntity;
import com.huawei.middleware.dtm.client.client.Sender.IMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class DTMSagaBranchInterceptor implements IInterceptor {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set once by the constructor and used for both events, each addressed by the context's
     * channel key.
     */
    private IMessageSender sender;

    public DTMSagaBranchInterceptor(IMessageSender messageSender) {
        sender = messageSender;
    }

    @Override
    public void preIntercept(String key) throws DTMClientException {

        DTMContext context = DTMContext.getDTMContext();
        // An unregistered key fails fast, before any event is built or sent.
        DTMSagaBranchEntity dtmSagaBranch = DTMClientConfig.dtmSagaBranchEntities.get(key);

        if (dtmSagaBranch == null) {
            throw new DTMClientException("Tcc branch identifier " + key + " is not exist,please check.");
        }

        // pattern 1: saga
        TransactionBranchStartedEvent txEvent = TransactionBranchStartedEvent.newBuilder()
                .setBranchIdentifier(dtmSagaBranch.getIdentifier())
                .setPattern(1)
                .putAllOptionalData(context.getBranchOptionalData())
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionParentId(context.getParentTxId())
                .setCallbackAsync(dtmSagaBranch.isCallbackAsync())
                .build();

        TransactionIdResponse response;
        // The reply is decoded as a TransactionIdResponse because it must carry the new branch id.
        try {
            // message type 5: branch begin
            response = TransactionIdResponse.parseFrom(sender.sendMessage(context.getChannelKey(),
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.BRANCH_STARTED, txEvent.toByteArray()))
                    .getMessageBytes());
        } catch (RPCException e) {
            // The RPC failure is kept as the cause, so callers handle a single exception type.
            throw new DTMClientException(e.getMessage(), e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }
        // Only 200 counts as success; any other code throws before a branch id is stored in the
        // context.
        if (response.getStatusCode() != 200) {
            LOGGER.error("Pre intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Get dtm branch tx id: {} with global tx id: {}", response.getTransactionId(), context.getGlobalTxId());
        // branchPostIntercept later sends this id as the branch id of the end event.
        context.setBranchTxId(response.getTransactionId());
    }

    /**
     * No work happens here; the global-ended event is sent by
     * DTMTxBeginInterceptor.globalPostIntercept.
     */
    @Override
    public void globalPostIntercept(boolean status) throws GlobalAdvanceException {

    }

    @Override
    public void branchPostIntercept(boolean status) throws DTMClientException {

        DTMContext context = DTMContext.getDTMContext();
        // Logs the whole context at info level on every branch end.
        LOGGER.info(context.toString());
        // status is passed through as the branch outcome, and any customized data placed in the
        // context during the branch travels with it.
        TransactionBranchEndedEvent txEvent = TransactionBranchEndedEvent.newBuilder()
                .setCustomizedData(context.getCustomizedData())
                .setTransactionBranchId(context.getBranchTxId())
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionStatus(status)
                .build();

        Response response;
        try {
            // message type 6: branch end
            response = Response.parseFrom(sender.sendMessage(context.getChannelKey(),
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.BRANCH_ENDED, txEvent.toByteArray())
                    ).getMessageBytes());
        } catch (RPCException e) {
            throw new DTMClientException(e.getMessage(), e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }
        // A non-200 reply means the end event was not accepted; the caller gets the server's
        // message as the exception text.
        if (response.getStatusCode() != 200) {
            LOGGER.error("Post intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Handler branch tx event with global tx id: {} branch tx id: {} success.",
                context.getGlobalTxId(), context.getBranchTxId());
    }
}
