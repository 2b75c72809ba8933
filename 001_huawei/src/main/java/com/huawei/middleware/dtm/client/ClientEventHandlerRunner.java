package com.huawei.middleware.dtm.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.callback.CallbackProxy;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.common.DynamicLoaderUtil;
import com.huawei.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.common.protocol.MessageUtil;
import com.huawei.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.middleware.dtm.common.protocol.message.event.TransactionBranchCommitEvent;
import com.huawei.middleware.dtm.common.protocol.message.event.TransactionBranchRollBackEvent;
import com.huawei.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.middleware.dtm.rpc.InvokerProxy;
import com.huawei.middleware.dtm.rpc.api.IInvoker;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Handles advance consume events on the client side:
 * 1. parses the MessageWrapper into a branch commit or rollback event
 * 2. invokes the registered callback method and sends a response to the server.
 */
public class ClientEventHandlerRunner implements Runnable {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private MessageWrapper message;

    private Channel channel;

    private IInvoker invoker;

    private Map<String, CallbackProxy> callbackProxyMap;

    public ClientEventHandlerRunner(MessageWrapper message, Channel channel) {
        this.invoker = InvokerProxy.getInstance();
        this.message = message;
        this.channel = channel;
        // A shared live map, not a copy, so callbacks registered after construction are still
        // seen.
        this.callbackProxyMap = DTMClientConfig.CALLBACK_PROXIES;
    }

    /**
     * Maps the exceptions caught from a reflective callback call to the text added to the error
     * message; UN_MATCH is the fallback for any other class.
     */
    private enum ExceptionState {
        NULL_POINTER(NullPointerException.class, " is not exist."),
        ILLEGAL_ACCESS(IllegalAccessException.class, " is not accessible."),
        INVOCATION_TARGET(InvocationTargetException.class, " run failed."),
        UN_MATCH(ExceptionState.class, " unexpected.");

        Class exceptionClz;
        String errorMessage;

        ExceptionState(Class exceptionClz, String errorMessage) {
            this.exceptionClz = exceptionClz;
            this.errorMessage = errorMessage;
        }

        /**
         * Compares with equals, not isAssignableFrom, so only exact classes match.
         */
        static ExceptionState getExceptionStage(Class exceptionClz) {
            for (ExceptionState exceptionState : values()) {
                if (exceptionClz.equals(exceptionState.exceptionClz)) {
                    return exceptionState;
                }
            }
            return UN_MATCH;
        }
    }

