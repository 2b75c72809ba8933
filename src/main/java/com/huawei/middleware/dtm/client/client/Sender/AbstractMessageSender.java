/*
 * Sends protocol messages to transaction servers over Netty channels held in DTMClientConfig, with
 * failover for global start and end events. Subclasses supply chooseNext from ILoadBalance. Both
 * failover loops record the channel ids already tried and stop once chooseNext returns one of
 * them, so the number of attempts depends on how chooseNext rotates. Ordinary messages go only to
 * the named running channel, with no retry.
 */
package com.huawei.middleware.dtm.client.client.Sender;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.client.lb.ILoadBalance;
import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.util.StackTraceUtil;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class AbstractMessageSender implements IMessageSender, ILoadBalance {

    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public MessageWrapper sendMessage(String channelKey, MessageWrapper message) throws RPCException,
        DTMClientException {

        // An unknown key fails fast with DTMClientException instead of letting a null channel
        // reach syncCall.
        if (!DTMClientConfig.RUNNING_CHANNELS.containsKey(channelKey)) {
            throw new DTMClientException("Current server channel of " + channelKey + " is not active.");
        }
        return DTMClientConfig.INVOKER_SENDER.syncCall(message,
            DTMClientConfig.RUNNING_CHANNELS.get(channelKey));
    }

    @Override
    public TransactionIdResponse sendGlobalStartMessage(MessageWrapper message) throws DTMClientException,
        InvalidProtocolBufferException {
        // Tracks tried channels; e.g. with servers A, B, C returned in rotation, A fails, B fails,
        // C fails, then A comes back, is found in the set, and the loop throws.
        Channel channel = chooseNext();
        Set<ChannelId> channelIdSet = new HashSet<>();
        channelIdSet.add(channel.id());

        TransactionIdResponse result = null;
        while (true) {
            try {
                // A response that fails to parse is not caught here and propagates as
                // InvalidProtocolBufferException without trying other servers.
                result = TransactionIdResponse
                    .parseFrom(DTMClientConfig.INVOKER_SENDER.syncCall(message,
                        channel).getMessageBytes());

                // Status codes below 800 are final answers returned to the caller; 800 and above
                // are treated as redirects and the next server is tried.
                if (result.getStatusCode() < 800) {
                    return result;
                } else {
                    //存在跳转
                    LOGGER.warn("Global start event can redirect since status: {},warn message:{}",
                        result.getStatusCode(),
                        result.getMessage()
                    );
                }
            } catch (RPCException e) {
                LOGGER.error("Run global start event failed,choose next server server.Error message: {}",
                    StackTraceUtil.traceStackMessage(e));
            }

            // Reached after an RPC failure or a redirect; result holds the last parsed response,
            // if any, so its message is reported, otherwise a generic message is thrown.
            channel = chooseNext();
            if (channelIdSet.contains(channel.id())) {
                if (null != result) {
                    throw new DTMClientException("No available server. please check: " + result.getMessage());
                } else {
                    throw new DTMClientException("No available server. please check.");
                }
            }
            channelIdSet.add(channel.id());
        }
    }

    @Override
    public MessageWrapper sendGlobalEndMessage(String channelKey, MessageWrapper message, boolean isGlobalCommit )
        throws GlobalAdvanceException, DTMClientException {

        // Prefers the channel named by channelKey; if it is not in RUNNING_CHANNELS, starts from
        // the balancer's choice instead.
        Channel channel = DTMClientConfig.RUNNING_CHANNELS.get(channelKey);
        if (channel == null) {
            channel = chooseNext();
        }
        Set<ChannelId> channelIdSet = new HashSet<>();
        channelIdSet.add(channel.id());
        while (true) {
            try {
                // Passes the configured global-end timeout, unlike the two-argument call in
                // sendMessage; the reply is returned without any status check.
                return DTMClientConfig.INVOKER_SENDER.syncCall(message, channel, DTMClientConfiguration.getSingleInstance().getGlobalEndEventTimeoutNs());
            } catch (RPCException e) {
                LOGGER.error("Run global " + (isGlobalCommit?"commit":"rollback") + " event failed,choose next server server.Error message: {}", e.getMessage());
                channel = chooseNext();
                // Exhausting the rotation raises GlobalAdvanceException, not the
                // DTMClientException used for start failures.
                if (channelIdSet.contains(channel.id())) {
                    LOGGER.error("No available server. please check.");
                    throw new  GlobalAdvanceException("No available server,send global "+(isGlobalCommit ? "commit" : "rollback")+" event failed. please check.");
                }
                channelIdSet.add(channel.id());
                LOGGER.debug("Choose another channel {} to send global {} event {}.", channel,(isGlobalCommit?"commit":"rollback"), message);
            }
        }
    }
}
