/*
 * Registers the DTM Feign interceptor as a Spring bean of Feign's RequestInterceptor type, so
 * Feign clients built in this context can pick it up.
 */
package com.huawei.middleware.dtm.springcloud.consumer.feign;

import feign.RequestInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DtmFeignConsumerConfig {

    @Bean
    public RequestInterceptor dtmRequestInterceptor() {
        return new DtmFeignConsumerInterceptor();
    }
}
