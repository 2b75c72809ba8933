/*
 * Reports one TCC branch to the coordinator around its execution, in the same two steps as the
 * saga branch interceptor but with pattern 0. preIntercept resolves the branch by key in
 * DTMClientConfig.dtmTccBranchEntities and sends a branch-started event built from the context's
 * ids and optional data. It then stores the returned branch id in the shared DTMContext.
 * branchPostIntercept reads that id back and sends a branch-ended event with the outcome. Any
 * send, decode or non-200 failure is thrown as DTMClientException.
 */
package com.huawei.middleware.dtm.client.Interceptor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;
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

public class DTMTccBranchInterceptor implements IInterceptor {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Supplied by the constructor and used for every event this interceptor sends.
     */
    private IMessageSender sender;

    public DTMTccBranchInterceptor(IMessageSender messageSender) {
        sender = messageSender;
    }

    @Override
    public void preIntercept(String key) throws DTMClientException {

        DTMContext context = DTMContext.getDTMContext();
        DtmTccBranchEntity dtmTccBranch = DTMClientConfig.dtmTccBranchEntities.get(key);

        // A key that was never registered stops here, so nothing reaches the coordinator.
        if (dtmTccBranch == null) {
            throw new DTMClientException("Tcc branch identifier " + key + " is not exist,please check.");
        }

        // pattern 0: tcc
        TransactionBranchStartedEvent txEvent = TransactionBranchStartedEvent.newBuilder()
                .setBranchIdentifier(dtmTccBranch.getIdentifier())
                .setPattern(0)
                .putAllOptionalData(context.getBranchOptionalData())
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionParentId(context.getParentTxId())
                .setCallbackAsync(dtmTccBranch.isCallbackAsync())
                .build();

        TransactionIdResponse response;
        try {
            // message type 5: branch begin
            response = TransactionIdResponse.parseFrom(sender.sendMessage(context.getChannelKey(),
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.BRANCH_STARTED, txEvent.toByteArray())
                    ).getMessageBytes());
        } catch (RPCException e) {
            throw new DTMClientException(e.getMessage(), e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }

        // Any code other than 200 is a rejection, and no branch id is written to the context.
        if (response.getStatusCode() != 200) {
            LOGGER.error("Pre intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Get dtm branch tx id: {} with global tx id: {}", response.getTransactionId(), context.getGlobalTxId());
        // Must happen before branchPostIntercept, which sends this id as the branch being ended.
        context.setBranchTxId(response.getTransactionId());
    }

    /**
     * Nothing is sent at global end from a branch interceptor.
     */
    @Override
    public void globalPostIntercept(boolean status) throws GlobalAdvanceException {

    }

    @Override
    public void branchPostIntercept(boolean status) throws DTMClientException {

        DTMContext context = DTMContext.getDTMContext();
        // status true or false is forwarded unchanged as the branch result, together with the
        // context's customized data.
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

        // A rejected end event is logged and rethrown with the server's message.
        if (response.getStatusCode() != 200) {
            LOGGER.error("Post intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Handler branch tx event with global tx id: {} branch tx id {} status: {} .",
                context.getGlobalTxId(), context.getBranchTxId(), status);
    }

}
