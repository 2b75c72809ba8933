package com.huawei.middleware.dtm.client.tcc;

import com.huawei.middleware.dtm.client.DTMClientConfig;
import com.huawei.middleware.dtm.client.Interceptor.IInterceptor;
import com.huawei.middleware.dtm.client.tcc.aspect.DTMTccBranchAspect;
import com.huawei.middleware.dtm.client.tcc.callback.DTMTccCallbackProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the tcc callback processor and branch aspect. The processor writes into the static
 * maps of DTMClientConfig, so every branch found is visible to anything that reads those maps.
 */
@Configuration
public class DTMTccConfig {

    @Bean
    DTMTccCallbackProcessor dtmTccCallbackProcessor() {
        return new DTMTccCallbackProcessor(
                DTMClientConfig.CALLBACK_PROXIES,
                DTMClientConfig.DtmTccBranchEntities
        );
    }

    @Bean
    DTMTccBranchAspect dtmTccBranchAspect(IInterceptor dtmTccBranchInterceptor) {
        return new DTMTccBranchAspect(dtmTccBranchInterceptor);
    }

}