    /**
     * run method
     */
    @Override
    public void run() {
        // The transaction ids and customized data are stored in this context before the callback
        // runs, so the callback can read them.
        DTMContext callbackContext = DTMContext.getDTMContext();
        int statusCode = 200;
        String msg = "";
        try {
            switch (message.getMessageCode()) {
                // Message code 7 is a branch commit event and 8 is a branch rollback event; any
                // other code is answered with status 401 by the default case.
                case 7:
                    TransactionBranchCommitEvent branchCommitEvent =
                            TransactionBranchCommitEvent.parseFrom(message.getMessageBytes());
                    callbackContext.setGlobalTxId(branchCommitEvent.getTransactionGlobalId());
                    callbackContext.setBranchTxId(branchCommitEvent.getTransactionBranchId());
                    callbackContext.setCustomizedData(branchCommitEvent.getCustomizedData());
                    CallbackProxy callbackProxy = callbackProxyMap.get(branchCommitEvent.getBranchIdentifier());
                    // The msg passed in is still empty here, and the handler only reassigns its
                    // own parameter, so a commit reply always carries an empty message, even on
                    // failure.
                    statusCode = handleCommitEvent(callbackContext, branchCommitEvent, callbackProxy, msg);
                    break;
                case 8:
                    // Set before the handler runs and not updated by it, so this success text is
                    // sent even when the rollback handler returns 400.
                    msg = "run second stage advancement branch rollback success.";
                    TransactionBranchRollBackEvent branchRollbackEvent =
                            TransactionBranchRollBackEvent.parseFrom(message.getMessageBytes());
                    callbackContext.setGlobalTxId(branchRollbackEvent.getTransactionGlobalId());
                    callbackContext.setBranchTxId(branchRollbackEvent.getTransactionBranchId());
                    callbackContext.setCustomizedData(branchRollbackEvent.getCustomizedData());
                    callbackProxy = callbackProxyMap.get(branchRollbackEvent.getBranchIdentifier());
                    statusCode = handleRollbackEvent(callbackContext, branchRollbackEvent, callbackProxy, msg);
                    break;
                default:
                    msg = "Invalid message type " + message.getMessageCode();
                    LOGGER.error(msg);
                    statusCode = 401;
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            msg = "Invalid protocol consumer exception.error message: " + e.getMessage();
            LOGGER.error("{},error message:{}", msg, e.getMessage());
            statusCode = 600;
        }

        // Statuses used: 200 for success or the no-proxy fallback, 400 for a callback failure, 401
        // for an unknown message code and 600 for an unparseable payload.
        Response response = Response.newBuilder().setStatusCode(statusCode).setMessage(msg).build();
        // The reply reuses the request's invoke id so the server can match it to the event it
        // sent.
        MessageWrapper messageWrapper = MessageUtil.responseMsgWrapperBuild(message.getInvokeId(),
                (byte) 1, response.toByteArray());
        // Sent on the same channel the event arrived on.
        invoker.asyncCall(messageWrapper, channel);
    }

    /**
     * Runs the registered commit callback with no arguments. With no proxy registered for the
     * branch identifier, the commit goes to the RM instance instead and the result is 200. Returns
     * 200 on success and 400 on any failure.
     */
    private int handleCommitEvent(DTMContext callbackContext, TransactionBranchCommitEvent branchCommitEvent,
                                  CallbackProxy callbackProxy, String msg) {
        try {
            if (callbackProxy == null) {
                LOGGER.info("callbackProxy is null. global id: {} branch id:{} BranchIdentifier:{}",
                        branchCommitEvent.getTransactionGlobalId(), branchCommitEvent.getTransactionBranchId(),
                        branchCommitEvent.getBranchIdentifier());
                DynamicLoaderUtil.getRMInstance().branchCommit(branchCommitEvent.getTransactionGlobalId(),
                        branchCommitEvent.getTransactionBranchId(), branchCommitEvent.getBranchIdentifier(), null);
                return 200;
            }
            callbackProxy.getCommitMethod().invoke(callbackProxy.getObject());
            LOGGER.info("Advance commit branch tx event witch global id: {} branch id:{}  method: {} success.",
                    branchCommitEvent.getTransactionGlobalId(), branchCommitEvent.getTransactionBranchId(),
                    callbackProxy.getCommitMethod().getName());
            return 200;
        } catch (NullPointerException | IllegalAccessException | InvocationTargetException e) {
            // getExceptionStage matches the exact class only, so a subclass of one of these
            // exceptions gets the " unexpected." text.
            msg = "Commit method " + (callbackProxy == null ? "" : callbackProxy.getCommitMethod().getName())
                    + ExceptionState.getExceptionStage(e.getClass()).errorMessage + " callback context: "
                    + callbackContext.toString();
            LOGGER.error("{},error message:{}", msg, e.getMessage());
        } catch (Throwable throwable) {
            msg = "callback context: " + callbackContext.toString();
            if (callbackProxy != null) {
                msg += "\tCommit method " + callbackProxy.getCommitMethod().getName() + " run failed.";
            }
            LOGGER.error("{},error message:{}", msg, throwable.getMessage());
        }
        return 400;
    }

    /**
     * Same flow as handleCommitEvent, but for the rollback callback or the RM branchRollback
     * fallback.
     */
    private int handleRollbackEvent(DTMContext callbackContext, TransactionBranchRollBackEvent branchRollbackEvent,
                                    CallbackProxy callbackProxy, String msg) {
        try {
            if (callbackProxy == null) {
                LOGGER.info("callbackProxy is null. global id: {} branch id:{} BranchIdentifier:{}",
                        branchRollbackEvent.getTransactionGlobalId(), branchRollbackEvent.getTransactionBranchId(),
                        branchRollbackEvent.getBranchIdentifier());
                DynamicLoaderUtil.getRMInstance().branchRollback(branchRollbackEvent.getTransactionGlobalId(),
                        branchRollbackEvent.getTransactionBranchId(), branchRollbackEvent.getBranchIdentifier(), null);
                return 200;
            }
            callbackProxy.getRollbackMethod().invoke(callbackProxy.getObject());
            LOGGER.info("Advance rollback branch tx event witch global id: {} branch id:{}  method: {} success.",
                    branchRollbackEvent.getTransactionGlobalId(), branchRollbackEvent.getTransactionBranchId(),
                    callbackProxy.getRollbackMethod().getName());
            return 200;
        } catch (NullPointerException | IllegalAccessException | InvocationTargetException e) {
            // The exception text is looked up the same way as for commit, by exact class match.
            msg = "Rollback method " + (callbackProxy == null ? "" : callbackProxy.getRollbackMethod().getName())
                    + ExceptionState.getExceptionStage(e.getClass()).errorMessage + " callback context: "
                    + callbackContext.toString();
            LOGGER.error("{},error message:{}", msg, e.getMessage());
        } catch (Throwable throwable) {
            msg = "callback context: " + callbackContext.toString();
            if (callbackProxy != null) {
                msg += "\tRollback method " + callbackProxy.getRollbackMethod().getName() + " run failed.";
            }
            LOGGER.error("{},error message:{}", msg, throwable.getMessage());
        }
        return 400;
    }
}
