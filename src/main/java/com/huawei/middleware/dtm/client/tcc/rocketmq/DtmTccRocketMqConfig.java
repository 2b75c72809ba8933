/*
 * Spring configuration exposing the singleton post-processor as a bean, so RocketMQ producers with
 * a ROCKET_MQ TCC branch method are registered when created.
 */
package com.huawei.middleware.dtm.client.tcc.rocketmq;

import com.huawei.middleware.dtm.client.tcc.rocketmq.callback.DtmTccRocketMqCallbackProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * tcc branch transaction register for rocketmq
 *
 */
@Configuration
public class DtmTccRocketMqConfig {

  @Bean
  public DtmTccRocketMqCallbackProcessor rocketMqCallbackProcessor() {
    return DtmTccRocketMqCallbackProcessor.getSingleInstance();
  }
}
