/*
 * Base for callback actions that run a user callback through a BaseCallbackActuator and send the
 * resulting status back to the peer over a Netty channel. The three ICallbackAction entry points
 * throw ShouldNeverHappenException unless a subclass overrides the one it supports.
 * runCallBackAction reads the current DTMContext, invokes the actuator, and in its finally block
 * always updates the commit failure counters and then replies, so a response goes out even when
 * the callback throws.
 */
package com.huawei.middleware.dtm.client.callback.base;

import com.huawei.fusionstage.middleware.dtm.common.configuration.DTMClientConfiguration;
import com.huawei.fusionstage.middleware.dtm.common.exception.ShouldNeverHappenException;
import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageBuilder;
import com.huawei.fusionstage.middleware.dtm.common.protocol.MessageCodes;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.MessageWrapper;
import com.huawei.fusionstage.middleware.dtm.common.protocol.message.response.Response;
import com.huawei.fusionstage.middleware.dtm.rpc.InvokerProxy;
import com.huawei.fusionstage.middleware.dtm.rpc.api.IInvoker;
import com.huawei.middleware.dtm.client.DTMClientData;
import com.huawei.middleware.dtm.client.callback.api.ICallbackAction;
import com.huawei.middleware.dtm.client.context.DTMContext;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;

/**
 * AbstractCallbackAction
 *
 */
public abstract class AbstractCallbackAction implements ICallbackAction {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final IInvoker INVOKER_PROXY = InvokerProxy.getSingleInstance();

    /**
     * call back action begin commit
     */
    protected static final String ACTION_COMMIT = "Commit";

    /**
     * call back action begin rollback
     */
    protected static final String ACTION_ROLLBACK = "Rollback";

    /**
     * call back action begin timeout check
     */
    protected static final String ACTION_TIMEOUT_CHECK = "TimeoutCheck";

    @Override
    public void runCommit(MessageWrapper message, Channel channel) {
        throw new ShouldNeverHappenException("No such commit way.");
    }

    @Override
    public void runRollback(MessageWrapper message, Channel channel) {
        throw new ShouldNeverHappenException("No such rollback way.");
    }

    @Override
    public void runTimeoutCheck(MessageWrapper message, Channel channel) {
        throw new ShouldNeverHappenException("No such timeout check way.");
    }

    /**
     * run callback action
     *
     * @param actuator actuator
     * @param msg msg
     * @param channel channel
     * @param actionName actionName
     */
    public void runCallBackAction(BaseCallbackActuator actuator, MessageWrapper msg,
        Channel channel, String actionName) {
        DTMContext callbackContext = DTMContext.getDTMContext();
        // Default value
        int statusCode = actuator.getDefaultResult();
        // Stays empty on success, so a successful reply carries an empty message.
        String errorDetailMsg = "";
        try {
            statusCode = actuator.invokerCallbackMethod();
            LOGGER.info("{} branch tx: {}-{} in bean:{} with method:{} success.",
                actionName,
                callbackContext.getGlobalTxId(),
                callbackContext.getBranchTxId(),
                actuator.getBean().getClass(),
                actuator.getMethodName());
        } catch (IllegalAccessException e) {
            errorDetailMsg =
                actionName + " method " + actuator.getMethodName() + " in " + actuator.getBean().getClass()
                    + " is not accessible. callback context: " + callbackContext.toString();
            LOGGER.error("{},error message:{}", errorDetailMsg, e.getMessage());
            // These returns only end the method early; the finally block still runs and replies
            // with the default status and this error text.
            return;
        } catch (InvocationTargetException e) {
            errorDetailMsg =
                actionName + " method " + actuator.getMethodName() + " in " + actuator.getBean().getClass()
                    + " run failed. callback context: " + callbackContext.toString();
            LOGGER.error("{},error message:{}", errorDetailMsg,
                e.getTargetException() != null ? e.getTargetException().getMessage() : e.getMessage());
            return;
        } catch (Throwable throwable) {
            errorDetailMsg =
                "Unknown error,"
                    + actionName + " method " + actuator.getMethodName() + " in " + actuator.getBean().getClass()
                    + " run failed. callback context: " + callbackContext.toString();
            LOGGER.error("{},error message:{}", errorDetailMsg, throwable.getMessage());
            return;
        } finally {
            // Counters are updated before the reply is sent.
            statisticsBranchCommitFailures(actionName, callbackContext.getIdentifier(), statusCode);
            replyResponse(msg, channel, statusCode, errorDetailMsg);
        }
    }

    /**
     * reply response
     *
     * @param msg msg
     * @param channel channel
     * @param statusCode statusCode
     * @param errorDetailMsg errorDetailMsg
     */
    protected void replyResponse(MessageWrapper msg, Channel channel, int statusCode, String errorDetailMsg) {
        Response response = Response.newBuilder().setStatusCode(statusCode).setMessage(errorDetailMsg).build();
        // The reply reuses the request's invoke id so the peer can match it to the call it made.
        MessageWrapper messageWrapper =
            MessageBuilder.responseMsgWrapperBuild(msg.getInvokeId(), MessageCodes.RESPONSE,
                response.toByteArray());
        // The response is sent without waiting for delivery.
        INVOKER_PROXY.asyncCall(messageWrapper, channel);
    }

    private void statisticsBranchCommitFailures(String actionName, String identify, int statusCode) {
        // Counting applies only to Commit actions, only when the configured threshold is positive,
        // and only when the context has an identifier.
        if (DTMClientConfiguration.getSingleInstance().getBranchCommitFailedThreshold() > 0 &&
                ACTION_COMMIT.equals(actionName) && identify != null) {
            // A 200 resets the counter to 0, and any other code increments it: an absent entry
            // becomes 1, then 2 on the next failure, and back to 0 after one successful commit.
            if (statusCode == 200) {
                DTMClientData.getSingleton().getBranchCommitCircuitBreakers().put(identify, 0);
            } else {
                DTMClientData.getSingleton().getBranchCommitCircuitBreakers().merge(identify, 1, Integer::sum);
            }
        }
    }
}
