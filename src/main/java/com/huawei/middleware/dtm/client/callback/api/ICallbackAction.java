package com.huawei.middleware.dtm.client.callback.api;

import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;

import io.netty.channel.Channel;

/**
 * ICallbackAction
 *
 */
public interface ICallbackAction {
    /**
     * TxBegin set commit TxAction
     *
     * @param message message wrapper
     * @param channel channel
     */
    void runCommit(MessageWrapper message, Channel channel);

    /**
     * TxBegin set rollback TxAction
     *
     * @param message message wrapper
     * @param channel channel
     */
    void runRollback(MessageWrapper message, Channel channel);

    /**
     * TxBegin set timeout check TxAction
     *
     * @param msg msg
     * @param channel channel
     */
    void runTimeoutCheck(MessageWrapper msg, Channel channel);
}
