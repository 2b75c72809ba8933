package com.huawei.fusionstage.middleware.dtm.rpc;

import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.event.HeartBeatEvent;

/**
 * Heartbeat frames.
 */
public final class HeartBeat {
    private HeartBeat() {
    }

    /**
     * Heartbeat of the service-center client: tells the times of the configuration it holds, so
     * the service center can push a newer one.
     *
     * @param configUpdateTime update time of the client configuration
     * @param activeServerUpdateTime update time of the active server list
     * @return heartbeat frame
     */
    public static MessageWrapper proxyClientHeartbeatContent(long configUpdateTime, long activeServerUpdateTime) {
        // Uses the same HEARTBEAT code as the empty-body heartbeat AbstractClientProxyBase sends
        // when idle. This one also carries both update times in a HeartBeatEvent body.
        return MessageBuilder.eventMsgWrapperBuild(MessageCodes.HEARTBEAT, HeartBeatEvent.newBuilder()
                .setConfigUpdateTime(configUpdateTime).setActiveServerUpdateTime(activeServerUpdateTime)
                .build().toByteArray());
    }
}
