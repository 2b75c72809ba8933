/*
 * Runs synchronous request-response calls over Netty channels. syncCall tags each outgoing frame
 * with a fresh invoke id, parks a PendingCall under that id and blocks on its future. The wait
 * ends when receiveResponse completes the future, when a failed write or channelClosed fails it,
 * or when the timeout runs out. pendingCalls is the only shared state, and asyncCall leaves it
 * untouched.
 */
package com.huawei.fusionstage.middleware.dtm.rpc;

import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Matches responses to the synchronous calls waiting for them by invoke id. The channel handlers
 * hand it every response ({@link #receiveResponse}) and every closed channel
 * ({@link #channelClosed}).
 */
public final class InvokerProxy implements IInvoker {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Wait of a synchronous call made without a timeout.
     */
    private static final long DEFAULT_TIMEOUT_NS = TimeUnit.SECONDS.toNanos(30);

    private static final InvokerProxy INSTANCE = new InvokerProxy();

    /**
     * Incremented before use, so the first id is 1; one counter serves every channel of the
     * process.
     */
    private final AtomicLong invokeIdGenerator = new AtomicLong();

    private final Map<Long, PendingCall> pendingCalls = new ConcurrentHashMap<>();

    private InvokerProxy() {
    }

    public static InvokerProxy getSingleInstance() {
        return INSTANCE;
    }

    @Override
    public MessageWrapper syncCall(MessageWrapper message, Channel channel) throws RPCException {
        return syncCall(message, channel, DEFAULT_TIMEOUT_NS);
    }

    @Override
    public MessageWrapper syncCall(MessageWrapper message, Channel channel, long timeoutNs) throws RPCException {
        if (channel == null || !channel.isActive()) {
            throw new RPCException("Channel " + channel + " is not active.");
        }
        long invokeId = invokeIdGenerator.incrementAndGet();
        PendingCall call = new PendingCall(channel);
        // Registered before the write, so a response that arrives quickly on the event loop finds
        // its call.
        pendingCalls.put(invokeId, call);
        try {
            // The id is set on a rebuilt copy, so the caller's message keeps its own id. A failed
            // write fails the future and ends the wait at once instead of at the timeout.
            channel.writeAndFlush(message.toBuilder().setInvokeId(invokeId).build()).addListener(future -> {
                if (!future.isSuccess()) {
                    call.response.completeExceptionally(future.cause());
                }
            });
            return call.response.get(timeoutNs, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            throw new RPCException("No response to call " + invokeId + " from " + channel.remoteAddress() + " within "
                    + TimeUnit.NANOSECONDS.toMillis(timeoutNs) + " ms.");
        } catch (ExecutionException e) {
            // The cause is either the write failure or the RPCException from channelClosed.
            throw new RPCException("Call " + invokeId + " to " + channel.remoteAddress() + " failed: "
                    + e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared before turning the interrupt into an
            // RPCException.
            Thread.currentThread().interrupt();
            throw new RPCException("Interrupted while waiting for call " + invokeId, e);
        } finally {
            // Removing the entry in every outcome keeps the map bounded; a response arriving later
            // is dropped by receiveResponse.
            pendingCalls.remove(invokeId);
        }
    }

    @Override
    public void asyncCall(MessageWrapper message, Channel channel) {
        // Sent with whatever invoke id the message already has, and no call is recorded; a write
        // failure is only logged.
        channel.writeAndFlush(message).addListener(future -> {
            if (!future.isSuccess()) {
                LOGGER.error("Send message {} to {} failed: {}", message.getInvokeId(), channel.remoteAddress(),
                        future.cause().getMessage());
            }
        });
    }

    /**
     * Completes the call waiting for this response; a response nobody waits for any more is
     * dropped.
     *
     * @param response response frame
     */
    public void receiveResponse(MessageWrapper response) {
        // Only looks the call up; removal belongs to the finally block of syncCall.
        PendingCall call = pendingCalls.get(response.getInvokeId());
        if (call == null) {
            LOGGER.warn("Drop response {}: no call waits for it.", response.getInvokeId());
            return;
        }
        call.response.complete(response);
    }

    /**
     * Fails every call still waiting on the channel.
     *
     * @param channel closed channel
     */
    public void channelClosed(Channel channel) {
        // Matches by channel identity across all waiting calls; completing a future that already
        // has its response has no effect.
        pendingCalls.values().stream().filter(call -> call.channel == channel).forEach(call -> call.response
                .completeExceptionally(new RPCException("Channel " + channel + " closed.")));
    }

    private static final class PendingCall {
        private final Channel channel;

        private final CompletableFuture<MessageWrapper> response = new CompletableFuture<>();

        private PendingCall(Channel channel) {
            this.channel = channel;
        }
    }
}
