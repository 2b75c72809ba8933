/*
 * Spring bean post-processor that, before each bean is initialized, scans the methods of the
 * bean's class and registers DTMTxBegin-annotated ones into a map keyed by app name.
 */
package com.huawei.middleware.dtm.client.callback;

import com.huawei.middleware.dtm.client.callback.entity.DtmTxBeginEntity;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

public class DTMCallbackProcessor implements BeanPostProcessor {
    /**
     * Filled in place by every MethodCheckingCallback created here, so registrations accumulate
     * across all processed beans.
     */
    private final Map<String, DtmTxBeginEntity> dtmTxBeginEntities;

    public DTMCallbackProcessor(final Map<String, DtmTxBeginEntity> dtmTxBeginEntities) {
        this.dtmTxBeginEntities = dtmTxBeginEntities;
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        ReflectionUtils.doWithMethods(bean.getClass(), new MethodCheckingCallback(this.dtmTxBeginEntities));
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
