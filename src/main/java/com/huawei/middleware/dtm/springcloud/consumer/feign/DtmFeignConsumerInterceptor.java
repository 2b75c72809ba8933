/*
 * Copies the current DTMContext data onto each outgoing Feign request as a JSON-serialized header
 * named by DTMContext.DTM_CONTEXT_KEY.
 */
package com.huawei.middleware.dtm.springcloud.consumer.feign;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtmFeignConsumerInterceptor implements RequestInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DtmFeignConsumerInterceptor.class);

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // Catching Throwable means a serialization failure only logs a warning, and the request is
        // sent without the DTM header instead of failing.
        try {
            // The context is read and serialized on every request, so the header carries whatever
            // the context holds at call time.
            requestTemplate.header(DTMContext.DTM_CONTEXT_KEY,
                    JacksonUtils.writeValueAsString(DTMContext.getContextData()));
        } catch (Throwable e) {
            LOGGER.warn("Failed to export dtm context", e);
        }
    }
}
