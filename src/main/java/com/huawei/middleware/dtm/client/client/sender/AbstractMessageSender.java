/*
 * Sends client messages to transaction servers over channels kept in a map keyed by address, using
 * one shared synchronous invoker. Plain messages go only to the address named by the caller. A
 * global start goes first to the server chosen by chooseNext and, when that send fails or answers
 * with a status of 800 or more, is retried on other servers picked by chooseNextByIndex until one
 * accepts. A global end goes to its recorded address and, for rollback only, may fall back to a
 * backup address. Subclasses supply the load-balancing methods that the start path calls.
 */
package com.huawei.middleware.dtm.client.client.sender;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMCommonConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.client.lb.api.ILoadBalance;
import com.huawei.middleware.dtm.client.client.sender.api.IMessageSender;
import com.huawei.middleware.dtm.client.exception.DTMClientException;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Abstract message sender
 *
 */
public abstract class AbstractMessageSender implements IMessageSender, ILoadBalance {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shared by every instance; each send below goes through its syncCall.
     */
    private static final IInvoker INVOKER_PROXY = InvokerProxy.getSingleInstance();

    /**
     * Stored by reference, so entries the owner adds or removes are seen by later sends. Keys are
     * the address strings callers pass to sendMessage and sendGlobalEndMessage.
     */
    protected Map<String, DtmChannel> runningChannelMap;

    /**
     * Class Constructor
     *
     * @param runningChannelMap channel map
     */
    public AbstractMessageSender(Map<String, DtmChannel> runningChannelMap) {
        this.runningChannelMap = runningChannelMap;
    }

    /**
     * Send message to usage server
     *
     * @param address 地址标识符
     * @param message Message wrapper
     * @return 消息请求包装
     * @throws RPCException       当有关RPC异常情况发生时抛出
     * @throws DTMClientException 客户端异常
     */
    @Override
    public MessageWrapper sendMessage(String address, MessageWrapper message)
            throws RPCException, DTMClientException {
        // An unknown address fails with a client exception before any RPC is made, so no request
        // is sent.
        if (!runningChannelMap.containsKey(address)) {
            throw new DTMClientException("Current server channel of " + address + " is not active.");
        }
        // RPC failures and timeouts reach the caller as RPCException; nothing is retried on this
        // path.
        return INVOKER_PROXY.syncCall(message, runningChannelMap.get(address).getChannel(),
                DTMCommonConfiguration.getSingleInstance().getClientRpcTimeoutNs());
    }

    /**
     * Send global begin message
     *
     * @param message Message wrapper
     * @return Global tx id response message wrapper
     * @throws DTMClientException          客户端异常
     * @throws InvalidProtocolBufferException Protocol Buffer 异常
     */
    @Override
    public TransactionIdResponse sendGlobalStartMessage(MessageWrapper message)
            throws DTMClientException, InvalidProtocolBufferException {
        // The first attempt uses the balancer's own choice; if chooseNext throws, the call ends
        // before anything is sent.
        DtmChannel dtmChannel = chooseNext();

        try {
            // Response bytes are decoded as a TransactionIdResponse; a decode failure propagates
            // as InvalidProtocolBufferException and does not lead to a retry.
            TransactionIdResponse result = TransactionIdResponse.parseFrom(INVOKER_PROXY.syncCall(message,
                    dtmChannel.getChannel(),
                    DTMCommonConfiguration.getSingleInstance().getClientRpcTimeoutNs()).getMessageBytes());
            // Any status below 800, success or not, counts as an answer and is returned as is; 800
            // and above means another server should be tried.
            if (result.getStatusCode() < 800) {
                return result;
            }

            // redirect to others
            LOGGER.warn("Run global start event to:{} with status:{} detail:{} ,can choose next server.", dtmChannel
                    .getActiveAddress(), result.getStatusCode(), result.getMessage());
        } catch (RPCException e) {
            // A transport failure on the first server is only logged, and control falls through to
            // the retry loop.
            LOGGER.error("Run global start event to:{} failed,choose next server server.Error message: {}", dtmChannel
                    .getActiveAddress(), e.getMessage());
        }

        // Records every address already tried, so no server gets the message twice and the final
        // error can list them all.
        Set<String> channelSentSet = new HashSet<>();
        channelSentSet.add(dtmChannel.getActiveAddress());

        // Indexes run from activeServerSize() down to 0, one more than the size: with 3 active
        // servers the loop asks for indexes 3, 2, 1 and 0. Each index is used once, so the loop
        // ends even when every send fails, and a DTMClientException from chooseNextByIndex ends
        // the whole call.
        int channelIndex = activeServerSize();
        while (channelIndex >= 0) {
            dtmChannel = chooseNextByIndex(channelIndex--);
            // A skipped index still uses up one step of the countdown.
            if (channelSentSet.contains(dtmChannel.getActiveAddress())) {
                continue;
            }

            channelSentSet.add(dtmChannel.getActiveAddress());
            LOGGER.info("Retry to send global start to: {}", dtmChannel.getActiveAddress());

            try {
                // Retries call the two-argument syncCall, so they do not pass the client RPC
                // timeout used on the first attempt.
                TransactionIdResponse result = TransactionIdResponse.parseFrom(INVOKER_PROXY.syncCall(message,
                        dtmChannel.getChannel()).getMessageBytes());
                // Uses the same 800 threshold as the first attempt; a redirect moves on to the
                // next index.
                if (result.getStatusCode() >= 800) {
                    // Retry again if global start event need redirect
                    LOGGER.warn("Global start event can redirect since status: {},warn message:{}",
                            result.getStatusCode(), result.getMessage());
                    continue;
                }

                return result;
            } catch (RPCException e) {
                // Send global start event to next server if encounter exception
                LOGGER.error("Run global start event failed,choose next server server.Error message: {}",
                        StackTraceUtil.traceStackMessage(e));
            }
        }

        // Reached when every index was sent to or skipped without getting a status below 800.
        throw new DTMClientException("Send global start to: " + channelSentSet
                + " timeout and no more available server. please check.");
    }

