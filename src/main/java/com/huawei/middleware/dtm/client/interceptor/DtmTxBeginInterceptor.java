/*
 * Starts and ends global distributed transactions for the calling thread. globalPreIntercept sends
 * a global-started event, stores the returned id in DTMContext as both the global and the branch
 * id, and returns true; when the call fails and auto-close is configured, it drives the
 * StatusManager fault-release state and returns false instead of throwing once fault release is
 * on. globalPostIntercept sends the global-ended event with the context's main and backup channel
 * keys and, for never-timeout transactions whose send fails, adds the event to a queue of retry
 * entities held by DTMClientData. One lazily created instance serves all callers.
 */
package com.huawei.middleware.dtm.client.interceptor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.event.StatusManager;
import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseCloseEvent;
import com.huawei.fusionstage.middleware.dtm.common.event.status.FaultReleaseOpenEvent;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalEndedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.TransactionGlobalStartedEvent;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;
import com.huawei.middleware.dtm.client.callback.entity.ReTryGlobalEndEventEntity;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.context.DTMContext;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.middleware.dtm.client.interceptor.api.IGlobalInterceptor;

import java.lang.invoke.MethodHandles;
import java.util.Queue;

import org.slf4j.Logger;

public class DtmTxBeginInterceptor implements IGlobalInterceptor {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Both fields are read once, when the single instance is built, so this instance keeps using
     * the sender and queue references obtained at that moment.
     */
    private IMessageSender sender = DTMClientConfig.getMessageSender();
    /**
     * The queue belongs to the DTMClientData singleton, so entries added here are visible to any
     * other code holding that same queue.
     */
    private Queue<ReTryGlobalEndEventEntity> globalEndEventEntityQueue = DTMClientData.getSingleton().getGlobalEndedEventsForNeverTimeout();

    /**
     * Initialization-on-demand holder: the instance is created on the first call, and class
     * initialization guarantees it is created only once even with concurrent callers.
     */
    public static DtmTxBeginInterceptor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder{
        private static final DtmTxBeginInterceptor INSTANCE = new DtmTxBeginInterceptor();
    }
    private DtmTxBeginInterceptor(){

    }


