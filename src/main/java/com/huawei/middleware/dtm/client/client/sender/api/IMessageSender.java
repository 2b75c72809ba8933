package com.huawei.middleware.dtm.client.client.sender.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.fusionstage.middleware.dtm.common.exception.RPCException;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.TransactionIdResponse;
import com.huawei.middleware.dtm.client.exception.DTMClientException;
import com.huawei.middleware.dtm.client.exception.GlobalAdvanceException;

/**
 * Msg sender
 *
 */
public interface IMessageSender {

    /**
     * Send message to usage server
     *
     * @param address 地址标识符
     * @param message Message wrapper
     * @return 消息请求包装
     * @throws RPCException       当有关RPC异常情况发生时抛出
     * @throws DTMClientException 客户端异常
     */
    MessageWrapper sendMessage(String address, MessageWrapper message)
            throws RPCException, DTMClientException;

    /**
     * Send global begin message
     *
     * @param message Message wrapper
     * @return Global tx id response message wrapper
     * @throws DTMClientException          客户端异常
     * @throws InvalidProtocolBufferException Protocol Buffer 异常
     */
    TransactionIdResponse sendGlobalStartMessage(MessageWrapper message)
            throws DTMClientException, InvalidProtocolBufferException;

    /**
     * Send global transaction end message
     *
     * @param globalTxId          全局事务id
     * @param address             微服务应用唯一标识
     * @param backUpAvailableAddr 可供选择的其他微服务地址
     * @param message             通信数据包装
     * @param isGlobalCommit      是否属于该全局事务的提交提出
     * @return 消息请求包装
     * @throws GlobalAdvanceException 全局事务高级异常情况
     * @throws DTMClientException     客户端异常
     */
    MessageWrapper sendGlobalEndMessage(long globalTxId, String address, String backUpAvailableAddr,
                                        MessageWrapper message, boolean isGlobalCommit)
            throws GlobalAdvanceException, DTMClientException;
}
