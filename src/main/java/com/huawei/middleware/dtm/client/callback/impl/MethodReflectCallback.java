package com.huawei.middleware.dtm.client.callback.impl;

import com.huawei.middleware.dtm.client.callback.base.BaseCallbackActuator;
import com.huawei.middleware.dtm.client.context.DTMContext;

import java.lang.reflect.Method;

/**
 * Reflective alternative to MethodHandleCallback; pattern defaults to -1 when not given.
 */
public class MethodReflectCallback extends BaseCallbackActuator{
    private int pattern = -1;

    private Method methodReflect;

    public MethodReflectCallback(Object bean, Method methodReflectCallback, String methodName) {
        super(bean, methodName);
        this.methodReflect = methodReflectCallback;
    }

    public MethodReflectCallback(Object bean, Method methodReflectCallback, String methodName, int pattern) {
        super(bean, methodName);
        this.methodReflect = methodReflectCallback;
        this.pattern = pattern;
    }

    @Override
    public int invokerCallbackMethod() throws Exception {
        DTMContext.getDTMContext().setPattern(pattern);
        // Invoked on bean with no arguments, so the target method must take none; an exception it
        // throws arrives wrapped in InvocationTargetException. A timeout check's false gives the
        // default result.
        return Boolean.FALSE.equals(methodReflect.invoke(bean)) ? getDefaultResult() : 200;
    }
}
