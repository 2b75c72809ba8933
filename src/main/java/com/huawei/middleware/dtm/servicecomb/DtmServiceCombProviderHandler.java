/*
 * Restores the distributed-transaction context on the provider side from the JSON entry that the
 * consumer handler put into the invocation context. The JSON is parsed into a string map, the
 * incoming B3 trace id is added to it, and the map is set as DTMContext data before the call
 * continues down the chain.
 */
package com.huawei.middleware.dtm.servicecomb;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servicecomb生产者处理器，用于设置分布式事务上下文数据
 */
public class DtmServiceCombProviderHandler implements Handler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DtmServiceCombProviderHandler.class);

    @Override
    public void handle(Invocation invocation, AsyncResponse asyncResponse) throws Exception {
        try {
            String dtmContext = invocation.getContext(DTMContext.DTM_CONTEXT_KEY);
            // A missing or empty entry leaves the DTM context unchanged; parse failures are only
            // logged, so the request still runs.
            if (StringUtils.isNotEmpty(dtmContext)) {
                Map<String, String> context = JacksonUtils.parseToMap(dtmContext, String.class, String.class);
                context.put(DTMContext.TRACE_ID_KEY, invocation.getContext("X-B3-TraceId"));
                DTMContext.setContextData(context);
            }
        } catch (Throwable e) {
            LOGGER.warn("Failed to import dtm context", e);
        }
        // The context is cleared inside the response callback, after asyncResponse.handle, so it
        // stays set until the response has been handed on.
        invocation.next(response -> {
            asyncResponse.handle(response);
            DTMContext.getDTMContext().clearThreadContext();
        });
    }
}
