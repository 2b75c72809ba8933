package com.huawei.fusionstage.middleware.dtm.rpc.api;

import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;

import io.netty.channel.Channel;

/**
 * Sends messages on a channel.
 */
public interface IInvoker {
    /**
     * Sends the message under a new invoke id and waits for the response with that id, at most the
     * invoker's default timeout.
     *
     * @param message message
     * @param channel channel
     * @return the response
     * @throws RPCException on timeout, a closed channel or a failed write
     */
    MessageWrapper syncCall(MessageWrapper message, Channel channel) throws RPCException;

    /**
     * Same as {@link #syncCall(MessageWrapper, Channel)}, waiting at most timeoutNs nanoseconds.
     *
     * @param message message
     * @param channel channel
     * @param timeoutNs timeout in nanoseconds
     * @return the response
     * @throws RPCException on timeout, a closed channel or a failed write
     */
    MessageWrapper syncCall(MessageWrapper message, Channel channel, long timeoutNs) throws RPCException;

    /**
     * Sends the message as it is and does not wait.
     *
     * @param message message
     * @param channel channel
     */
    void asyncCall(MessageWrapper message, Channel channel);
}
