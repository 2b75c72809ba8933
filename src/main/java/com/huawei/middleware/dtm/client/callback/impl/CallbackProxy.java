/*
 * Routes a branch's commit and rollback requests to two separately set callback actuators. Each
 * request goes to the shared runCallBackAction of AbstractCallbackAction together with the
 * message, the Netty channel and an action constant. Setting an actuator also gives it default
 * result 400, which MethodHandleCallback returns when a boolean callback yields false. Both
 * setters must run before the matching run method, because the fields start null.
 */
package com.huawei.middleware.dtm.client.callback.impl;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.middleware.dtm.client.callback.base.AbstractCallbackAction;
import com.huawei.middleware.dtm.client.callback.base.BaseCallbackActuator;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class CallbackProxy extends AbstractCallbackAction {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Like TimeoutCheckProxy, this class passes its default result to the actuators it is given.
     */
    private static final int DEFAULT_RESULT = 400;

    private BaseCallbackActuator commitCallback;

    private BaseCallbackActuator rollbackCallback;

    /**
     * 执行提交动作
     *
     * @param message   分支消息体
     * @param channel   Netty Channel
     */
    @Override
    public void runCommit(MessageWrapper message, Channel channel) {
        runCallBackAction(commitCallback, message, channel, ACTION_COMMIT);
    }

    /**
     * 执行回滚动作
     *
     * @param message   分支消息体
     * @param channel   Netty Channel
     */
    @Override
    public void runRollback(MessageWrapper message, Channel channel) {
        runCallBackAction(rollbackCallback, message, channel, ACTION_ROLLBACK);
    }

    public BaseCallbackActuator getCommitCallback() {
        return commitCallback;
    }

    public BaseCallbackActuator getRollbackCallback() {
        return rollbackCallback;
    }

    /**
     * The argument is dereferenced at once, so passing null throws NullPointerException after the
     * field has already been assigned.
     */
    public void setCommitCallback(BaseCallbackActuator commitCallback) {
        this.commitCallback = commitCallback;
        commitCallback.setDefaultResult(DEFAULT_RESULT);
    }

    public void setRollbackCallback(BaseCallbackActuator rollbackCallback) {
        this.rollbackCallback = rollbackCallback;
        rollbackCallback.setDefaultResult(DEFAULT_RESULT);
    }
}
