/*
 * Wraps a single timeout-check actuator and sends timeout-check requests to it through the shared
 * runCallBackAction with ACTION_TIMEOUT_CHECK. The actuator receives default result 302 at
 * construction, so a check method that returns false yields 302 instead of 200.
 */
package com.huawei.middleware.dtm.client.callback.impl;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.middleware.dtm.client.callback.base.AbstractCallbackAction;
import com.huawei.middleware.dtm.client.callback.base.BaseCallbackActuator;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class TimeoutCheckProxy extends AbstractCallbackAction {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int DEFAULT_RESULT = 302;

    private BaseCallbackActuator timeoutCheckCallback;

    /**
     * Calls setDefaultResult on the argument immediately, so a null actuator makes construction
     * fail with NullPointerException.
     */
    public TimeoutCheckProxy(BaseCallbackActuator baseCallbackActuator) {
        this.timeoutCheckCallback = baseCallbackActuator;
        timeoutCheckCallback.setDefaultResult(DEFAULT_RESULT);
    }

    /**
     * 执行超时查询动作
     *
     * @param message   分支消息体
     * @param channel   Netty Channel
     */
    @Override
    public void runTimeoutCheck(MessageWrapper message, Channel channel) {
        runCallBackAction(timeoutCheckCallback, message, channel, ACTION_TIMEOUT_CHECK);
    }

    public BaseCallbackActuator getTimeoutCheckCallback() {
        return timeoutCheckCallback;
    }
}
