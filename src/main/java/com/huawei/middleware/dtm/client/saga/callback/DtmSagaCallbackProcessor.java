/*
 * Spring bean post-processor that, before each bean's initialization, walks the bean class's
 * methods with ReflectionUtils.doWithMethods and hands the annotation of every DTMSagaBranch
 * method to SagaBranchTxRegister. Beans are returned unchanged in both phases.
 */
package com.huawei.middleware.dtm.client.saga.callback;

import com.huawei.middleware.dtm.client.saga.annotations.DTMSagaBranch;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

public class DtmSagaCallbackProcessor implements BeanPostProcessor {

    private DtmSagaCallbackProcessor() {
    }

    /**
     * 获取类的单例
     * @return 类的单例
     */
    public static DtmSagaCallbackProcessor getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Registration happens once per annotated method, so two methods with the same identifier,
        // or the same bean processed twice, make the registrar throw on the duplicate.
        ReflectionUtils.doWithMethods(bean.getClass(), method -> {
            if (!method.isAnnotationPresent(DTMSagaBranch.class)) {
                return;
            }
            SagaBranchTxRegister.getSingleton().registerDTMSagaBranch(bean, method.getAnnotation(DTMSagaBranch.class));
        });
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * 单例工厂类
     */
    private static class SingletonHolder {
        /**
         * 单例
         */
        private static final DtmSagaCallbackProcessor INSTANCE = new DtmSagaCallbackProcessor();
    }
}