    @Override
    public boolean globalPreIntercept(DtmTxBeginEntity dtmTxBegin) throws DTMClientException {
        DTMContext context = DTMContext.getDTMContext();
        // Only when the begin entity enables timeout checking is timeout-check-switch set to on in
        // the context's global optional data; otherwise that key is not added here.
        if(dtmTxBegin.enableTimeoutCheck()) {
            context.getGlobalOptionalData().put("timeout-check-switch", "on");
        }
        TransactionGlobalStartedEvent txEvent = TransactionGlobalStartedEvent.newBuilder()
                .setGlobalAppName(dtmTxBegin.appName())
                .setTimeout(dtmTxBegin.timeout())
                .putAllOptionalData(context.getGlobalOptionalData())
                .setEnableGlobalSyncType(dtmTxBegin.enableGlobalSyncType())
                .setCallbackAsync(dtmTxBegin.callbackAsync())
                .build();
        try{
            // No channel key is passed on this call; a non-200 status is thrown inside the try so
            // it reaches the DTMClientException handler below and is counted toward fault release
            // like a transport failure.
            TransactionIdResponse response = sender.sendGlobalStartMessage(MessageBuilder.eventMsgWrapperBuild(MessageCodes.GLOBAL_STARTED, txEvent.toByteArray()));
            if(response.getStatusCode() != 200){
                LOGGER.warn("Pre intercept with error response,error message: {}", response.getMessage());
                throw new DTMClientException(response.getMessage());
            }
            LOGGER.info("Start to register dtm global tx: {}", response.getTransactionId());
            // The global id doubles as the branch id, so a branch whose start reply carries -1 is
            // reported under the global id.
            context.setGlobalTxId(response.getTransactionId());
            context.setBranchTxId(response.getTransactionId());
            // A successful start while fault release is on posts a FaultReleaseCloseEvent to
            // StatusManager; with auto-close off nothing is posted.
            if(DTMClientConfiguration.getSingleInstance().isAutoCloseTransaction() && StatusManager.INSTANCE.isFaultRelease()) {
                StatusManager.INSTANCE.post(new FaultReleaseCloseEvent());
            }
            return true;
        } catch (InvalidProtocolBufferException e) {
            LOGGER.warn("Invalid Protocol Buffer,error message: {}", e.getMessage());
            // With auto-close on and fault release not yet active, each failure posts a
            // FaultReleaseOpenEvent, passing the configured failed threshold and timeout in
            // milliseconds to StatusManager.
            if(DTMClientConfiguration.getSingleInstance().isAutoCloseTransaction() && !StatusManager.INSTANCE.isFaultRelease()) {
                StatusManager.INSTANCE.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), DTMClientConfiguration.getSingleInstance().getAutoCloseFailedThreshold(), DTMClientConfiguration.getSingleInstance().getAutoCloseTimeoutInMillisecond());
            }
            // The state is read again after posting, so if that post has already turned fault
            // release on, this failure is not rethrown and the method returns false; with
            // auto-close off every failure is rethrown.
            if(!DTMClientConfiguration.getSingleInstance().isAutoCloseTransaction() || !StatusManager.INSTANCE.isFaultRelease()) {
                throw new DTMClientException(e.getMessage(), e);
            }
        } catch (DTMClientException e) {
            LOGGER.warn("Have dtm client exception,error message: {}", e.getMessage());
            if(DTMClientConfiguration.getSingleInstance().isAutoCloseTransaction() && !StatusManager.INSTANCE.isFaultRelease()) {
                StatusManager.INSTANCE.postWithThresholdAndTimeout(new FaultReleaseOpenEvent(), DTMClientConfiguration.getSingleInstance().getAutoCloseFailedThreshold(), DTMClientConfiguration.getSingleInstance().getAutoCloseTimeoutInMillisecond());
            }
            // Same decision as the protobuf case, except the caught exception is rethrown as it
            // is, without wrapping.
            if(!DTMClientConfiguration.getSingleInstance().isAutoCloseTransaction() || !StatusManager.INSTANCE.isFaultRelease()) {
                throw e;
            }
        }
        // fault release is active: the global transaction is skipped
        return false;
    }

    @Override
    public void globalPostIntercept(boolean isSuc,boolean isNeverTimeout) throws GlobalAdvanceException {
        DTMContext context = DTMContext.getDTMContext();
        // Only the global id and the success flag are sent; unlike the branch-ended event there is
        // no customized data.
        TransactionGlobalEndedEvent txEvent = TransactionGlobalEndedEvent.newBuilder()
                .setTransactionGlobalId(context.getGlobalTxId())
                .setTransactionStatus(isSuc)
                .build();
        Response response;
        try{
            // Both the main and backup channel keys are passed along with the success flag, and
            // the global id is passed separately from the encoded event.
            response = Response
            .parseFrom(
                    sender.sendGlobalEndMessage(txEvent.getTransactionGlobalId(), context.getChannelKey(), context.getBackupChannelKey(),
                            MessageBuilder.eventMsgWrapperBuild(MessageCodes.GLOBAL_ENDED, txEvent.toByteArray()), isSuc).getMessageBytes());
        }catch (DTMClientException e){
            // Only send failures reported as DTMClientException are queued, and only for
            // never-timeout transactions; the queued entity keeps both channel keys, and the
            // caller still gets a GlobalAdvanceException.
            if(isNeverTimeout){
                globalEndEventEntityQueue.add(new ReTryGlobalEndEventEntity(context.getChannelKey(), context.getBackupChannelKey(), txEvent));
            }
            LOGGER.error("Run global end event failed,channel:{}, backup channel {} error message:{}",context.getChannelKey(), context.getBackupChannelKey(), e.getMessage());
            throw new GlobalAdvanceException(e.getMessage(), e);
        } catch (InvalidProtocolBufferException e) {
            // An unparsable reply is only logged and rethrown; nothing is queued for it, whatever
            // isNeverTimeout is.
            LOGGER.error("Invalid Protocol Buffer, channel:{}, backup channel {} error message: {}",context.getChannelKey(), context.getBackupChannelKey(), e.getMessage());
            throw new GlobalAdvanceException(e.getMessage(), e);
        }
        // A non-200 reply is not queued either; only the server's status message is kept in the
        // exception.
        if(response.getStatusCode() != 200){
            LOGGER.error("Post intercept with error response, channel:{}, backup channel {} error message:{}",context.getChannelKey(), context.getBackupChannelKey(), response.getMessage());
            throw new GlobalAdvanceException(response.getMessage());
        }
        LOGGER.info("Handle dtm global tx: {} success.", context.getGlobalTxId());
    }
}
