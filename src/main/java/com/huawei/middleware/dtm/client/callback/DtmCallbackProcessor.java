/*
 * Spring BeanPostProcessor that, before each bean is initialized, scans its methods and passes
 * every DTMTxBegin-annotated one to the DTMGlobalTxRegister singleton; beans come back unchanged
 * in both phases.
 */
package com.huawei.middleware.dtm.client.callback;

import com.huawei.middleware.dtm.client.annotations.DTMTxBegin;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Registers methods annotated with DTMTxBegin on each bean before initialization.
 */
public class DtmCallbackProcessor implements BeanPostProcessor {

    private DtmCallbackProcessor() {
    }

    private static final class SingletonHolder {
        private static final DtmCallbackProcessor INSTANCE = new DtmCallbackProcessor();
    }

    public static DtmCallbackProcessor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {
        // Spring's doWithMethods also visits superclass methods, and any
        // DTMClientInitializeException thrown during registration propagates and fails creation of
        // that bean.
        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMTxBegin.class)) {
                return;
            }
            DTMGlobalTxRegister.getSingleton().registerDTMTxBegin(bean, method);
        });
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        return bean;
    }
}
