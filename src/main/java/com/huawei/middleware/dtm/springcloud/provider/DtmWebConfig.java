/*
 * Spring configuration that registers one DtmProviderInterceptor instance for all request paths.
 */
package com.huawei.middleware.dtm.springcloud.provider;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * dtm provider 拦截器注册
 *
 */
@Configuration
public class DtmWebConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new DtmProviderInterceptor()).addPathPatterns("/**");
    }
}
