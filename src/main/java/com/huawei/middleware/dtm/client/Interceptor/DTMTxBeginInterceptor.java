/*
 * Opens and closes the global distributed transaction. preIntercept resolves the begin settings
 * registered under an application key and sends a global-started event built from them, the
 * context's global optional data and the configured DTM app name. It writes the returned id into
 * the context as both the global and the branch id. globalPostIntercept later sends a global-ended
 * event for that id and the final status. Begin errors are thrown as DTMClientException and end
 * errors as GlobalAdvanceException; the branch hook does nothing.
 */
package com.huawei.middleware.dtm.client.Interceptor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.client.Sender.IMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.common.configuration.DTMClientCenterConfig;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class DTMTxBeginInterceptor implements IInterceptor {

    private static final Logger LOGGER =
            DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private IMessageSender sender;

    public DTMTxBeginInterceptor(IMessageSender messageSender) {
        sender = messageSender;
    }

    @Override
    public void preIntercept(String key) throws DTMClientException {

        // The lookup runs before the context is fetched, so an unknown key leaves the context
        // untouched.
        DtmTxBeginEntity dtmTxBegin = DTMClientConfig.dtmTxBeginEntities.get(key);

        if (dtmTxBegin == null) {
            throw new DTMClientException("App name " + key + " is not exist,please check.");
        }

        DTMContext context = DTMContext.getDTMContext();
        // Timeout, sync type and async callback flag all come from the registered entity, not from
        // the context.
        TransactionGlobalStartedEvent txEvent = TransactionGlobalStartedEvent.newBuilder()
                .setGlobalAppName(dtmTxBegin.getAppName())
                .setTimeout(dtmTxBegin.getTimeout())
                .putAllOptionalData(context.getGlobalOptionalData())
                .setEnableGlobalSyncType(dtmTxBegin.isEnableGlobalSyncType())
                .setCallbackAsync(dtmTxBegin.isCallbackAsync())
                .setDtmAppName(DTMClientCenterConfig.DTM_APP_NAME).build();

        TransactionIdResponse response;

        try {
            // message type 3: global begin
            response = sender.sendGlobalStartMessage(
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.GLOBAL_STARTED, txEvent.toByteArray())
                    );
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new DTMClientException(e.getMessage(), e);
        }

        // Only 200 is accepted; otherwise no ids are stored and the caller gets the server's
        // message.
        if (response.getStatusCode() != 200) {
            LOGGER.error("Pre intercept with error response,error message: {}", response.getMessage());
            throw new DTMClientException(response.getMessage());
        }
        LOGGER.info("Get dtm global transaction id: {}", response.getTransactionId());
        context.setGlobalTxId(response.getTransactionId());
        // The initiating method also gets the global id as its branch id, so anything that reads
        // getBranchTxId there sees the same value.
        context.setBranchTxId(response.getTransactionId());
    }

    /**
     * No branch event is sent for the global initiator.
     */
    @Override
    public void branchPostIntercept(boolean status) throws DTMClientException {

    }

    @Override
    public void globalPostIntercept(boolean status) throws GlobalAdvanceException {

        DTMContext context = DTMContext.getDTMContext();
        TransactionGlobalEndedEvent txEvent =
                TransactionGlobalEndedEvent.newBuilder()
                        .setTransactionGlobalId(context.getGlobalTxId())
                        .setTransactionStatus(status)
                        .build();

        Response response;
        try {
            // message type 4: global end
            response = Response.parseFrom(sender.sendGlobalEndMessage(context.getChannelKey(),
                    MessageBuilder.eventMsgWrapperBuild(MessageCodes.GLOBAL_ENDED, txEvent.toByteArray()),
                    status
                    ).getMessageBytes());
        } catch (DTMClientException e) {
            LOGGER.info("channel:{}", context.getChannelKey());
            throw new GlobalAdvanceException(e.getMessage(), e);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.info("channel:{}", context.getChannelKey());
            LOGGER.error("Invalid Protocol Buffer,error message: {}", e.getMessage());
            throw new GlobalAdvanceException(e.getMessage(), e);
        }

        // A non-200 reply means the global end was not accepted and is reported as
        // GlobalAdvanceException.
        if (response.getStatusCode() != 200) {
            LOGGER.info("channel:{}", context.getChannelKey());
            LOGGER.error("Post intercept with error response,error message: {}", response.getMessage());
            throw new GlobalAdvanceException(response.getMessage());
        }
        LOGGER.info("Handler global tx event with id: {} success.", context.getGlobalTxId());
    }
}
