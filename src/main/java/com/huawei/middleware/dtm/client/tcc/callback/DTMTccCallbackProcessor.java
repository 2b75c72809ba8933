/*
 * Spring bean post-processor that, before each bean is initialized, walks the methods of the
 * bean's class with a TccMethodCheckingCallback. That callback fills the two maps given to the
 * constructor with branch metadata and callback proxies keyed by identifier. The maps are held by
 * reference and shared by every bean processed. After initialization the bean is returned
 * unchanged.
 */
package com.huawei.middleware.dtm.client.tcc.callback;

import com.huawei.middleware.dtm.client.callback.CallbackProxy;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

public class DTMTccCallbackProcessor implements BeanPostProcessor {

    private Map<String, CallbackProxy> callbackProxies;
    private Map<String, DtmTccBranchEntity> dtmTccBranchEntities;


    public DTMTccCallbackProcessor(Map<String, CallbackProxy> callbackProxies, Map<String, DtmTccBranchEntity> dtmTccBranchEntities) {
        this.callbackProxies = callbackProxies;
        this.dtmTccBranchEntities = dtmTccBranchEntities;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // A new callback is built per bean but gets the same two maps, so identifiers registered
        // by earlier beans are visible to later ones.
        ReflectionUtils.doWithMethods(bean.getClass(), new TccMethodCheckingCallback(bean, callbackProxies, dtmTccBranchEntities));
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