    /**
     * Send global transaction end message
     *
     * @param globalTxId            全局事务id
     * @param address               微服务应用唯一标识
     * @param backUpAvailableAddr   可供选择的其他微服务地址
     * @param message               通信数据包装
     * @param isGlobalCommit        是否属于该全局事务的提交提出
     * @return 消息请求包装
     * @throws DTMClientException     客户端异常
     */
    @Override
    public MessageWrapper sendGlobalEndMessage(long globalTxId, String address, String backUpAvailableAddr,
                                               MessageWrapper message, boolean isGlobalCommit)
            throws DTMClientException {
        // A missing primary channel skips straight to the backup check, with nothing logged.
        DtmChannel dtmChannel = runningChannelMap.get(address);
        if (dtmChannel != null) {
            try {
                return INVOKER_PROXY.syncCall(message, dtmChannel.getChannel(),
                        DTMClientConfiguration.getSingleInstance().getGlobalEndEventTimeoutNs());
            } catch (RPCException e) {
                // Only the log text depends on commit or rollback; in both cases execution
                // continues below.
                String errorMessage = null;
                if (isGlobalCommit) {
                    errorMessage = "Run global commit event failed, global transaction id:" + globalTxId;
                } else {
                    errorMessage = "Run global rollback event failed, global transaction id:" + globalTxId
                            + ", choose next server.";
                }
                LOGGER.error(errorMessage, e);
            }
        }

        // The backup applies to rollback only. A failed or absent commit channel goes directly to
        // the exception, while a rollback may be resent to a non-empty backup address that is
        // currently in the map.
        if (!isGlobalCommit
                && StringUtils.isNotEmpty(backUpAvailableAddr)
                && runningChannelMap.containsKey(backUpAvailableAddr)) {
            DtmChannel backupChannel = runningChannelMap.get(backUpAvailableAddr);
            // Covers a map that holds a null value under the backup key.
            if (backupChannel != null) {
                try {
                    return INVOKER_PROXY.syncCall(message, backupChannel.getChannel(),
                            DTMClientConfiguration.getSingleInstance().getGlobalEndEventTimeoutNs());
                } catch (RPCException e) {
                    LOGGER.error("Run global {} event failed,choose backup server {}.Error message: {}",
                            "rollback", backUpAvailableAddr, e.getMessage());
                }
            }
        }

        // Both addresses appear in the message even when no backup was given or tried.
        throw new DTMClientException("Send global end msg to: " + address + ", " + backUpAvailableAddr
                + " timeout. please check.");
    }
}
