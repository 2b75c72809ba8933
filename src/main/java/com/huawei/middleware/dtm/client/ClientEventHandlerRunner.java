package com.huawei.middleware.dtm.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchCommitEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionBranchRollBackEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionTimeoutCheckEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.context.DTMContext;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Handles advance consume events on the client side:
 * 1. parses the MessageWrapper into a branch commit or rollback event, or a timeout check
 * 2. runs the callback registered under the branch identifier (the global app name for a timeout
 * check), which sends the response to the server itself.
 */
public class ClientEventHandlerRunner implements Runnable {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private MessageWrapper message;

    private Channel channel;

    private IInvoker invoker;

    private Map<String, ICallbackAction> callbackProxyMap;

    public ClientEventHandlerRunner(MessageWrapper message, Channel channel) {
        this.invoker = InvokerProxy.getSingleInstance();
        this.message = message;
        this.channel = channel;
        // A shared live map, not a copy, so callbacks registered after construction are still
        // seen.
        this.callbackProxyMap = DTMClientData.getSingleton().getCallbackProxies();
    }

    /**
     * run method
     */
    @Override
    public void run() {
        // The transaction ids, customized data and identifier are stored in this context before
        // the callback runs, so the callback can read them.
        DTMContext callbackContext = DTMContext.getDTMContext();
        int statusCode = 200;
        String msg = "";
        try {
            switch (message.getMessageCode()) {
                // Message code 7 is a branch commit event, 8 a branch rollback event and 21 a
                // timeout check; any other code is answered with status 401 by the default case.
                case MessageCodes.BRANCH_COMMIT:
                    TransactionBranchCommitEvent branchCommitEvent =
                            TransactionBranchCommitEvent.parseFrom(message.getMessageBytes());
                    callbackContext.setGlobalTxId(branchCommitEvent.getTransactionGlobalId());
                    callbackContext.setBranchTxId(branchCommitEvent.getTransactionBranchId());
                    callbackContext.setCustomizedData(branchCommitEvent.getCustomizedData());
                    callbackContext.setIdentifier(branchCommitEvent.getBranchIdentifier());
                    ICallbackAction callbackProxy = callbackProxyMap.get(branchCommitEvent.getBranchIdentifier());
                    if (callbackProxy != null) {
                        callbackProxy.runCommit(message, channel);
                        return;
                    }
                    break;
                case MessageCodes.BRANCH_ROLLBACK:
                    TransactionBranchRollBackEvent branchRollbackEvent =
                            TransactionBranchRollBackEvent.parseFrom(message.getMessageBytes());
                    callbackContext.setGlobalTxId(branchRollbackEvent.getTransactionGlobalId());
                    callbackContext.setBranchTxId(branchRollbackEvent.getTransactionBranchId());
                    callbackContext.setCustomizedData(branchRollbackEvent.getCustomizedData());
                    callbackContext.setIdentifier(branchRollbackEvent.getBranchIdentifier());
                    callbackProxy = callbackProxyMap.get(branchRollbackEvent.getBranchIdentifier());
                    if (callbackProxy != null) {
                        callbackProxy.runRollback(message, channel);
                        return;
                    }
                    break;
                case MessageCodes.TIMEOUT_CHECK:
                    TransactionTimeoutCheckEvent timeoutCheckEvent =
                            TransactionTimeoutCheckEvent.parseFrom(message.getMessageBytes());
                    callbackContext.setGlobalTxId(timeoutCheckEvent.getTransactionGlobalId());
                    callbackContext.setIdentifier(timeoutCheckEvent.getGlobalAppName());
                    callbackProxy = callbackProxyMap.get(timeoutCheckEvent.getGlobalAppName());
                    if (callbackProxy != null) {
                        callbackProxy.runTimeoutCheck(message, channel);
                        return;
                    }
                    break;
                default:
                    msg = "Invalid message type " + message.getMessageCode();
                    LOGGER.error(msg);
                    statusCode = 401;
                    break;
            }
            // Still 200 here only when no callback is registered under the branch identifier.
            if (statusCode == 200) {
                msg = "No callback registered for identifier " + callbackContext.getIdentifier()
                        + ". callback context: " + callbackContext.toString();
                LOGGER.error(msg);
                statusCode = 404;
            }
        } catch (InvalidProtocolBufferException e) {
            msg = "Invalid protocol consumer exception.error message: " + e.getMessage();
            LOGGER.error("{},error message:{}", msg, e.getMessage());
            statusCode = 600;
        } catch (RuntimeException e) {
            msg = "Callback of identifier " + callbackContext.getIdentifier() + " failed: " + e.getMessage();
            LOGGER.error(msg, e);
            statusCode = 400;
        } finally {
            callbackContext.clearThreadContext();
        }

        // Statuses used: 400 for a callback that failed without replying, 401 for an unknown
        // message code, 404 for no callback under the identifier and 600 for an unparseable
        // payload.
        Response response = Response.newBuilder().setStatusCode(statusCode).setMessage(msg).build();
        // The reply reuses the request's invoke id so the server can match it to the event it
        // sent.
        MessageWrapper messageWrapper = MessageBuilder.responseMsgWrapperBuild(message.getInvokeId(),
                MessageCodes.RESPONSE, response.toByteArray());
        // Sent on the same channel the event arrived on.
        invoker.asyncCall(messageWrapper, channel);
    }
}
