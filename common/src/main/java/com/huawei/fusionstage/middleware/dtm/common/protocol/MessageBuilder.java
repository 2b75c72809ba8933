package com.huawei.fusionstage.middleware.dtm.common.protocol;

import com.google.protobuf.ByteString;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;

/**
 * Builds the frames sent between client and server.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    /**
     * A request or event; the invoker gives it its invoke id when it is sent synchronously.
     *
     * @param messageCode message code
     * @param messageBytes protobuf body
     * @return message wrapper
     */
    public static MessageWrapper eventMsgWrapperBuild(byte messageCode, byte[] messageBytes) {
        // copyFrom copies the array, so changing messageBytes afterwards does not alter the frame.
        // A null array throws.
        return MessageWrapper.newBuilder().setMessageCode(messageCode)
                .setMessageBytes(ByteString.copyFrom(messageBytes)).build();
    }

    /**
     * A response to the request with the given invoke id.
     *
     * @param invokeId invoke id of the request
     * @param messageCode message code (1)
     * @param messageBytes protobuf body
     * @return message wrapper
     */
    public static MessageWrapper responseMsgWrapperBuild(long invokeId, byte messageCode, byte[] messageBytes) {
        // The invoke id lets the requester match this answer to its waiting request.
        return MessageWrapper.newBuilder().setInvokeId(invokeId).setMessageCode(messageCode)
                .setMessageBytes(ByteString.copyFrom(messageBytes)).build();
    }
}
