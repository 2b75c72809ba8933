/*
 * Spring bean post-processor that runs before each bean is initialised. It walks the methods of
 * the bean's class and its superclasses, and registers each DTMTccBranch-annotated method in
 * NORMAL mode with TccBranchTxRegister; ROCKET_MQ methods are skipped. Every bean is returned
 * unchanged.
 */
package com.huawei.middleware.dtm.client.tcc.callback;

import com.huawei.middleware.dtm.client.tcc.DTMTccBranchMode;
import com.huawei.middleware.dtm.client.tcc.annotations.DTMTccBranch;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Description: Processing DTMTccBranch
 */
public class DtmTccCallbackProcessor implements BeanPostProcessor {
    private DtmTccCallbackProcessor() {
    }

    /**
     * Get single instance of DtmTccCallbackProcessor.
     *
     * @return instance
     */
    public static DtmTccCallbackProcessor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The bean itself becomes the callback target. A duplicate identifier makes the registrar
        // throw, and the exception propagates out of this method, so processing of the bean stops.
        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMTccBranch.class)) {
                return;
            }

            if (method.getAnnotation(DTMTccBranch.class).mode() != DTMTccBranchMode.NORMAL) {
                return;
            }

            TccBranchTxRegister.getSingleton().registerDTMTccBranch(bean,
                    method.getAnnotation(DTMTccBranch.class));
        });
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * The holder class defers creating the instance until getSingleInstance is first called, and
     * JVM class initialisation runs that creation once.
     */
    private static class SingletonHolder {
        private static final DtmTccCallbackProcessor INSTANCE = new DtmTccCallbackProcessor();
    }
}
