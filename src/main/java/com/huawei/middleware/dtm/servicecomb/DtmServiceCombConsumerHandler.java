/*
 * Serializes the current distributed-transaction context data to JSON and puts it into the
 * outgoing invocation context under DTMContext.DTM_CONTEXT_KEY, so the provider-side handler can
 * restore it, then passes the call on down the handler chain.
 */
package com.huawei.middleware.dtm.servicecomb;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import org.apache.servicecomb.core.Handler;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.swagger.invocation.AsyncResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servicecomb消费者处理器，用于透传分布式事务上下文数据
 */
public class DtmServiceCombConsumerHandler implements Handler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DtmServiceCombConsumerHandler.class);

    @Override
    public void handle(Invocation invocation, AsyncResponse asyncResponse) throws Exception {
        // Any failure while reading or serializing the context is only logged, so the remote call
        // still goes ahead without the context entry.
        try {
            invocation.getContext()
                    .put(DTMContext.DTM_CONTEXT_KEY, JacksonUtils.writeValueAsString(DTMContext.getContextData()));
        } catch (Throwable e) {
            LOGGER.warn("Failed to export dtm context", e);
        }
        invocation.next(asyncResponse);
    }
}
