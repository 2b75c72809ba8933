/*
 * Exposes the saga callback processor and the saga branch aspect singletons as Spring beans, and
 * holds the map from branch identifier to branch entity that both of them use.
 */
package com.huawei.middleware.dtm.client.saga;

import com.huawei.middleware.dtm.client.saga.aspect.DtmSagaBranchAspectExecutor;
import com.huawei.middleware.dtm.client.saga.callback.DtmSagaCallbackProcessor;
import com.huawei.middleware.dtm.client.saga.callback.entity.DtmSagaBranchEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DTMSagaConfig {

    /**
     * Static so that the registrar, which fills it during bean post-processing, and the aspect
     * constructor share one instance; it is keyed by the annotation's identifier.
     */
    private static final Map<String, DtmSagaBranchEntity> DTM_SAGA_BRANCH_ENTITIES = new ConcurrentHashMap<>();

    public static Map<String, DtmSagaBranchEntity> getDtmSagaBranchEntities() {
        return DTM_SAGA_BRANCH_ENTITIES;
    }

    @Bean
    DtmSagaCallbackProcessor dtmSagaCallbackProcessor() {
        return DtmSagaCallbackProcessor.getSingleInstance();
    }

    @Bean
    DtmSagaBranchAspectExecutor dtmSagaBranchAspect() {
        return DtmSagaBranchAspectExecutor.getSingleInstance();
    }
}
