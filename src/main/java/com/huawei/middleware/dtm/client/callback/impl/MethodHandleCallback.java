/*
 * Runs a MethodHandle whose receiver is already bound as a DTM callback and turns the outcome into
 * a status code. Success gives 200, and a boolean handle that returns false gives the default
 * result set by a proxy such as TimeoutCheckProxy. Before each call it records its pattern in the
 * current DTMContext.
 */
package com.huawei.middleware.dtm.client.callback.impl;

import com.huawei.fusionstage.middleware.dtm.common.logger.DTMLoggerFactory;
import com.huawei.middleware.dtm.client.callback.base.BaseCallbackActuator;
import com.huawei.middleware.dtm.client.context.DTMContext;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;

public class MethodHandleCallback extends BaseCallbackActuator {
    private static final Logger LOGGER = DTMLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private MethodHandle methodHandle;

    /**
     * Stays -1 when the three-argument constructor is used, and that -1 is then written into
     * DTMContext on every invocation.
     */
    private int pattern = -1;

    public MethodHandleCallback(Object bean, MethodHandle methodHandleCallback, String methodName, int pattern) {
        super(bean, methodName);
        this.methodHandle = methodHandleCallback;
        this.pattern = pattern;
    }

    public MethodHandleCallback(Object bean, MethodHandle methodHandleCallback, String methodName) {
        super(bean, methodName);
        this.methodHandle = methodHandleCallback;
    }

    @Override
    public int invokerCallbackMethod() throws Exception {
        try {
            DTMContext.getDTMContext().setPattern(pattern);
            // invokeExact needs the call's type to be the handle's exactly, with the receiver
            // already bound: ()boolean for a timeout check, whose false gives the default result.
            if (methodHandle.type().returnType() == boolean.class) {
                return (boolean) methodHandle.invokeExact() ? 200 : getDefaultResult();
            }
            // A handle that returns anything other than boolean or void fails here with
            // WrongMethodTypeException, which the catch below turns into the same
            // RuntimeException.
            methodHandle.invokeExact();
            // 200 is returned on every successful invocation of a void method.
            return 200;
        } catch (Throwable throwable) {
            LOGGER.error("execute method failed", throwable);
            // The original throwable is only logged, and the exception thrown here carries no
            // cause, so callers see only this fixed message.
            throw new RuntimeException("Failed to execute method invokeExact()");
        }
    }

    public MethodHandle getMethodHandle() {
        return methodHandle;
    }

    public int getPattern() {
        return pattern;
    }
}
