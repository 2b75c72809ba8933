/*
 * Imports the distributed-transaction context that callers send in a request header. Before a
 * handler runs, the header's JSON is parsed into a string map and stored in DTMContext. After the
 * request completes, the thread's context is cleared. Parsing failures are only logged, so the
 * request always proceeds.
 */
package com.huawei.middleware.dtm.springcloud.provider;

import com.huawei.fusionstage.middleware.dtm.common.util.JacksonUtils;
import com.huawei.middleware.dtm.client.context.DTMContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * dtm provider拦截器
 *
 */
public class DtmProviderInterceptor implements HandlerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DtmProviderInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            // 解析dtm相关header有值则保存到dtm context
            final String dtmHeader = request.getHeader(DTMContext.DTM_CONTEXT_KEY);
            // An absent or empty header leaves DTMContext unset for this request.
            if (StringUtils.isNotEmpty(dtmHeader)) {
                Map<String, String> context = JacksonUtils.parseToMap(dtmHeader, String.class, String.class);
                DTMContext.setContextData(context);
            }
        } catch (Throwable e) {
            LOGGER.warn("Failed to import dtm context", e);
        }
        // 总是返回true
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
        Exception ex) throws Exception {
        // Spring calls this even when the handler threw, so context stored on this pooled thread
        // does not carry into its next request.
        DTMContext.getDTMContext().clearThreadContext();
    }
}
