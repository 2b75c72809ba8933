/*
 * Contract for sending messages to transaction servers: a direct call on a named channel, a global
 * start that yields a transaction id response, and a global commit or rollback chosen by the
 * isGlobalCommit flag.
 */
package com.huawei.middleware.dtm.client.client.Sender;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;

/**
 * Message sender.
 */
public interface IMessageSender {

    MessageWrapper sendMessage(String channelKey, MessageWrapper message) throws RPCException, DTMClientException;

    TransactionIdResponse sendGlobalStartMessage(MessageWrapper message) throws DTMClientException, InvalidProtocolBufferException;

    /**
     * In AbstractMessageSender, isGlobalCommit changes only log and exception wording, not what is
     * sent.
     */
    MessageWrapper sendGlobalEndMessage(String channelKey,MessageWrapper message, boolean isGlobalCommit) throws GlobalAdvanceException, DTMClientException;
}
