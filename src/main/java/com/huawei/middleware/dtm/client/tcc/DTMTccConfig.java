/*
 * Exposes the TCC callback processor and aspect singletons as Spring beans, and holds the static
 * map of branch entities keyed by identifier. TccBranchTxRegister fills that map, and the aspect
 * executor receives it when it is constructed.
 */
package com.huawei.middleware.dtm.client.tcc;

import com.huawei.middleware.dtm.client.tcc.aspect.DtmTccBranchAspectExecutor;
import com.huawei.middleware.dtm.client.tcc.callback.DtmTccCallbackProcessor;
import com.huawei.middleware.dtm.client.tcc.callback.entity.DtmTccBranchEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Description: TCC related configurations
 */
@Configuration
public class DTMTccConfig {
    /**
     * Static and concurrent, so it exists before the Spring context and can be written during bean
     * post-processing while it is read elsewhere. The getter returns this live map, not a copy.
     */
    private static final Map<String, DtmTccBranchEntity> DTM_TCC_BRANCH_ENTITIES = new ConcurrentHashMap<>();

    /**
     * Get TCC branch entities.
     * @return Map of DTM branch entity.
     */
    public static Map<String, DtmTccBranchEntity> getDtmTccBranchEntities() {
        return DTM_TCC_BRANCH_ENTITIES;
    }

    /**
     * Gets DtmTccCallbackProcessor.
     *
     * @return DtmTccCallbackProcessor
     */
    @Bean
    public DtmTccCallbackProcessor dtmTccCallbackProcessor() {
        return DtmTccCallbackProcessor.getSingleInstance();
    }

    /**
     * Gets DtmTccBranchAspectExecutor.
     *
     * @return DtmTccBranchAspectExecutor
     */
    @Bean
    public DtmTccBranchAspectExecutor dtmTccBranchAspect() {
        return DtmTccBranchAspectExecutor.getSingleInstance();
    }
}
